/*
 * Rebuilds response frames from a byte stream that arrives in chunks of any size. writeBytes
 * appends each chunk and records the offsets of start markers (0x55 with 0x33 three bytes later)
 * and end markers (0xEB 0xAA). It pairs each start with the end its length byte predicts and hands
 * every matched frame to the listener as a ResponseCommand on the calling thread. Consumed bytes
 * are then compacted away, and takeBytes drains whatever remains.
 */
package com.zalrania.btxthermal.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class CommandBuffer {

    String TAG = CommandBuffer.class.getSimpleName();

    /**
     * Offsets of candidate frame starts and ends in ascending order, counted from index 0; they
     * are shifted down whenever compact moves the data.
     */
    LinkedList<Integer> pendingStarts = new LinkedList<>();
    LinkedList<Integer> pendingEnds = new LinkedList<>();

    int capacity;
    /**
     * Stays in write mode between calls, so position marks the end of the buffered data.
     */
    ByteBuffer buffer;


    public interface CommandListener {

        void onCommand(ResponseCommand command);
    }

    /**
     * May be null, in which case matched frames are built and then dropped.
     */
    CommandListener listener;



    public CommandBuffer(int capacity, CommandListener listener) {
        this.capacity = capacity;
        buffer = ByteBuffer.allocate(capacity);
        this.listener = listener;
    }


    public void writeBytes(byte[] bytes) {
        // If the chunk does not fit, all buffered bytes and markers are discarded first. A chunk
        // larger than capacity still makes put throw BufferOverflowException.
        if (buffer.position() + bytes.length > buffer.limit()) {
            buffer.clear();
            pendingStarts.clear();
            pendingEnds.clear();
        }
        buffer.put(bytes);
        // oldPos is the write position to restore when nothing is consumed.
        int oldPos = buffer.position();
        // flip switches to read mode with limit at the end of the data, which bounds the scan
        // below.
        buffer.flip();
        if (buffer.remaining() > 7) {
            int startIndex = 0;
            if (pendingStarts.size() > 0) {
                // Resumes after the last recorded markers so they are not added twice: a start
                // spans 4 bytes (0x55 to 0x33) and an end spans 2. Example: last start at 10 and
                // last end at 3 give max(14, 5) = 14.
                startIndex = pendingStarts.getLast() + 3 + 1;
            }
            int endIndex = 0;
            if (pendingEnds.size() > 0) {
                endIndex = pendingEnds.getLast() + 1 + 1;
            }
            startIndex = startIndex > endIndex ? startIndex : endIndex;
            int currentPos = buffer.position();
            int limitPos = buffer.limit();
            for (int i = startIndex; i < limitPos; i++) {
                if (i + 3 < limitPos && buffer.get(i) == 0x55 && buffer.get(i + 3) == 0x33) {
                    pendingStarts.add(i);
                }
                if (i + 1 < limitPos && buffer.get(i) == (byte) 0xEB && buffer.get(i + 1) == (byte) 0xAA) {
                    pendingEnds.add(i);
                }
            }
            boolean find = false;
            int findStartIndex = 0;
            int findEndIndex = 0;
            int matchEndIndex = 0;
            // every complete frame is delivered; the last match decides how much is dropped
            for (int i = 0; i < pendingStarts.size(); i++) {
                int oStart = pendingStarts.get(i);
                // The frame runs from oStart to oStart + length + 3. Example: a length byte of 5
                // at offset 0 expects 0xEB 0xAA at 7 and copies the 9 bytes 0 to 8.
                int length = buffer.get(oStart + 1) & 0xff;
                int theEndIndex = oStart + length + 2;
                for (int j = 0; j < pendingEnds.size(); j++) {
                    int oEnd = pendingEnds.get(j);
                    if (theEndIndex == oEnd) {
                        find = true;
                        findStartIndex = i;
                        findEndIndex = j;
                        matchEndIndex = oEnd;

                        // Reading from oStart leaves position at oEnd + 2, just past the end
                        // marker.
                        buffer.position(oStart);
                        byte[] commandBytes = new byte[length + 4];
                        buffer.get(commandBytes);

                        ResponseCommand cmd = new ResponseCommand(commandBytes);
                        if (listener != null) {
                            listener.onCommand(cmd);
                        }
                    }
                }
            }
            // Drops every start and end up to the last matched pair, including earlier markers
            // that never matched.
            if (find) {
                for (int i = 0; i < findStartIndex + 1; i++) {
                    pendingStarts.removeFirst();
                }
                for (int i = 0; i < findEndIndex + 1; i++) {
                    pendingEnds.removeFirst();
                }
                // compact moves the bytes from position onward to index 0 and returns to write
                // mode. Position was the last match's oEnd + 2, so the surviving offsets shift
                // down by that amount.
                buffer.compact();

                for (int i = 0; i < pendingStarts.size(); i++) {
                    pendingStarts.set(i, pendingStarts.get(i) - (matchEndIndex + 2));
                }
                for (int i = 0; i < pendingEnds.size(); i++) {
                    pendingEnds.set(i, pendingEnds.get(i) - (matchEndIndex + 2));
                }

            } else {
                // With no frame found, it returns to write mode without losing data and keeps the
                // recorded markers for the next call.
                buffer.clear();
                buffer.position(oldPos);
            }
        } else {
            // Too few bytes to scan: they stay, and the next bytes are appended after them.
            buffer.clear();
            buffer.position(oldPos);
        }
    }

    /**
     * Returns every buffered byte and empties the buffer, with the markers found in it.
     */
    public byte[] takeBytes() {
        // Copies the buffered bytes from index 0 up to the write position.
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        buffer.clear();
        pendingStarts.clear();
        pendingEnds.clear();
        return bytes;
    }
}

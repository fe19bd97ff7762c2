/*
 * Checks both directions of the frame format: SendCommand.encode builds frames that start with
 * 0xAA, ResponseCommand accepts only well-formed replies that start with 0x55, and CommandBuffer
 * cuts whole replies out of a byte stream however it arrives. reply builds correct frames, which
 * the tests then corrupt, split or join. JUnit creates a new instance for each test method, so
 * every test starts with an empty buffer and result list.
 */
package com.zalrania.btxthermal.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frame rules: encoding sent frames, validating replies and rebuilding replies from a stream. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** A reply frame 55 len type 33 payload sum EB AA. */
    private static byte[] reply(int type, int... payload) {
        // Seven framing bytes surround the payload, and the length byte counts all but four of
        // them: for 'A','0' the frame is 9 bytes long with length 5.
        byte[] f = new byte[payload.length + 7];
        f[0] = 0x55;
        f[1] = (byte) (f.length - 4);
        f[2] = (byte) type;
        f[3] = 0x33;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        // The sum is the low byte of the total of every byte before it, start byte included. For
        // type 249 with 'A','0' the total is 503, stored as 0xF7.
        for (int i = 0; i < f.length - 3; i++) {
            f[f.length - 3] += f[i];
        }
        f[f.length - 2] = (byte) 0xEB;
        f[f.length - 1] = (byte) 0xAA;
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    @Test
    public void encodeFramesTypeFlagPayloadWithLengthAndSum() {
        SendCommand key = new SendCommand();
        key.type = 69;
        key.flag = 2;
        key.payload = new byte[]{(byte) 0x81};
        // The sum is 0xAA + 5 + 1 + 69 + 2 + 0x81 = 376, whose low byte is 0x78. The length 5 is
        // the 9-byte frame less four.
        assertArrayEquals(new byte[]{(byte) 0xAA, 5, 1, 69, 2, (byte) 0x81, 0x78, (byte) 0xEB, (byte) 0xAA},
                SendCommand.encode(key));
        SendCommand bare = new SendCommand();
        bare.type = 248;
        // An unset flag is sent as 0. The sum is 0xAA + 4 + 1 + 248 = 423, which gives 0xA7.
        assertArrayEquals(new byte[]{(byte) 0xAA, 4, 1, (byte) 248, 0, (byte) 0xA7, (byte) 0xEB, (byte) 0xAA},
                SendCommand.encode(bare));
    }

    @Test
    public void validateChecksLengthMarkersAndSum() {
        ResponseCommand good = new ResponseCommand(reply(249, 'A', '0'));
        assertTrue(good.valid);
        assertEquals(249, good.type);
        int[] corrupt = {0, 1, 3, 6, 7, 8}; // start, length, 33 marker, sum, EB, AA
        for (int at : corrupt) {
            byte[] bad = reply(249, 'A', '0');
            bad[at]++;
            assertFalse("byte " + at, new ResponseCommand(bad).valid);
        }
        // The length byte here matches the array, but at six bytes the frame is one short of the
        // seven that framing needs.
        byte[] tooShort = {0x55, 2, 1, 0x33, (byte) 0xEB, (byte) 0xAA};
        assertFalse(new ResponseCommand(tooShort).valid);
        assertFalse(new ResponseCommand(new byte[]{0x55, 2}).valid);
        assertTrue(new ResponseCommand(reply(112, new int[123])).valid); // 130 bytes: the length byte wraps
    }

    private final List<ResponseCommand> got = new ArrayList<>();
    /**
     * Each frame the buffer completes is appended to got, in the order it was completed.
     */
    private final CommandBuffer buffer = new CommandBuffer(32, got::add);

    @Test
    public void bufferRebuildsFramesFromAnyChunking() {
        byte[] pn = reply(248, 'P', 'N', '1');
        byte[] sn = reply(249, 'S');
        buffer.writeBytes(Arrays.copyOf(pn, 3));                       // split across writes
        buffer.writeBytes(Arrays.copyOfRange(pn, 3, pn.length));
        buffer.writeBytes(concat(sn, reply(250, 1)));                    // two frames in one write
        // The garbage begins with the start byte 0x55, so the buffer has to drop a false start and
        // still find the frame behind it.
        buffer.writeBytes(concat(new byte[]{0x55, 0x01, (byte) 0xEB}, sn)); // garbage before a frame
        assertEquals(4, got.size());
        int[] types = {248, 249, 250, 249};
        for (int i = 0; i < types.length; i++) {
            assertTrue(got.get(i).valid);
            assertEquals(types[i], got.get(i).type);
        }
        // The delivered data is the whole frame, markers and sum included.
        assertArrayEquals(pn, got.get(0).data);
    }

    @Test
    public void bufferResetsOnOverflowAndHandsOverWhatFollowsAFrame() {
        byte[] longFrame = reply(112, new int[20]);
        // These are 20 of the 27 bytes of a frame whose length byte says 23.
        buffer.writeBytes(Arrays.copyOf(longFrame, 20));   // a frame that never ends
        byte[] tail = {9, 0x55, 8, 7, 0x33}; // looks like the start of a frame
        // With the 8-byte reply and the 5-byte tail, 33 bytes have now been written, more than the
        // 32 the buffer was built with. Reply 91 must still come through.
        buffer.writeBytes(concat(reply(91, 1), tail));
        assertEquals(1, got.size());
        assertEquals(91, got.get(0).type);
        // takeBytes hands over whatever follows the last complete frame and empties the buffer, as
        // the empty second call shows.
        assertArrayEquals(tail, buffer.takeBytes());
        assertEquals(0, buffer.takeBytes().length);
        buffer.writeBytes(reply(250, 1));
        assertEquals(250, got.get(1).type);
    }
}

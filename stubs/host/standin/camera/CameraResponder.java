/*
 * Stand-in for the thermal camera, for runs and tests: the frame responder that TcpCamera and
 * BleCamera put behind their links. It takes the app's {@code AA len 01 type flag payload sum EB AA}
 * frames from a byte stream in any chunking, logs each one and answers with
 * {@code 55 len type 33 payload sum EB AA} frames (len = frame length - 4, sum = 8-bit sum of
 * every byte before it). What does not parse is skipped.
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraResponder {

    public volatile String model = "Xmini";
    public volatile int width = 384;
    public volatile int height = 288;
    /** Sent as 13 ASCII characters (type 248), padded or cut. */
    public volatile String pn = "TC384-0000001";
    /** Sent as 6 ASCII characters (type 249), padded or cut. */
    public volatile String sn = "A00001";
    /** Answers nothing at all: the app's "fail transmission" path. */
    public volatile boolean silent;
    /** Sends only the first half of a picture's bytes: the app's "incomplete transmission" path. */
    public volatile boolean stopMidPicture;

    /** Every frame received, in order, as "type=91 flag=0 payload=02000000" (payload in hex). */
    public final List<String> frames = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public CameraResponder() {
    }

    public CameraResponder(String model, int width, int height) {
        this.model = model;
        this.width = width;
        this.height = height;
    }

    /**
     * Takes the next {@code length} bytes the app sent and returns what the camera sends back
     * (empty when nothing is due). Bytes of a frame not complete yet are kept for the next call.
     */
    public synchronized byte[] receive(byte[] data, int length) {
        pending.write(data, 0, length);
        byte[] buf = pending.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int i = 0;
        while (i < buf.length) {
            if ((buf[i] & 0xff) != 0xAA || (i + 2 < buf.length && buf[i + 2] != 0x01)) {
                i++;
                continue;
            }
            if (i + 1 >= buf.length) {
                break;
            }
            int total = (buf[i + 1] & 0xff) + 4;
            if (total < 8) {
                i++;
                continue;
            }
            if (i + total > buf.length) {
                break; // wait for the rest of this frame
            }
            if (isValid(buf, i, total)) {
                answer(buf[i + 3] & 0xff, buf[i + 4] & 0xff, Arrays.copyOfRange(buf, i + 5, i + total - 3), reply);
                i += total;
            } else {
                i++;
            }
        }
        pending.reset();
        pending.write(buf, i, buf.length - i);
        return reply.toByteArray();
    }

    /** A new link starts: bytes left over from the last one are dropped. */
    synchronized void newLink() {
        pending.reset();
    }

    private static boolean isValid(byte[] buf, int start, int total) {
        int end = start + total;
        if (buf[end - 2] != (byte) 0xEB || buf[end - 1] != (byte) 0xAA) {
            return false;
        }
        byte sum = 0;
        for (int k = start; k < end - 3; k++) {
            sum += buf[k];
        }
        return sum == buf[end - 3];
    }

    private void answer(int type, int flag, byte[] payload, ByteArrayOutputStream out) {
        StringBuilder hex = new StringBuilder();
        for (byte b : payload) {
            hex.append(String.format("%02X", b & 0xff));
        }
        String line = "type=" + type + " flag=" + flag + " payload=" + hex;
        frames.add(line);
        System.out.println("camera <- " + line);
        if (silent) {
            return;
        }
        switch (type) {
            case 250: // heartbeat
            case 144: // bad pixel add / cancel / clear
            case 145: // bad pixel save
            case 127: // save
                writeFrame(out, type, new byte[]{0x01});
                break;
            case 248:
                writeFrame(out, type, ascii(pn, 13));
                break;
            case 249:
                writeFrame(out, type, ascii(sn, 6));
                break;
            case 112: // upload handshake
                writeFrame(out, type, ascii(pn + " " + sn, 20));
                break;
            case 141: // upload chunk
                writeFrame(out, type, new byte[]{(byte) 0xFC});
                break;
            case 0x72: { // parameters: [width LE16][height LE16][model ASCII]
                byte[] name = model.getBytes(StandardCharsets.US_ASCII);
                byte[] params = new byte[4 + name.length];
                params[0] = (byte) width;
                params[1] = (byte) (width >> 8);
                params[2] = (byte) height;
                params[3] = (byte) (height >> 8);
                System.arraycopy(name, 0, params, 4, name.length);
                writeFrame(out, type, params);
                break;
            }
            case 91: // picture: a 91 frame, then width * height raw bytes
                writeFrame(out, type, new byte[]{0x01});
                writePicture(out, width, height);
                break;
            default: // only logged
                break;
        }
    }

    private static void writeFrame(ByteArrayOutputStream out, int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = (byte) (frame.length - 4);
        frame[2] = (byte) type;
        frame[3] = 0x33;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        byte sum = 0;
        for (int k = 0; k < frame.length - 3; k++) {
            sum += frame[k];
        }
        frame[frame.length - 3] = sum;
        frame[frame.length - 2] = (byte) 0xEB;
        frame[frame.length - 1] = (byte) 0xAA;
        out.write(frame, 0, frame.length);
    }

    /**
     * A diagonal gradient, 0 at the top left to 255 at the bottom right. Values only rise along a
     * row, so the first picture bytes, which the app still scans for frames, hold no 55..33 start
     * and no EB AA end.
     */
    private void writePicture(ByteArrayOutputStream out, int w, int h) {
        int count = stopMidPicture ? w * h / 2 : w * h;
        for (int k = 0; k < count; k++) {
            int x = k % w;
            int y = k / w;
            out.write((x * 255 / Math.max(w - 1, 1) + y * 255 / Math.max(h - 1, 1)) / 2);
        }
    }

    private static byte[] ascii(String text, int length) {
        return String.format("%-" + length + "." + length + "s", text).getBytes(StandardCharsets.US_ASCII);
    }
}

package com.zalrania.btxthermal.protocol;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.util.Logger;

import java.io.Serializable;

public class ResponseCommand extends Command implements Serializable {

    public byte[] data;
    public final int headerSize = 4;
    public int payloadLength;
    public boolean valid;

    public ResponseCommand() {
        super();
    }

    /**
     * type and payloadLength are set even when validation fails (once there are 3 bytes), so
     * callers must check valid. For example, a 9-byte frame gives payloadLength 7.
     */
    public ResponseCommand(byte[] bytes) {
        this.data = bytes;
        this.valid = validate(bytes);
        // Too short to hold a type: left invalid, with no type or length.
        if (bytes == null || bytes.length < 3) {
            return;
        }
        this.type = bytes[2] & 0xff;
        this.payloadLength = bytes.length - 2;

        Logger.d("receive command", ConvertUtils.bytes2HexString(bytes));
    }


    /**
     * A frame needs at least 7 bytes, 0x55 at 0, 0x33 at 3, byte 1 plus 4 equal to the length, EB
     * AA at the end, and before that the 8-bit sum of all earlier bytes.
     */
    private boolean validate(byte[] cmd) {
        boolean valid = false;
        // The do/while(false) lets each failed check break out to the shared logging.
        do {
            if (cmd == null || cmd.length < headerSize + 2 + 1) {
                Logger.e(TAG, "cmd length error");
                break;
            }
            if (cmd[0] != 0x55 || cmd[3] != 0x33 ||
                    (byte) (cmd[1] + 4) != (byte) cmd.length || cmd[cmd.length - 2] != (byte) 0xEB
                    || cmd[cmd.length - 1] != (byte) 0xAA) {
                Logger.e(TAG, "heat tail error");
                break;
            }
            byte checkSum = 0x0;
            for (int i = 0; i < cmd.length - 3; i++) {
                checkSum += cmd[i];
            }
            valid = checkSum == cmd[cmd.length - 3];
            if (!valid) {
                Logger.e(TAG, "valid fail!");
            }
        } while (false);
        if (!valid) {
            Logger.e(TAG, "not valid cmd," + ConvertUtils.bytes2HexString(this.data));
        }
        return valid;

    }
}

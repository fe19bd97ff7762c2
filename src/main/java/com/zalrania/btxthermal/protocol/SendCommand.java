/*
 * Builds and writes outgoing frames. encode lays out a header, the payload, a one-byte checksum
 * and an end marker. The static helpers set the type, flag and payload for fixed requests, then
 * write the encoded bytes through FacadeCom.
 */
package com.zalrania.btxthermal.protocol;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.util.Logger;
import com.telvobex.facade.FacadeCom;

public class SendCommand extends Command {

    public byte flag;
    public byte[] payload = new byte[]{};

    public SendCommand() {
        super();
    }


    /**
     * Layout: 0xAA, length (total minus 4), 0x01, type, flag, payload, checksum, 0xEB 0xAA. An
     * empty payload gives 8 bytes with a length byte of 4; sendSetMode's one-byte payload gives 9
     * bytes and a length of 5.
     */
    public static byte[] encode(SendCommand cmd) {
        byte[] bytes = new byte[5 + cmd.payload.length + 3];
        bytes[0] = (byte) 0xAA;
        bytes[1] = (byte) (bytes.length - 4);
        bytes[2] = 0x01;
        bytes[3] = (byte) cmd.type;
        bytes[4] = cmd.flag;

        System.arraycopy(cmd.payload, 0, bytes, 5, cmd.payload.length);

        // The checksum is the byte sum of everything before it, header included, wrapping modulo
        // 256.
        byte checkSum = 0x0;
        for (int i = 0; i < cmd.payload.length + 5; i++) {
            checkSum += bytes[i];
        }
        bytes[cmd.payload.length + 5] = checkSum;
        bytes[cmd.payload.length + 6] = (byte) 0xEB;
        bytes[cmd.payload.length + 7] = (byte) 0xAA;
        String hex = ConvertUtils.bytes2HexString(bytes);
        Logger.d(TAG, "send: " + hex);
        return bytes;
    }

    public static void sendStart(FacadeCom facadeCom) {
        SendCommand n = new SendCommand();
        n.flag = 0x0;
        n.type = 0x72;
        byte[] message = encode(n);
        facadeCom.write(message);
    }

    public static void sendStop(FacadeCom facadeCom) {
        SendCommand n = new SendCommand();
        n.flag = 0x0;
        n.type = 0x73;
        byte[] message = encode(n);
        facadeCom.write(message);
    }

    public static void sendSetMode(FacadeCom facadeCom) {
        SendCommand n = new SendCommand();
        n.type = 0xFA;
        n.flag = 0x2;
        n.payload = new byte[]{0x0};
        byte[] message = encode(n);
        facadeCom.write(message);
    }

}

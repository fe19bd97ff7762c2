/*
 * TCP link to a dotted IPv4 host and port: openCom connects a Socket, takes its streams and starts
 * a ReaderThread, which forwards each chunk it reads and closes the link when the stream ends or
 * fails. sendBytes writes straight to the socket's output stream on the caller's thread and
 * reports the outcome through notifyEvent. closeCom shuts the streams and socket, interrupts the
 * reader and sets COM_CLOSED; the reader checks that state and skips its own close and event once
 * the link already reads COM_CLOSED.
 */
package com.telvobex.link;

import com.telvobex.comm.AbstractCom;
import com.telvobex.comm.ComConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TCP link to "host:port"; a reader thread passes received bytes on through receiveBytes.
 */
public class TcpLink extends AbstractCom {
    Socket socket;
    InputStream in;
    OutputStream out;
    ReaderThread readerThread;

    public TcpLink(String address, String name, ComConnection.ComEventListener listener) {
        super(address, name, listener);
        comType = 2;
    }

    @Override
    protected String validateAddress(String address) {
        // First octet 1 to 255 without leading zeros, the other three 0 to 255, then a colon and a
        // decimal port of any length.
        Pattern pattern = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d):([0-9]+)$");
        Matcher matcher = pattern.matcher(address);
        boolean result = false;
        if (matcher.find()) {
            try {
                // A port too long for an int throws NumberFormatException and leaves result false.
                int port = Integer.parseInt(matcher.group(5));
                if (port > 1 && port < 65535)
                    result = true;
            } catch (NumberFormatException e) {
                // 端口数字过长
            }

        }
        // null means the address is accepted; otherwise an example of the expected format is
        // returned.
        return result ? null : "192.168.0.1:8080";
    }


    class ReaderThread extends Thread {
        @Override
        public void run() {
            //循环读取数据
            byte[] buffer = new byte[20];
            int len = 0;
            try {
                // An interrupt alone does not unblock a socket read; closing the socket in
                // closeCom makes the read throw, which ends the loop.
                while (!this.isInterrupted()) {
                    if ((len = in.read(buffer)) != -1) {
                        byte[] real = new byte[len];
                        System.arraycopy(buffer, 0, real, 0, len);
                        receiveBytes(real);
                    } else {
                        // The peer closed the connection: end as a failed read does.
                        throw new IOException("end of stream");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Skipped when the link already reads COM_CLOSED, so a local closeCom doesn't lead
                // to a second close and event.
                if (connectionState != ComConnection.ComState.COM_CLOSED) {
                    closeCom();
                    notifyEvent(2);
                }
            }
        }
    }

    @Override
    protected boolean openCom() {
        try {
            assert socket != null;
            socket = new Socket();
            setState(ComConnection.ComState.COM_OPENNING);
            // Relies on validateAddress having accepted "host:port"; sp[1] is the port.
            String[] sp = address.split(":");
            // Blocks for up to 5000 ms; a timeout or refusal lands in the catch below.
            socket.connect(new InetSocketAddress(sp[0], Integer.parseInt(sp[1])), 5000);
            in = socket.getInputStream();
            // Both streams are set before the reader thread starts, so its first read sees in
            // assigned.
            out = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Failure tidies the socket and raises notifyEvent(2), the same event the reader
            // raises when the link drops.
            closeCom();
            notifyEvent(2);
            return false;
        }
        // Success is reported before the state turns COM_OPENED and before any data can be read.
        notifyEvent(1);
        setState(ComConnection.ComState.COM_OPENED);
        readerThread = new ReaderThread();
        readerThread.start();
        return true;
    }


    @Override
    protected boolean closeCom() {
        try {
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {

                out.close();
                out = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the socket is released even if closing a stream threw.
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (readerThread != null) {
            // The interrupt comes after the socket is closed, by which time a blocked read has
            // been made to fail.
            readerThread.interrupt();
        }

        setState(ComConnection.ComState.COM_CLOSED);
        return false;
    }

    @Override
    protected boolean sendBytes(byte[] bytes) {
        super.sendBytes(bytes);
        try {
            out.write(bytes);
            // notifyEvent(6) follows a write that didn't throw and notifyEvent(7) one that threw;
            // the exception is not rethrown.
            notifyEvent(6);
        } catch (IOException e) {
            e.printStackTrace();
            notifyEvent(7);
        }
        return false;
    }
}

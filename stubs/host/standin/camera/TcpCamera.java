/*
 * Stand-in for the thermal camera, for runs and tests: its TCP front. A server on 127.0.0.1 only
 * that serves each accepted connection through one CameraResponder. Start it in-process with
 * start(), or from the command line with main (port, width, height, model).
 */
package standin.camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpCamera {

    public final CameraResponder responder;
    private final int requestedPort;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** port 0 picks a free one; getPort() tells which after start(). */
    public TcpCamera(int port, CameraResponder responder) {
        this.requestedPort = port;
        this.responder = responder;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        System.out.println("camera stand-in (" + responder.model + " " + responder.width + "x" + responder.height
                + ") listening on 127.0.0.1:" + getPort());
        Thread acceptor = new Thread(this::acceptLinks, "TcpCamera-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the server and every open link, as a camera that is switched off. */
    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket link : links) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLinks() {
        while (!server.isClosed()) {
            try {
                Socket link = server.accept();
                links.add(link);
                responder.newLink();
                Thread reader = new Thread(() -> serve(link), "TcpCamera-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket link) {
        try (Socket s = link) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                byte[] reply = responder.receive(buffer, n);
                if (reply.length > 0) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the app or stop() closed the link
        } finally {
            links.remove(link);
        }
    }

    /** Arguments: port (0 = any free one), width, height, model; defaults 0 384 288 Xmini. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int width = args.length > 1 ? Integer.parseInt(args[1]) : 384;
        int height = args.length > 2 ? Integer.parseInt(args[2]) : 288;
        String model = args.length > 3 ? args[3] : "Xmini";
        new TcpCamera(port, new CameraResponder(model, width, height)).start();
        Thread.currentThread().join();
    }
}

// HTTP proxy stand-in on loopback: tunnels CONNECT requests to loopback targets and records each target; a refusing one answers 403.
package stubs.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectProxy implements Closeable {

    private final ServerSocket socket;
    private final boolean refusing;
    private final List<String> targets = new CopyOnWriteArrayList<>();

    /** Listens on a free loopback port; with refusing true every request gets 403 and no tunnel. */
    public ConnectProxy(boolean refusing) throws IOException {
        this.refusing = refusing;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** host:port of each CONNECT received, refused or not. */
    public List<String> targets() {
        return targets;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] line = head(in).split("\r\n")[0].split(" ");
            if (line.length < 2 || !line[0].equals("CONNECT")) {
                answer(out, "405 Method Not Allowed");
                return;
            }
            targets.add(line[1]);
            int colon = line[1].lastIndexOf(':');
            InetAddress host = InetAddress.getByName(line[1].substring(0, colon));
            if (refusing || !host.isLoopbackAddress()) {
                answer(out, "403 Forbidden");
                return;
            }
            try (Socket upstream = new Socket(host, Integer.parseInt(line[1].substring(colon + 1)))) {
                answer(out, "200 Connection established");
                Thread up = daemon(() -> pump(in, upstream));
                pump(upstream.getInputStream(), client);
                up.join();
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the client sees the connection close
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.lastIndexOf("\r\n\r\n") == sb.length() - 4) break;
        }
        return sb.toString();
    }

    private static void answer(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Copies until end of stream, then ends the other side's output. */
    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "connect-proxy");
        t.setDaemon(true);
        t.start();
        return t;
    }
}

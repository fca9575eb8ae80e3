// Stand-in for the upstream DNS resolver of the SDK's DNS sinkhole: a UDP responder on loopback answering A queries from its table.
package stubs.zdetection;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers each query with the table's IPv4 address for the name (one A record), or NXDOMAIN for a
 * name it does not hold. Packets that are no DNS query are ignored.
 */
public final class DnsStandIn implements Closeable {
    public final Map<String, byte[]> addresses = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public DnsStandIn() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = new Thread(this::serve, "DnsStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** "127.0.0.1:port", the form of the sinkhole's upstream setting. */
    public String hostPort() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(ByteBuffer.wrap(p.getData(), 0, p.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed, or a packet that is no query
            }
        }
    }

    private byte[] answer(ByteBuffer q) {
        int id = q.getShort() & 0xffff;
        q.position(12);
        StringBuilder name = new StringBuilder();
        for (int len = q.get() & 0xff; len > 0; len = q.get() & 0xff) {
            byte[] label = new byte[len];
            q.get(label);
            name.append(name.length() > 0 ? "." : "").append(new String(label));
        }
        q.getInt(); // type and class
        int questionEnd = q.position();
        byte[] address = addresses.get(name.toString());
        ByteBuffer out = ByteBuffer.allocate(questionEnd + 16);
        out.putShort((short) id).putShort((short) (address != null ? 0x8180 : 0x8183)).putShort((short) 1)
                .putShort((short) (address != null ? 1 : 0)).putShort((short) 0).putShort((short) 0);
        out.put(q.array(), q.arrayOffset() + 12, questionEnd - 12);
        if (address != null) {
            out.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(address);
        }
        byte[] reply = new byte[out.position()];
        out.flip();
        out.get(reply);
        return reply;
    }

    @Override
    public void close() {
        socket.close();
    }
}

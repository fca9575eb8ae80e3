package com.prinevia.zdetection.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinevia.zdetection.SdkHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.vpn.ShadowVpnServiceBuilder;
import stubs.zdetection.DnsStandIn;

/**
 * The DNS sinkhole on packets the test writes to its interface: blocked domains get the sinkhole
 * answer, others the upstream resolver's (the stand-in the setting points at), and a malformed
 * packet or an unreachable resolver does not stop the service; a destroyed service stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ZVpnServiceDnsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File tun;
    private ZVpnService vpn;

    @After
    public void tearDown() {
        vpn.stop();
        ShadowVpnServiceBuilder.tun = null;
    }

    @Test
    public void sinkholeAndUpstream() throws Exception {
        try (DnsStandIn dns = new DnsStandIn()) {
            dns.addresses.put("docs.example.org", new byte[]{93, (byte) 184, (byte) 216, 34});
            dns.addresses.put("notatracker.example", new byte[]{10, 1, 2, 3});
            app.getSharedPreferences("zvpn_settings", 0).edit()
                    .putStringSet("blacklisted_domains", Collections.singleton("tracker.example"))
                    .putString("upstream_dns", dns.hostPort()).commit();
            tun = File.createTempFile("tun", ".bin");
            ShadowVpnServiceBuilder.tun = tun;
            vpn = Robolectric.buildService(ZVpnService.class).create().get();

            assertArrayEquals(new byte[]{0, 0, 0, 0}, ask(query(0x1111, "ads.tracker.example")));
            assertTrue(SdkHost.await(ShadowToast::getTextOfLatestToast).contains("tracker.example")); // posted after the answer
            write(Arrays.copyOf(query(0x2222, "docs.example.org"), 35)); // cut inside the question
            Thread.sleep(1000);
            assertArrayEquals(new byte[]{93, (byte) 184, (byte) 216, 34}, ask(query(0x3333, "docs.example.org")));
            // a listed domain blocks its subdomains, not other names that end in the same letters
            assertArrayEquals(new byte[]{10, 1, 2, 3}, ask(query(0x4444, "notatracker.example")));
        }
    }

    @Test
    public void unreachableResolverThenDestroy() throws Exception {
        int closedPort;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        app.getSharedPreferences("zvpn_settings", 0).edit()
                .putStringSet("blacklisted_domains", Collections.singleton("tracker.example"))
                .putString("upstream_dns", "127.0.0.1:" + closedPort).commit();
        tun = File.createTempFile("tun", ".bin");
        ShadowVpnServiceBuilder.tun = tun;
        ServiceController<ZVpnService> service = Robolectric.buildService(ZVpnService.class).create();
        vpn = service.get();

        // the resolver refuses the forwarded query; the sinkhole still answers the next one
        write(query(0x5555, "docs.example.org"));
        Thread.sleep(500);
        assertArrayEquals(new byte[]{0, 0, 0, 0}, ask(query(0x6666, "ads.tracker.example")));

        // once the system destroys the service, nothing reads or answers the interface
        service.destroy();
        Thread.sleep(500);
        long before = tun.length();
        byte[] late = query(0x7777, "ads.tracker.example");
        write(late);
        Thread.sleep(1000);
        assertEquals(before + late.length, tun.length());
    }

    private void write(byte[] packet) throws Exception {
        try (FileOutputStream out = new FileOutputStream(tun, true)) {
            out.write(packet);
        }
    }

    /** Writes the query to the interface and returns the last four bytes of the answer (its address). */
    private byte[] ask(byte[] packet) throws Exception {
        long before = tun.length() + packet.length;
        write(packet);
        SdkHost.await(() -> tun.length() > before);
        Thread.sleep(100);
        byte[] all = Files.readAllBytes(tun.toPath());
        return Arrays.copyOfRange(all, all.length - 4, all.length);
    }

    /** IPv4 + UDP from 10.0.0.2:40000 to the tunnel's DNS 1.1.1.1:53, with an A query. */
    private static byte[] query(int id, String host) {
        ByteBuffer dns = ByteBuffer.allocate(512);
        dns.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (String label : host.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes());
        }
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        int dnsLength = dns.position();
        ByteBuffer p = ByteBuffer.allocate(28 + dnsLength);
        p.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dnsLength)).putShort((short) 1).putShort((short) 0)
                .put((byte) 64).put((byte) 17).putShort((short) 0).put(new byte[]{10, 0, 0, 2}).put(new byte[]{1, 1, 1, 1});
        p.putShort((short) 40000).putShort((short) 53).putShort((short) (8 + dnsLength)).putShort((short) 0);
        p.put(dns.array(), 0, dnsLength);
        return p.array();
    }
}

// Stand-in for the threat-detection SDK's cloud services on loopback: malware sample query, site-insight URL verdicts and Danger Zone networks.
package stubs.zdetection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST /samples/query {"sha256"} -> {"malicious"}: listed sample hashes are malicious.
 * POST /urls/validate {"urls"} -> {"results": [{"url", "malicious"}]}: a URL whose host is, or lies
 * under, a listed domain is malicious.
 * POST /dangerzone {"type", "mode", "lat"/"lng" | "bssid" | "north"/"south"} -> {"points"}: the known
 * networks within 1 km (NEAR), with that BSSID (CURRENT) or inside the bounds (REGION) that have
 * enough attacks for the mode: normal 10, high 3, paranoid 1.
 * While failing is set every request gets 503.
 */
public final class CloudStandIn implements Closeable {
    public final Set<String> maliciousSha256 = ConcurrentHashMap.newKeySet();
    public final Set<String> maliciousDomains = ConcurrentHashMap.newKeySet();
    public final List<Network> networks = new CopyOnWriteArrayList<>();
    public volatile boolean failing;
    private final HttpServer server;

    public static final class Network {
        final String ssid, bssid;
        final double lat, lng;
        final int attacks, threatType;

        public Network(String ssid, String bssid, double lat, double lng, int attacks, int threatType) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.lat = lat;
            this.lng = lng;
            this.attacks = attacks;
            this.threatType = threatType;
        }
    }

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/samples/query", ex -> answer(ex, in -> new JSONObject().put("malicious", maliciousSha256.contains(in.getString("sha256")))));
        server.createContext("/urls/validate", ex -> answer(ex, in -> {
            JSONArray results = new JSONArray();
            JSONArray urls = in.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++) {
                results.put(new JSONObject().put("url", urls.getString(i)).put("malicious", listedHost(URI.create(urls.getString(i)).getHost())));
            }
            return new JSONObject().put("results", results);
        }));
        server.createContext("/dangerzone", ex -> answer(ex, this::dangerZone));
        server.start();
    }

    /** Base URL, e.g. http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private boolean listedHost(String host) {
        for (String domain : maliciousDomains) {
            if (host != null && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject dangerZone(JSONObject in) throws Exception {
        String mode = in.getString("mode");
        int least = mode.equals("paranoid") ? 1 : mode.equals("high") ? 3 : 10;
        JSONArray points = new JSONArray();
        for (Network n : networks) {
            boolean wanted;
            switch (in.getString("type")) {
                case "NEAR":
                    wanted = metres(in.getDouble("lat"), in.getDouble("lng"), n.lat, n.lng) <= 1000;
                    break;
                case "CURRENT":
                    wanted = n.bssid.equalsIgnoreCase(in.getString("bssid"));
                    break;
                default:
                    String[] north = in.getString("north").split(","), south = in.getString("south").split(",");
                    wanted = n.lat <= Double.parseDouble(north[0]) && n.lat >= Double.parseDouble(south[0])
                            && n.lng <= Double.parseDouble(north[1]) && n.lng >= Double.parseDouble(south[1]);
            }
            if (wanted && n.attacks >= least) {
                points.put(new JSONObject().put("ssid", n.ssid).put("bssid", n.bssid).put("id", n.bssid)
                        .put("lat", String.valueOf(n.lat)).put("lng", String.valueOf(n.lng)).put("open", false)
                        .put("attacks", new JSONArray().put(new JSONObject().put("count", n.attacks).put("tid", n.threatType).put("date", "2026-01-01T00:00:00"))));
            }
        }
        return new JSONObject().put("points", points);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    private void answer(HttpExchange ex, Handler handler) throws IOException {
        int status = 200;
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            if (failing) {
                status = 503;
                body = new byte[0];
            } else {
                body = handler.handle(new JSONObject(buf.toString(StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

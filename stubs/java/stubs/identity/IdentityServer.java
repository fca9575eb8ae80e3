// Identity-server stand-in on loopback HTTPS: answers every framework call (identities, issuance, renewal, terms, signature requests, sessions, transactions, log, TOTP) from what it receives and stores; admin calls and main().
package stubs.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * One instance is one server with its own CA, TLS key and store. Failures answer HTTP 200 with
 * status as the string "false" and a message, which every caller in the framework reads; success
 * carries status true. Requests, orders and sessions are made through the admin methods (or the
 * /admin calls), as the back office would.
 */
public final class IdentityServer {

    public static final String DEFAULT_BASE = "/SignerServices";
    public static final String TERM_PROD = "/termo-prod";
    public static final String TERM_HOMOLOG = "/termo-homolog";
    public static final String ADMIN = "/admin";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Decoder B64 = Base64.getMimeDecoder();
    private static final Base64.Encoder B64E = Base64.getEncoder();

    private final String basePath;
    private final StandInCa ca;
    private final TotpPartner totp;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Identity> identities = new LinkedHashMap<>();
    private final Map<String, SignRequest> requests = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private final Map<String, String[]> otpUsers = new LinkedHashMap<>();
    private final List<JsonNode> logs = new CopyOnWriteArrayList<>();

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one). hkdfSalt must be the app's
     * AndroidOtpFactory.HKDF_SALT so that both sides derive the same TOTP seed.
     */
    public IdentityServer(int port, String basePath, byte[] hkdfSalt) throws Exception {
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        this.ca = new StandInCa();
        this.totp = new TotpPartner(hkdfSalt);
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, null);
        char[] pw = "stand-in".toCharArray();
        ks.setKeyEntry("tls", ca.tlsKeys.getPrivate(), pw, new Certificate[]{ca.tlsCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "identity-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext(this.basePath.isEmpty() ? "/" : this.basePath, ex -> serve(ex, this::base));
        server.createContext(TERM_PROD, ex -> serve(ex, (e, p, b) -> term(e, p, false)));
        server.createContext(TERM_HOMOLOG, ex -> serve(ex, (e, p, b) -> term(e, p, true)));
        server.createContext(ADMIN, ex -> serve(ex, this::admin));
    }

    public IdentityServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's pref_server, e.g. https://127.0.0.1:8443/SignerServices. */
    public String url() {
        return "https://127.0.0.1:" + port() + basePath;
    }

    /** Retrofit base URL of the term server: environment 0 is production, 1 homologation. */
    public String termUrl(int environment) {
        return "https://127.0.0.1:" + port() + (environment == 1 ? TERM_HOMOLOG : TERM_PROD) + "/";
    }

    public X509Certificate certificate() {
        return ca.tlsCert;
    }

    public X509Certificate caCertificate() {
        return ca.caCertificate();
    }

    /** Base64 (no wrap) of SHA-256 over the TLS key's SubjectPublicKeyInfo, as KeyPinningService hashes it. */
    public String spkiPin() {
        return B64E.encodeToString(StandInCa.sha256(ca.tlsCert.getPublicKey().getEncoded()));
    }

    // ---------------------------------------------------------------- admin (Java)

    /**
     * Holds an issuance order. type is "cpf" or "cnpj"; termPages may be empty, and then one page
     * is written from the order's data. Returns the order code (a new one when code is null).
     */
    public synchronized String createOrder(String code, String name, String email, String document, String type, List<String> termPages) {
        Order o = new Order();
        o.code = code != null ? code : String.valueOf(1000000 + random.nextInt(9000000));
        o.name = name;
        o.email = email;
        o.document = document.replaceAll("\\D", "");
        o.type = type != null ? type.toLowerCase() : (o.document.length() == 14 ? "cnpj" : "cpf");
        o.pages = termPages == null ? new ArrayList<>() : new ArrayList<>(termPages);
        orders.put(o.code, o);
        return o.code;
    }

    /**
     * Makes the order a request of the certificate manager, reached by a link: its lookup must
     * carry this authCode, and its term is accepted there, so issuing it needs no term signature.
     */
    public synchronized void setOrderAuthCode(String code, String authCode) {
        orders.get(code).authCode = authCode;
    }

    /**
     * Holds a pending request for an identity known to the server. origin is plugin, desktop,
     * direct, rsa (a request of a session when sessionCode is set); type is A, S or T. Each
     * document's SHA-256 is what the app will sign. Returns the request code.
     */
    public synchronized String createRequest(String identityCode, String origin, String type, String sourceApp,
                                             List<String> documents, String sessionCode) {
        Identity id = identityByCode(identityCode);
        if (id == null) throw new IllegalArgumentException("Unknown identity " + identityCode);
        if (sessionCode != null && !sessions.containsKey(sessionCode)) throw new IllegalArgumentException("Unknown session " + sessionCode);
        SignRequest r = new SignRequest();
        r.code = UUID.randomUUID().toString();
        r.origin = origin.toLowerCase();
        r.type = type.toUpperCase();
        r.sourceApp = sourceApp;
        r.identityCode = identityCode;
        r.identityType = id.type;
        r.sessionCode = sessionCode;
        r.token = UUID.randomUUID().toString();
        r.verificationCode = "plugin".equals(r.origin) ? String.valueOf(1000 + random.nextInt(9000)) : "-1";
        List<String> docs = documents == null || documents.isEmpty()
                ? List.of(sourceApp + " " + r.code) : documents;
        for (String d : docs) r.digests.add(StandInCa.sha256(d.getBytes(StandardCharsets.UTF_8)));
        r.modified = new Date();
        r.expires = new Date(r.modified.getTime() + 30 * 60000L);
        requests.put(r.code, r);
        return r.code;
    }

    /** Status of a request: A pending, F signed, X expired, N refused by the admin. */
    public synchronized String requestStatus(String requestCode) {
        SignRequest r = requests.get(requestCode);
        return r == null ? null : r.status();
    }

    public synchronized void refuseRequest(String requestCode) {
        requests.get(requestCode).status = "N";
    }

    /** Opens a signing session of a known identity for the system, valid for the minutes given. */
    public synchronized String createSession(String identityCode, String systemId, int minutes) {
        if (identityByCode(identityCode) == null) throw new IllegalArgumentException("Unknown identity " + identityCode);
        Session s = new Session();
        s.code = UUID.randomUUID().toString();
        s.identityCode = identityCode;
        s.systemId = systemId;
        s.expires = new Date(System.currentTimeMillis() + minutes * 60000L);
        sessions.put(s.code, s);
        return s.code;
    }

    public synchronized void closeSession(String sessionCode) {
        sessions.get(sessionCode).closed = true;
    }

    public synchronized boolean sessionOpen(String sessionCode) {
        Session s = sessions.get(sessionCode);
        return s != null && s.signedToken != null && s.usable();
    }

    /** Makes an e-mail known to the TOTP key exchange. */
    public synchronized void addOtpUser(String email, String name, String organization, String origin) {
        otpUsers.put(email.toLowerCase(), new String[]{email, name, organization, origin});
    }

    /** The server's own TOTP code for the e-mail now, or null before a key exchange. */
    public String currentTotp(String email) {
        return totp.code(email, System.currentTimeMillis());
    }

    public String totpAt(String email, long millis) {
        return totp.code(email, millis);
    }

    /** A PKCS#12 (alias = name) with a fresh key and a certificate of this server's CA. */
    public byte[] issuePkcs12(String name, String document, String type, String email, char[] password) throws Exception {
        return ca.pkcs12(name, document.replaceAll("\\D", ""), type, email, "A1", password);
    }

    public List<JsonNode> logs() {
        return new ArrayList<>(logs);
    }

    /** Device codes that have the identity of this code registered. */
    public synchronized List<String> devicesOf(String identityCode) {
        List<String> out = new ArrayList<>();
        for (Identity id : identities.values()) if (id.code.equals(identityCode)) out.addAll(id.devices.keySet());
        return out;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Route {
        Object handle(HttpExchange ex, String path, JsonNode body) throws Exception;
    }

    /** A route returns a JsonNode (sent as JSON), a byte[] PNG, a String (HTML) or null for 404. */
    private void serve(HttpExchange e, Route route) throws IOException {
        try {
            String ctx = e.getHttpContext().getPath();
            String full = e.getRequestURI().getPath();
            String path = full.substring(Math.min(ctx.length(), full.length())).replaceAll("^/+", "").replaceAll("/+$", "");
            byte[] in = e.getRequestBody().readAllBytes();
            JsonNode body;
            try {
                String text = new String(in, StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
            } catch (IOException bad) {
                send(e, 400, "application/json", fail("JSON inválido: " + bad.getMessage()));
                return;
            }
            Object out;
            synchronized (this) {
                out = route.handle(e, path, body);
            }
            if (out == null) send(e, 404, "application/json", fail("Recurso não encontrado: " + full));
            else if (out instanceof byte[]) send(e, 200, "image/png", out);
            else if (out instanceof String) send(e, 200, "text/html; charset=utf-8", out);
            else send(e, 200, "application/json; charset=utf-8", out);
        } catch (Exception err) {
            send(e, 500, "application/json", fail(String.valueOf(err)));
        } finally {
            e.close();
        }
    }

    private static void send(HttpExchange e, int code, String type, Object out) throws IOException {
        byte[] bytes = out instanceof byte[] ? (byte[]) out
                : out instanceof String ? ((String) out).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(out);
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = e.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static ObjectNode ok(String message) {
        ObjectNode n = JSON.createObjectNode();
        n.put("status", true);
        n.put("message", message);
        return n;
    }

    private static ObjectNode fail(String message) {
        ObjectNode n = JSON.createObjectNode();
        n.put("status", "false");
        n.put("message", message);
        return n;
    }

    private static String text(JsonNode body, String key) {
        JsonNode n = body.get(key);
        return n == null || n.isNull() ? null : n.asText();
    }

    private static X509Certificate parseCert(String b64) throws Exception {
        String clean = b64.replaceAll("-----[A-Z ]+-----", "");
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(B64.decode(clean)));
    }

    private static String fingerprint(X509Certificate cert) throws Exception {
        return new BigInteger(1, StandInCa.sha256(cert.getEncoded())).toString(16);
    }

    private static String hexSerial(X509Certificate cert) {
        String s = cert.getSerialNumber().toString(16);
        return (s.length() % 2 != 0 ? "0" + s : s).toUpperCase();
    }

    // ---------------------------------------------------------------- base path

    private Object base(HttpExchange ex, String path, JsonNode b) throws Exception {
        String method = ex.getRequestMethod();
        if (path.isEmpty()) return "<html><body>Identity server stand-in</body></html>";
        if (path.equals("connection/test")) return "OK";
        if (path.startsWith("images/") && path.endsWith(".png") && "GET".equals(method)) {
            String type = path.substring(7, path.length() - 4);
            return Pictures.textPng(List.of(type), 240, 150, 6, "cnpj".equals(type) ? 0x1E5AA8 : 0x1E8A4C, 0xFFFFFF);
        }
        if (!"POST".equals(method)) return null;
        if (path.startsWith("identity/devices/")) return unregisterIdentity(path.substring(17));
        switch (path) {
            case "identity/validate": return validate(b);
            case "identity/remove": return removeIdentity(b);
            case "emissao/informacao": return orderInformation(b);
            case "emissao/emitir": return issue(b);
            case "emissao/desafio": return challenge(b);
            case "emissao/renovacao": return renewal(b);
            case "session/payload": return sessionPayload(b);
            case "session/done": return sessionDone(b);
            case "session/pendingrequests": return pendingRequests(b);
            case "session/close": return sessionClose(b);
            case "transaction/list": return transactionList(b);
            case "transaction/history": return transactionHistory(b);
            case "log": logs.add(b); return ok("Log registrado.");
            case "otp/payload": return otpPayload(b);
            default:
        }
        String[] seg = path.split("/");
        if (seg.length == 2 && seg[1].equals("digest")) return digest(seg[0], b);
        if (seg.length == 2 && seg[1].equals("done")) return done(seg[0], b);
        return null;
    }

    // ---------------------------------------------------------------- identities

    /**
     * The signed text is deviceCode + pushCode + deviceName + deviceOS + certificate as received
     * (a key the client left out counts as "null", as Java string concatenation wrote it).
     */
    private X509Certificate checkDeviceSignature(JsonNode b) throws Exception {
        String certB64 = text(b, "certificate");
        X509Certificate cert = parseCert(certB64);
        String signed = text(b, "deviceCode") + text(b, "pushCode") + text(b, "deviceName") + text(b, "deviceOS") + certB64;
        byte[] hash = StandInCa.sha256(signed.getBytes(StandardCharsets.UTF_8));
        String sig = text(b, "requestSignature");
        return sig != null && StandInCa.verifyRaw(cert.getPublicKey(), "SHA-256", hash, B64.decode(sig)) ? cert : null;
    }

    private Object validate(JsonNode b) throws Exception {
        if (text(b, "certificate") == null || text(b, "deviceCode") == null) return fail("Certificado e dispositivo são obrigatórios.");
        X509Certificate cert = checkDeviceSignature(b);
        if (cert == null) return fail("Assinatura da requisição inválida.");
        if (!ca.issued(cert)) return fail("Falha na validação da metadata: certificado não emitido por AC confiável.");
        try {
            cert.checkValidity();
        } catch (Exception e) {
            return fail("Certificado fora do prazo de validade.");
        }
        Identity id = register(cert, null);
        if (id == null) return fail("Falha na validação da metadata: titular sem CPF ou CNPJ no certificado.");
        id.devices.put(text(b, "deviceCode"), text(b, "deviceName"));
        return identityAnswer(ok("Identidade registrada."), id);
    }

    private Identity register(X509Certificate cert, Order order) throws Exception {
        String fp = fingerprint(cert);
        Identity id = identities.get(fp);
        if (id != null) return id;
        String[] doc = StandInCa.documentOf(cert);
        if (doc == null) return null;
        id = new Identity();
        id.cert = cert;
        id.type = doc[0];
        id.code = doc[1];
        id.exportable = order == null || order.exportable;
        identities.put(fp, id);
        return id;
    }

    private static ObjectNode identityAnswer(ObjectNode n, Identity id) {
        n.put("identityCode", id.code);
        n.put("identityType", id.type);
        n.put("identityImage", "images/" + id.type + ".png");
        n.put("exportable", id.exportable);
        return n;
    }

    private Object removeIdentity(JsonNode b) throws Exception {
        X509Certificate cert = checkDeviceSignature(b);
        if (cert == null) return fail("Assinatura da requisição inválida.");
        Identity id = identities.get(fingerprint(cert));
        if (id == null || id.devices.remove(text(b, "deviceCode")) == null) return fail("Identidade não registrada neste dispositivo.");
        return ok("Identidade removida do dispositivo.");
    }

    /** Drops every device registration of the certificate with this serial (hex or decimal). */
    private Object unregisterIdentity(String serial) {
        boolean found = false;
        for (Identity id : identities.values()) {
            BigInteger sn = id.cert.getSerialNumber();
            if (serial.equalsIgnoreCase(hexSerial(id.cert)) || serial.equals(sn.toString()) || serial.equalsIgnoreCase(sn.toString(16))) {
                found = true;
                id.devices.clear();
            }
        }
        if (!found) return fail("Identidade não encontrada.");
        ObjectNode n = ok("Identidade desvinculada dos dispositivos.");
        n.put("identitySerialNumber", serial);
        return n;
    }

    private Identity identityByCode(String code) {
        Identity last = null;
        for (Identity id : identities.values()) if (id.code.equals(code)) last = id;
        return last;
    }

    /** The identity's certificate registered on the device, the given one when stated. */
    private Identity onDevice(String deviceCode, String identityCode, String certB64) throws Exception {
        String fp = certB64 == null ? null : fingerprint(parseCert(certB64));
        for (Identity id : identities.values()) {
            if (id.code.equals(identityCode) && id.devices.containsKey(deviceCode) && (fp == null || fp.equals(fingerprint(id.cert)))) return id;
        }
        return null;
    }

    // ---------------------------------------------------------------- issuance and renewal

    private ObjectNode orderAnswer(Order o, String message) {
        ObjectNode n = ok(message);
        n.put("referenceCode", o.code);
        n.put("cpf", o.document);
        n.put("name", o.name);
        n.put("email", o.email);
        n.put("keyLength", o.keyLength);
        n.put("productName", o.product);
        ObjectNode data = n.putObject("certimanagerRequestCertificateData");
        data.put("requestId", o.code);
        data.put("systemId", "stand-in");
        data.put("firstName", o.name.split(" ")[0]);
        data.put("extraParameters", "");
        ObjectNode enc = data.putObject("encryptedData");
        enc.put("digestAlgorithm", "SHA256withRSA");
        enc.put("keySize", o.keyLength);
        ArrayNode subject = enc.putArray("subject");
        String[][] rdns = {{"C", "BR"}, {"O", "Stand-in"}, {"OU", o.product}, {"CN", o.name + ":" + o.document}};
        for (String[] r : rdns) subject.addObject().put("name", r[0]).put("content", r[1]);
        ArrayNode san = enc.putArray("certificateExtension").addObject().putArray("san");
        san.addObject().put("field", "email").put("name", "email").put("label", "E-mail").put("content", o.email)
                .put("OIDContent", "").put("type", "1");
        san.addObject().put("field", o.type).put("name", o.type).put("label", o.type.toUpperCase()).put("content", o.document)
                .put("OIDContent", "cnpj".equals(o.type) ? StandInCa.OID_CNPJ : StandInCa.OID_CPF).put("type", "0");
        return n;
    }

    private Object orderInformation(JsonNode b) {
        Order o = null;
        for (String key : new String[]{"referenceCode", "codPedido", "idPedido", "requestId", "pedido"}) {
            if (o == null && text(b, key) != null) o = orders.get(text(b, key));
        }
        if (o == null) return fail("Pedido não encontrado.");
        if (o.issued != null) return fail("Pedido já emitido.");
        if (o.authCode != null && !o.authCode.equals(text(b, "authCode"))) return fail("Código de autorização inválido.");
        return orderAnswer(o, "Pedido localizado.");
    }

    /** The CSR may come bare or as {"csr": URL-encoded, "privateKey": …}. */
    private Object issue(JsonNode b) throws Exception {
        Order o = text(b, "referenceCode") == null ? null : orders.get(text(b, "referenceCode"));
        if (o == null) return fail("Pedido não encontrado.");
        if (o.issued != null) return fail("Pedido já emitido.");
        String csrText = text(b, "csr");
        if (csrText == null || csrText.isEmpty()) return fail("CSR ausente.");
        if (csrText.trim().startsWith("{")) csrText = URLDecoder.decode(JSON.readTree(csrText).get("csr").asText(), "UTF-8");
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(B64.decode(csrText));
        } catch (Exception e) {
            return fail("CSR ilegível.");
        }
        if (!StandInCa.csrSignatureValid(csr)) return fail("Assinatura do CSR inválida.");
        java.security.PublicKey key = StandInCa.publicKey(csr);
        if (key instanceof java.security.interfaces.RSAPublicKey && ((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() < o.keyLength) {
            return fail("Tamanho de chave menor que o do pedido.");
        }
        if (o.renewalOf == null && o.authCode == null) {
            if (o.pdfs.isEmpty()) return fail("O termo do pedido não foi consultado.");
            String sig = text(b, "assinaturaTermo");
            boolean signed = false;
            for (byte[] pdf : o.pdfs.values()) {
                signed |= sig != null && StandInCa.verifySha256WithRsa(key, pdf, B64.decode(sig));
            }
            if (!signed) return fail("Assinatura do termo inválida.");
        }
        X509Certificate cert = ca.issue(csr, StandInCa.subjectFor(o.name, o.document, o.product), StandInCa.sanFor(o.email, o.document, o.type));
        o.issued = cert;
        Identity id = register(cert, o);
        if (id == null) return fail("Certificado emitido sem CPF ou CNPJ.");
        JsonNode device = b.get("origemEmissao");
        if (device != null && text(device, "deviceCode") != null) id.devices.put(text(device, "deviceCode"), text(device, "deviceName"));
        ObjectNode n = identityAnswer(ok("Certificado emitido."), id);
        n.put("base64Certificate", B64E.encodeToString(cert.getEncoded()));
        return n;
    }

    private Object challenge(JsonNode b) {
        String serial = text(b, "serialNumber"), issuer = text(b, "issuer");
        if (serial == null || issuer == null) return fail("Número de série e emissor são obrigatórios.");
        BigInteger sn;
        try {
            sn = new BigInteger(serial, 16);
        } catch (NumberFormatException e) {
            return fail("Número de série inválido.");
        }
        for (Identity id : identities.values()) {
            if (id.cert.getSerialNumber().equals(sn) && StandInCa.sameIssuer(id.cert, issuer)) {
                Challenge c = new Challenge();
                c.identity = id;
                c.bytes = new byte[32];
                random.nextBytes(c.bytes);
                String ref = "R" + (100000 + random.nextInt(900000));
                challenges.put(ref, c);
                ObjectNode n = ok("Desafio gerado.");
                n.put("challenge", B64E.encodeToString(c.bytes));
                n.put("digestAlgorithm", "SHA-256");
                n.put("referenceCode", ref);
                return n;
            }
        }
        return fail("Certificado não encontrado para renovação.");
    }

    /** The challenge is used once; the order named by idPedido becomes a renewal of that certificate. */
    private Object renewal(JsonNode b) {
        Challenge c = text(b, "referenceCode") == null ? null : challenges.remove(text(b, "referenceCode"));
        if (c == null) return fail("Desafio não encontrado ou já utilizado.");
        String sig = text(b, "renewalSignature");
        if (sig == null || !StandInCa.verifyRaw(c.identity.cert.getPublicKey(), "SHA-256", c.bytes, B64.decode(sig))) {
            return fail("Assinatura do desafio inválida.");
        }
        Order o = orders.get(text(b, "idPedido"));
        if (o == null) return fail("Pedido não encontrado.");
        if (o.issued != null) return fail("Pedido já emitido.");
        if (!o.document.equals(c.identity.code)) return fail("O pedido é de outro titular.");
        o.renewalOf = c.identity;
        return orderAnswer(o, "Renovação autorizada.");
    }

    // ---------------------------------------------------------------- terms

    /** GET termos/{code} gives {pdf, imagens}; termos/{code}/hash gives the PDF's SHA-256 as pdf. */
    private Object term(HttpExchange ex, String path, boolean homolog) {
        String[] seg = path.split("/");
        if (!"GET".equals(ex.getRequestMethod()) || seg.length < 2 || !seg[0].equals("termos")) return null;
        Order o = orders.get(seg[1]);
        if (o == null) return null;
        List<List<String>> pages = termPages(o, homolog);
        String env = homolog ? "homolog" : "prod";
        byte[] pdf = o.pdfs.computeIfAbsent(env, k -> Pictures.pdf(pages));
        ObjectNode n = JSON.createObjectNode();
        ArrayNode images = n.putArray("imagens");
        if (seg.length == 3 && seg[2].equals("hash")) {
            n.put("pdf", B64E.encodeToString(StandInCa.sha256(pdf)));
        } else if (seg.length == 2) {
            n.put("pdf", B64E.encodeToString(pdf));
            for (List<String> page : pages) images.add(B64E.encodeToString(Pictures.textPng(page, 600, 800, 2, 0xFFFFFF, 0x202020)));
        } else {
            return null;
        }
        return n;
    }

    private static List<List<String>> termPages(Order o, boolean homolog) {
        List<String> texts = new ArrayList<>(o.pages);
        if (texts.isEmpty()) {
            texts.add("TERMO DE TITULARIDADE E RESPONSABILIDADE. Pedido " + o.code + ", produto " + o.product + ". Eu, " + o.name
                    + ", " + o.type.toUpperCase() + " " + o.document + ", e-mail " + o.email
                    + ", declaro que sou o titular dos dados deste pedido e que guardarei a chave privada do certificado.");
        }
        List<List<String>> pages = new ArrayList<>();
        for (String t : texts) {
            List<String> paragraphs = new ArrayList<>();
            if (homolog) paragraphs.add("AMBIENTE DE HOMOLOGACAO");
            paragraphs.add(t);
            pages.add(Pictures.wrap(paragraphs, 45));
        }
        return pages;
    }

    // ---------------------------------------------------------------- signature requests

    /** The URL segment a request is served under, as RequestType.getUrlSegment builds it. */
    private static String segmentOf(SignRequest r) {
        if (r.origin.equals("plugin")) return r.type.equals("A") ? "authentication" : r.type.equals("S") ? "signature" : "authorization";
        return r.origin.equals("direct") ? "desktop" : r.origin;
    }

    /** Common checks of digest and done; null when the request may go on. */
    private ObjectNode refuse(SignRequest r, String segment, JsonNode b) throws Exception {
        if (r == null) return fail("Requisição não encontrada.");
        if (!r.status().equals("A")) return fail("Requisição não está pendente.");
        if (!segmentOf(r).equals(segment)) return fail("Requisição não pertence a " + segment + ".");
        if (!r.identityCode.equals(text(b, "identityCode"))) return fail("Requisição de outra identidade.");
        if (onDevice(text(b, "deviceCode"), r.identityCode, text(b, "certificate")) == null) {
            return fail("Identidade não registrada neste dispositivo.");
        }
        return null;
    }

    private Object digest(String segment, JsonNode b) throws Exception {
        SignRequest r = requests.get(text(b, "requestCode"));
        ObjectNode refused = refuse(r, segment, b);
        if (refused != null) return refused;
        if (r.sessionCode != null) {
            Session s = sessions.get(r.sessionCode);
            if (!s.usable() || s.signedToken == null || !s.signedToken.equals(text(b, "token"))) return fail("Sessão inválida ou encerrada.");
        }
        ObjectNode n = ok("");
        n.put("requestCode", r.code);
        n.put("digestAlgorithm", "SHA-256");
        ArrayNode arr = n.putArray("digestArray");
        for (int i = 0; i < r.digests.size(); i++) {
            arr.addObject().put("id", i).put("digest", B64E.encodeToString(r.digests.get(i))).put("algorithm", "SHA-256");
        }
        return n;
    }

    /** Every digest must come back signed with the key of the certificate sent. */
    private Object done(String segment, JsonNode b) throws Exception {
        SignRequest r = requests.get(text(b, "requestCode"));
        ObjectNode refused = refuse(r, segment, b);
        if (refused != null) return refused;
        String token = text(b, "token");
        if (token != null && !token.isEmpty() && !token.equals(r.token)) return fail("Token da requisição inválido.");
        if (text(b, "certificate") == null) return fail("Certificado ausente.");
        X509Certificate cert = parseCert(text(b, "certificate"));
        JsonNode sigs = b.get("signatureValuesArray");
        boolean[] signed = new boolean[r.digests.size()];
        for (int i = 0; sigs != null && i < sigs.size(); i++) {
            int idx = sigs.get(i).path("id").asInt(-1);
            String value = text(sigs.get(i), "signatureValue");
            if (idx < 0 || idx >= signed.length || value == null
                    || !StandInCa.verifyRaw(cert.getPublicKey(), "SHA-256", r.digests.get(idx), B64.decode(value))) {
                return fail("Assinatura inválida do documento " + idx + ".");
            }
            signed[idx] = true;
        }
        for (int i = 0; i < signed.length; i++) if (!signed[i]) return fail("Documento " + i + " sem assinatura.");
        r.status = "F";
        r.modified = new Date();
        return ok("Assinatura concluída.");
    }

    // ---------------------------------------------------------------- sessions

    private Object sessionPayload(JsonNode b) throws Exception {
        Session s = sessions.get(text(b, "requestCode"));
        if (s == null || !s.usable()) return fail("Sessão não encontrada ou encerrada.");
        if (!s.identityCode.equals(text(b, "identityCode"))) return fail("Sessão de outra identidade.");
        String certB64 = text(b, "certificate");
        Identity id = certB64 == null ? null : onDevice(text(b, "deviceCode"), s.identityCode, certB64);
        if (id == null) return fail("Identidade não registrada neste dispositivo.");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        ObjectNode payload = JSON.createObjectNode();
        payload.put("exp", f.format(s.expires));
        payload.put("serialNumber", hexSerial(id.cert));
        payload.put("identityCode", id.code);
        payload.put("identityType", id.type);
        payload.put("issuer", id.cert.getIssuerX500Principal().getName());
        payload.put("session", s.code);
        payload.put("deviceCode", text(b, "deviceCode"));
        payload.put("systemId", s.systemId);
        s.content = B64E.encodeToString(JSON.writeValueAsBytes(payload));
        s.identity = id;
        ObjectNode n = ok("");
        n.put("requestCode", s.code);
        n.put("digestAlgorithm", "SHA-256");
        n.putArray("contentArray").addObject().put("content", s.content);
        return n;
    }

    /** token = header.payload.signature, the signature being SHA256withRSA over "header.payload". */
    private Object sessionDone(JsonNode b) {
        Session s = sessions.get(text(b, "requestCode"));
        String token = text(b, "token");
        if (s == null || s.content == null || !s.usable()) return fail("Sessão não encontrada ou encerrada.");
        int first = token == null ? -1 : token.indexOf('.'), last = token == null ? -1 : token.lastIndexOf('.');
        if (first < 0 || last <= first) return fail("Token malformado.");
        if (!token.substring(first + 1, last).equals(s.content)) return fail("Token não corresponde à sessão.");
        byte[] signedPart = token.substring(0, last).getBytes(StandardCharsets.UTF_8);
        if (!StandInCa.verifySha256WithRsa(s.identity.cert.getPublicKey(), signedPart, B64.decode(token.substring(last + 1)))) {
            return fail("Assinatura do token inválida.");
        }
        s.signedToken = token;
        return ok("Sessão iniciada.");
    }

    private Object pendingRequests(JsonNode b) {
        Session s = sessions.get(text(b, "sessionCode"));
        ObjectNode n = s == null ? fail("Sessão não encontrada.") : ok("");
        n.put("closeAfter", s == null || !s.usable());
        ArrayNode list = n.putArray("pendingRequests");
        for (SignRequest r : requests.values()) {
            if (s != null && s.code.equals(r.sessionCode) && r.status().equals("A")) list.add(r.code);
        }
        return n;
    }

    private Object sessionClose(JsonNode b) {
        String token = text(b, "token");
        for (Session s : sessions.values()) {
            if (token != null && token.equals(s.signedToken)) {
                s.closed = true;
                return ok("Sessão encerrada.");
            }
        }
        return fail("Sessão não encontrada.");
    }

    // ---------------------------------------------------------------- transactions

    /** Requests of the identities registered on the device, each with that device's certificate. */
    private List<Object[]> ofDevice(String deviceCode) {
        List<Object[]> out = new ArrayList<>();
        for (SignRequest r : requests.values()) {
            Identity onDevice = null;
            for (Identity id : identities.values()) {
                if (id.code.equals(r.identityCode) && id.devices.containsKey(deviceCode)) onDevice = id;
            }
            if (onDevice != null) out.add(new Object[]{r, onDevice});
        }
        return out;
    }

    /**
     * Pending requests outside sessions, then sessions waiting for the device to open them (origin
     * "session"), flat as RequestData.Builder.fromJSONObject reads them.
     */
    private Object transactionList(JsonNode b) {
        ArrayNode arr = JSON.createArrayNode();
        for (Object[] pair : ofDevice(text(b, "deviceCode"))) {
            SignRequest r = (SignRequest) pair[0];
            Identity id = (Identity) pair[1];
            if (r.sessionCode != null || !r.status().equals("A")) continue;
            arr.addObject().put("origin", r.origin).put("requestType", r.type).put("requestSourceAppName", r.sourceApp)
                    .put("requestCode", r.code).put("token", r.token).put("verificationCode", r.verificationCode)
                    .put("directPush", r.origin.equals("direct")).put("issuer", id.cert.getIssuerX500Principal().getName())
                    .put("serialNumber", hexSerial(id.cert)).put("identityCode", id.code).put("identityType", id.type);
        }
        for (Session s : sessions.values()) {
            Identity id = null;
            for (Identity i : identities.values()) if (i.code.equals(s.identityCode) && i.devices.containsKey(text(b, "deviceCode"))) id = i;
            if (id == null || s.signedToken != null || !s.usable()) continue;
            arr.addObject().put("origin", "session").put("requestType", "A").put("requestSourceAppName", s.systemId)
                    .put("requestCode", s.code).put("token", "").put("verificationCode", "-1").put("directPush", false)
                    .put("issuer", id.cert.getIssuerX500Principal().getName()).put("serialNumber", hexSerial(id.cert))
                    .put("identityCode", id.code).put("identityType", id.type);
        }
        return arr;
    }

    /**
     * {deviceCode, dateFrom, dateTo ("yyyy-M-d", inclusive, "" for none), status, type ("" for
     * any), page (from 0), pageSize}: newest first, every value a string.
     */
    private Object transactionHistory(JsonNode b) throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-M-d");
        String from = text(b, "dateFrom"), to = text(b, "dateTo"), status = text(b, "status"), type = text(b, "type");
        Date fromDate = from == null || from.isEmpty() ? null : day.parse(from);
        Date toDate = to == null || to.isEmpty() ? null : new Date(day.parse(to).getTime() + 86400000L);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] pair : ofDevice(text(b, "deviceCode"))) {
            SignRequest r = (SignRequest) pair[0];
            if (fromDate != null && r.modified.before(fromDate)) continue;
            if (toDate != null && !r.modified.before(toDate)) continue;
            if (status != null && !status.isEmpty() && !status.equalsIgnoreCase(r.status())) continue;
            if (type != null && !type.isEmpty() && !type.equalsIgnoreCase(r.type)) continue;
            rows.add(pair);
        }
        rows.sort(Comparator.comparing((Object[] p) -> ((SignRequest) p[0]).modified).reversed());
        int size = b.path("pageSize").asInt(20), page = b.path("page").asInt(0);
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        ArrayNode arr = JSON.createArrayNode();
        for (Object[] pair : rows.subList(Math.min(rows.size(), page * size), Math.min(rows.size(), (page + 1) * size))) {
            SignRequest r = (SignRequest) pair[0];
            arr.addObject().put("requestCode", r.code).put("origin", r.origin).put("requestType", r.type)
                    .put("requestSourceAppName", r.sourceApp).put("verificationCode", r.verificationCode)
                    .put("identityCode", r.identityCode).put("identityType", r.identityType)
                    .put("dataModificacao", shown.format(r.modified)).put("status", r.status());
        }
        return arr;
    }

    // ---------------------------------------------------------------- TOTP

    private Object otpPayload(JsonNode b) {
        String email = text(b, "email");
        String[] user = email == null ? null : otpUsers.get(email.toLowerCase());
        if (user == null) return fail("E-mail não cadastrado para OTP.");
        String key = text(b, "publicKey") != null ? text(b, "publicKey") : text(b, "publicPart");
        byte[] serverKey;
        try {
            serverKey = totp.exchange(email, B64.decode(key));
        } catch (Exception e) {
            return fail("Chave pública inválida.");
        }
        ObjectNode n = ok("");
        n.put("serverDhPublicKey", B64E.encodeToString(serverKey));
        n.put("userEmail", user[0]);
        n.put("userName", user[1]);
        n.put("organizationName", user[2]);
        n.put("origin", user[3]);
        return n;
    }

    // ---------------------------------------------------------------- admin (HTTP)

    /**
     * POST /admin/order {code?, name, email, document, type?, termPages?[]} → {code};
     * POST /admin/request {identityCode, origin, type, sourceApp, documents?[], sessionCode?} → {requestCode};
     * POST /admin/session {identityCode, systemId, minutes?} → {sessionCode};
     * POST /admin/otp-user {email, name, organization, origin}; GET /admin/otp/{email} → {code};
     * POST /admin/pkcs12 {name, document, type?, email?, password} → {pkcs12: b64};
     * GET /admin/requests/{code} → {status}; GET /admin/logs → [..].
     */
    private Object admin(HttpExchange ex, String path, JsonNode b) throws Exception {
        ObjectNode n = ok("");
        switch (path) {
            case "order":
                List<String> pages = new ArrayList<>();
                b.path("termPages").forEach(p -> pages.add(p.asText()));
                n.put("code", createOrder(text(b, "code"), text(b, "name"), text(b, "email"), text(b, "document"), text(b, "type"), pages));
                return n;
            case "request":
                List<String> docs = new ArrayList<>();
                b.path("documents").forEach(p -> docs.add(p.asText()));
                n.put("requestCode", createRequest(text(b, "identityCode"), text(b, "origin"), text(b, "type"),
                        text(b, "sourceApp"), docs, text(b, "sessionCode")));
                return n;
            case "session":
                n.put("sessionCode", createSession(text(b, "identityCode"), text(b, "systemId"), b.path("minutes").asInt(30)));
                return n;
            case "otp-user":
                addOtpUser(text(b, "email"), text(b, "name"), text(b, "organization"), text(b, "origin"));
                return n;
            case "pkcs12":
                n.put("pkcs12", B64E.encodeToString(issuePkcs12(text(b, "name"), text(b, "document"),
                        text(b, "type"), text(b, "email"), text(b, "password").toCharArray())));
                return n;
            case "logs":
                return JSON.valueToTree(logs);
            default:
        }
        if (path.startsWith("otp/")) return n.put("code", currentTotp(path.substring(4)));
        if (path.startsWith("requests/")) return n.put("requestStatus", requestStatus(path.substring(9)));
        return null;
    }

    // ---------------------------------------------------------------- model

    private static final class Order {
        String code, name, email, document, type, authCode;
        String product = "A1";
        int keyLength = 2048;
        boolean exportable = true;
        List<String> pages;
        final Map<String, byte[]> pdfs = new LinkedHashMap<>();
        Identity renewalOf;
        X509Certificate issued;
    }

    private static final class Identity {
        X509Certificate cert;
        String code, type;
        boolean exportable;
        final Map<String, String> devices = new LinkedHashMap<>();
    }

    private static final class SignRequest {
        String code, origin, type, sourceApp, identityCode, identityType, sessionCode, token, verificationCode;
        final List<byte[]> digests = new ArrayList<>();
        String status = "A";
        Date modified, expires;

        String status() {
            if (status.equals("A") && new Date().after(expires)) {
                status = "X";
                modified = expires;
            }
            return status;
        }
    }

    private static final class Session {
        String code, identityCode, systemId, content, signedToken;
        Identity identity;
        Date expires;
        boolean closed;

        boolean usable() {
            return !closed && new Date().before(expires);
        }
    }

    private static final class Challenge {
        Identity identity;
        byte[] bytes;
    }

    // ---------------------------------------------------------------- main

    /**
     * java … stubs.identity.IdentityServer [--port 8443] [--base /SignerServices] [--salt-hex HEX]
     * Without --salt-hex the salt is read from AndroidOtpFactory.HKDF_SALT when that class is on the
     * classpath.
     */
    public static void main(String[] args) throws Exception {
        int port = 8443;
        String base = DEFAULT_BASE;
        byte[] salt = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--base")) base = args[i + 1];
            else if (args[i].equals("--salt-hex")) salt = HexFormat.of().parseHex(args[i + 1]);
        }
        if (salt == null) salt = StandInHarness.appHkdfSalt();
        IdentityServer s = new IdentityServer(port, base, salt).start();
        System.out.println("base URL (pref_server): " + s.url());
        System.out.println("term URLs: " + s.termUrl(0) + " " + s.termUrl(1));
        System.out.println("admin: https://127.0.0.1:" + s.port() + ADMIN + "/{order,request,session,otp-user,pkcs12}");
        System.out.println("SPKI pin: " + s.spkiPin());
        System.out.println("salt: " + (salt == null ? "none (zeros)" : HexFormat.of().formatHex(salt)));
    }
}

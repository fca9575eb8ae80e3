/*
 * Sends one HTTP or HTTPS request described by plain ints and strings, packs the result into a
 * JniHTTPResponse, and separately tests whether a host's TLS handshake fails when only TLSv1.1 and
 * TLSv1.2 are allowed. The int codes from callers are mapped to the HTTPProtocol and HTTPMethod
 * enums, a URL connection is opened, and for pinned HTTPS a socket factory from PinnedCertStore is
 * installed around a fresh ZTrustManager. When a pinned handshake fails on a certificate, the
 * chain held by that trust manager is turned into text by encodeCertificate and returned in the
 * response. The downgrade check uses the private TLSSocketFactory wrapper, which limits protocols
 * on every socket it creates.
 */
package com.prinevia.zips;

import com.prinevia.config.Version;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *  This class provides supports for sending ZIAP specific HTTP or HTTPS requests.
 */
public class ZIAPClientConnection {

    /**
     * Declaration order matters: ziapHTTPSConnection picks a constant by index from values(), so
     * HTTP must stay first and HTTPS second for the codes 0 and 1 to agree with the stored values.
     */
    public enum HTTPProtocol {
        HTTP(0) {
            @Override
            public String toString() {
                // The lowercase scheme returned here is passed straight to the URL constructor as
                // the protocol.
                return "http";
            }
        },
        HTTPS(1) {
            @Override
            public String toString() {
                return "https";
            }
        };

        private final int value;
        HTTPProtocol(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum HTTPMethod {
        GET(0) {
            @Override
            public String toString() {
                return "GET";
            }
        },
        POST(1) {
            @Override
            public String toString() {
                return "POST";
            }
        },
        PATCH(2) {
            @Override
            public String toString() {
                return "PATCH";
            }
        },
        PUT(3) {
            @Override
            public String toString() {
                return "PUT";
            }
        },
        CONNECT(4) {
            @Override
            public String toString() {
                return "CONNECT";
            }
        };
        private final int value;
        HTTPMethod(int value) { this.value = value; }
        public int getIntValue() { return value; }

        /**
         * Maps the caller's int code to a method name; any value outside 1 to 4, including
         * negatives, falls back to GET, so 7 yields "GET" rather than an error.
         */
        public static String getMethod(int val) {
            HTTPMethod mt = GET;
            switch (val) {
                case 1:
                    mt = POST;
                    break;
                case 2:
                    mt = PATCH;
                    break;
                case 3:
                    mt = PUT;
                    break;
                case 4:
                    mt = CONNECT;
                    break;
                default:
                    mt = GET;
                    break;
            }
            return mt.toString();
        }
    }

    public static final String LOG_TAG = "ZIAPClientConnection";

    /**
     * Returns true only when the handshake throws SSLHandshakeException whose cause is not a
     * CertificateException; certificate rejections, unresolvable hosts, refused connections and
     * other IO errors all give false. Because the socket allows only TLSv1.1 and TLSv1.2, a server
     * that will not negotiate either of them fails the handshake and counts as downgraded.
     */
    public static boolean checkSSLDowngrade(String ip, int port)
    {
        boolean downgraded = false;
        SSLSocket socket = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and random
            // source, so the server chain is checked the normal way.
            context.init(null, null, null);
            SSLSocketFactory factory = new TLSSocketFactory(context.getSocketFactory());
            socket = (SSLSocket) factory.createSocket();
            SocketAddress remoteAddr = new InetSocketAddress(InetAddress.getByName(ip), port);
            socket.connect(remoteAddr);
            socket.startHandshake();
            OutputStream out = socket.getOutputStream();
            out.flush();
            out.close();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            // A CertificateException cause means a protocol was agreed and only the chain was
            // rejected, which is not counted as a downgrade.
            if (!(e.getCause() instanceof CertificateException)) {
                downgraded = true;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            downgraded = false;
        } finally {
            // socket stays null when context or factory setup threw before createSocket, so only a
            // socket that was actually created gets closed.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return downgraded;
    }

    /**
     * Wraps another factory and forwards every call to it, restricting each SSLSocket it hands
     * back to TLSv1.1 and TLSv1.2; cipher suite queries pass through unchanged.
     */
    private static class TLSSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory delegate;

        public TLSSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket enableTLSOnSocket(Socket socket) {
            // Plain sockets and null pass through untouched, since only an SSLSocket has enabled
            // protocols to set.
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTLSOnSocket(delegate.createSocket());
        }

        @Override
        public Socket createSocket(String ip, int port) throws IOException {
            return enableTLSOnSocket(delegate.createSocket(ip, port));
        }

        @Override
        public Socket createSocket(String ip, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(delegate.createSocket(ip, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
            return enableTLSOnSocket(delegate.createSocket(inetAddress, port));
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(delegate.createSocket(inetAddress, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // This form layers TLS over an already connected socket; the result gets the same
            // protocol limit as freshly created sockets.
            return enableTLSOnSocket(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }

    /**
     * Open an HTTP or HTTPS connection; for HTTPS with pinning enabled the certificate chain is validated.  ZIAP uses Certificate pinning.
     *
     * @param enforcePinning boolean - A 'true' value enables certificate pinning for HTTPS requests
     * @param protocol int - The protocol (HTTP == 0, HTTPS == 1)
     * @param port int - The port to connect to
     * @param method int - The HTTP method (GET == 0, POST == 1, PATCH == 2, PUT == 3, CONNECT == 4)
     * @param path String - The path to build the URL
     * @param ip String - The host of the remote endpoint
     * @param headers String[] - The array for headers
     * @param body String - The body for the request
     * @return JniHTTPResponse - The response object
     */

    public static JniHTTPResponse ziapHTTPSConnection(boolean enforcePinning, int protocol,
            int port, int method, String path, String ip, String[] headers, String body) {

        InputStream in = null;
        HttpURLConnection conn = null;
        PinnedCertStore keyStore = null;

        JniHTTPResponse jResponse = new JniHTTPResponse();

        // Create the trust manager for this endpoint.
        ZTrustManager trustManager = new ZTrustManager();

        try {
            // An out-of-range protocol code, such as 2, throws ArrayIndexOutOfBoundsException
            // here; the general catch below stores its message in the response and no connection
            // is opened.
            HTTPProtocol prot = HTTPProtocol.values()[protocol];
            ZLog.d(LOG_TAG, "enforce_cert_checking:" + enforcePinning);
            ZLog.d(LOG_TAG, "ziapHTTPSConnection.");
            ZLog.d(LOG_TAG, "port: " + port);
            ZLog.d(LOG_TAG, "protocol: " + protocol);
            ZLog.d(LOG_TAG, "method: " + method);
            ZLog.d(LOG_TAG, "uri: " + path);
            ZLog.d(LOG_TAG, "host: " + ip);
            // Chunking keeps each logged piece at most 3072 characters. For a 7000-character body
            // the loop logs 0 to 3072 and 3072 to 6144, stops once end reaches 9216, and the final
            // line logs 6144 to 7000; a body of 3072 characters or fewer skips the loop and is
            // logged whole.
            if (!Version.IS_RELEASE_VER && body != null) {
                // Log the body in chunks
                final int range = 3072;
                int begin = 0;
                int end = range;
                while (end < body.length()) {
                    ZLog.d(LOG_TAG, "begin= " + begin + " end=" + end);
                    ZLog.d(LOG_TAG, "body: " + body.substring(begin, end));

                    begin = end;
                    end = end + range;
                }
                ZLog.d(LOG_TAG, "body: " + body.substring(begin, body.length()));
            }
            // The connection takes the requested method; a non-empty body turns a GET into POST.
            String strMethod = HTTPMethod.getMethod(method);

            URL url = new URL(prot.toString(), ip, port, path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(strMethod);

            // Add certificate pinning support
            if (prot == HTTPProtocol.HTTPS && enforcePinning) {
                // The trust manager created above is handed to the pinned store's context, so
                // after a failed handshake it is the object asked for the chain that was seen.
                // Plain HTTP, or HTTPS without pinning, keeps the platform's default socket
                // factory and leaves keyStore null.
                keyStore = PinnedCertStore.getInstance();

                ((HttpsURLConnection) conn).setSSLSocketFactory(keyStore.getContext(trustManager).getSocketFactory());
            }

            // Add any user defined headers
            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    ZLog.d(LOG_TAG, "header, " + headers[i]);
                    // Each header must be name, colon, space, value with no further ": " inside:
                    // "Accept: text/plain" splits into two parts and is set, while "X-A: b: c"
                    // gives three parts and "X-A:b" gives one, and both are dropped without
                    // notice.
                    String[] hdrValue = headers[i].split(": ");

                    if (hdrValue != null && hdrValue.length == 2) {
                        conn.setRequestProperty(hdrValue[0], hdrValue[1]);
                    }
                }
            }

            // Add if provided input body data to the POST
            if (body != null) {
                if (body.length() > 0) {
                    // If this is a GET, change to POST
                    if (strMethod.compareTo(HTTPMethod.GET.toString()) == 0) {
                        conn.setRequestMethod(HTTPMethod.POST.toString());
                    }
                    // Add the data / body.
                    byte[] bodyBytes = body.getBytes();
                    // The byte count, not the character count, is declared so multi-byte
                    // characters are sized correctly; getBytes uses the platform default charset,
                    // and fixed-length mode has to be set before getOutputStream is called.
                    conn.setFixedLengthStreamingMode(bodyBytes.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(bodyBytes);
                }
            }

            // Check if the request was successful
            int statusCode = conn.getResponseCode();
            // getResponseCode sends the request if it is not yet sent and reads the status line.
            // For 400 and above the body comes from getErrorStream, which can be null when the
            // server sent none, leaving the response body unset.
            if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ZLog.e(LOG_TAG, "HTTP Error=" + conn.getResponseCode());
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }

            // Get the response and store it in a ByteArrayOutputStream
            if (in != null) {
                // Buffer to store the response.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] tempbuffer = new byte[8192];
                int len;

                // read returns -1 at end of stream, which ends the copy; up to 8192 bytes are
                // taken per pass and appended in arrival order.
                while ((len = in.read(tempbuffer)) > 0) {
                    buffer.write(tempbuffer, 0, len);
                }
                jResponse.body = buffer.toByteArray();
            }
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection:" + e);
            jResponse.exception = e.getMessage();

            // Only handshake failures caused by a certificate get a chain attached; other
            // handshake failures carry just the message.
            if (e.getCause() instanceof CertificateException) {
                Throwable cause = e.getCause();

                ZLog.e(LOG_TAG, "SSL: " + ((cause != null) ? cause.toString() : "unknown"));
                // keyStore is set only on the pinned HTTPS path, so a non-null value shows the
                // trust manager took part in this handshake.
                if (keyStore != null) {
                    jResponse.cert = encodeCertificate(trustManager.getCertAccepted());
                } else {
                    ZLog.e(LOG_TAG, "SSL Exception occurred: ziapHTTPSConnection: key store is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection:" + e);
            jResponse.exception = e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }

        // Any captured exception ends the call here with status and headers unset, so callers must
        // check the exception field before reading the status.
        if (jResponse.getException() != null) {
            return jResponse;
        }

        if (conn != null && jResponse != null) {
            try {
                // Fill in the response code
                jResponse.status = conn.getResponseCode();

                // Fill in the headers.
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                if (headerFields.size() > 0) {
                    // The array is sized by entry count, including the null-keyed status-line
                    // entry that is skipped below, so in that case the last slot remains null; for
                    // five entries with one null key, slots 0 to 3 are filled and slot 4 stays
                    // null.
                    String[] respHeaders = new String[headerFields.entrySet().size()];
                    int i = 0;
                    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                        if (entry.getKey() == null) continue;
                        StringBuilder sb = new StringBuilder();
                        Iterator<String> it = entry.getValue().iterator();
                        // Repeated values for one name are joined with a comma and a space, as in
                        // "Set-Cookie: a=1, b=2"; a name with an empty value list yields "Name: ".
                        if (it.hasNext()) {
                            sb.append(it.next());
                            while (it.hasNext()) {
                                sb.append(", ").append(it.next());
                            }
                        }
                        respHeaders[i] = entry.getKey() + ": " + sb;
                        ZLog.d(LOG_TAG, "response header=" + respHeaders[i]);
                        ++i;
                    }
                    jResponse.headers = respHeaders;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.e(LOG_TAG, "Exception occurred: ziapHTTPSConnection: " + e);
                jResponse.exception = e.getMessage();
            }
        }

        return jResponse;
    }

    /**
     * Builds, for each certificate in the chain, a pipe-delimited issuer name with its index
     * followed by a PEM block, all concatenated into one string; a null chain returns null and an
     * empty chain returns an empty array.
     */
    private static byte[] encodeCertificate(X509Certificate[] cert) {
        if (cert == null) {
            ZLog.d(LOG_TAG, "encodeCertificate: cert is null.");
            return null;
        }

        StringBuilder certBuf = new StringBuilder();

        ZLog.d(LOG_TAG, "encodeCertificate: len=" + cert.length);

        // Walk certificate chain; the index counts only successfully encoded certificates
        int i = 0;
        for (X509Certificate certificate : cert) {
            try {
                // Base64 encode the certificate
                byte[] data = certificate.getEncoded();
                // Base64.DEFAULT wraps long output and ends it with a newline, so the END marker
                // lands on its own line after the encoded data.
                String base64 = new String(android.util.Base64.encode(data, android.util.Base64.DEFAULT));
                ZLog.d(LOG_TAG, "Cert=" + base64);

                // Build cert chain
                certBuf.append('|');
                certBuf.append(certificate.getIssuerX500Principal().toString() + "[" + i + "]");
                certBuf.append('|');
                certBuf.append("-----BEGIN CERTIFICATE-----\n");
                certBuf.append(base64);
                certBuf.append("-----END CERTIFICATE-----");
                i++;
            } catch (Exception ex) {
                ex.printStackTrace();
                ZLog.e(LOG_TAG, "Encoding cert Error=" + ex);
            }
        }

        return certBuf.toString().getBytes();
    }
}

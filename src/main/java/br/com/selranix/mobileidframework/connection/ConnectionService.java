/*
 * HTTP client for the signing server, reading the server address and proxy settings from the
 * default SharedPreferences and applying the proxy before each request. getRequest and postRequest
 * connect, require KeyPinningService to accept the server's certificate, then read the body
 * through sendWithRetryStream, which retries once on a not-found error. getRequest also stores
 * response headers for the getters to read afterwards, and postRequest keeps session cookies in a
 * static list shared by every instance.
 */
package br.com.selranix.mobileidframework.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.R;
import br.com.selranix.mobileidframework.services.ServerConfigNotFoundException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ConnectionService {
    /**
     * Total attempts allowed by sendWithRetryStream: the first try plus one retry.
     */
    private static final int RETRIES = 2;
    private static final String URL_TEST = "/connection/test";
    /**
     * Static, so cookies captured by one instance's postRequest are sent on later posts from any
     * instance; null until the first Set-Cookie response.
     */
    private static List<String> cookies;
    /**
     * These response fields are written only by getRequest and keep their defaults until a GET has
     * finished.
     */
    private String cacheControl;
    private long expires;
    /**
     * Set by withIfModifiedSince and sent on every later GET of this instance; nothing clears it.
     */
    private String ifModifiedSince;
    private String lastModified;
    private int responseCode;
    private Context _context;
    private SharedPreferences _settings;
    private KeyPinningService keyPinningService;

    public ConnectionService(Context _context) {
        this._context = _context;
        _settings = PreferenceManager.getDefaultSharedPreferences(_context);
        keyPinningService = new KeyPinningService();
    }

    /**
     * Acts only when a proxy host is stored; it sets JVM-wide system properties and the default
     * Authenticator, so the proxy applies to every connection in the process and stays in place
     * after the preference is cleared.
     */
    private void configProxy() {
        final String host = getHost();
        final String port = getPort();
        final String user = getUser();
        final String password = getPassword();

        if(host != null && !host.equals("")) {
            // An authenticator is installed only when both user and password are non-empty;
            // otherwise the proxy is used without credentials.
            if(user != null && !user.equals("") && password != null && !password.equals("")) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                });
            }

            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
        }
    }

    private String getHost() {
        return _settings.getString("pref_proxy_host", null);
    }

    private String getPassword() {
        return _settings.getString("pref_proxy_password", null);
    }

    private String getPort() {
        return _settings.getString("pref_proxy_port", "");
    }

    private String getUser() {
        return _settings.getString("pref_proxy_user", null);
    }

    private BufferedReader sendWithRetry(URLConnection connection) throws IOException, InterruptedException {
        InputStream is = sendWithRetryStream(connection);
        return new BufferedReader(new InputStreamReader(is, "UTF-8"));
    }

    // Retries once after a pause when the resource is not found
    private InputStream sendWithRetryStream(URLConnection connection) throws IOException, InterruptedException {
        int retries = 1;
        while(true) {
            try {
                // The null branch is not reached: retries stays at most RETRIES because the catch
                // rethrows at that count.
                return retries <= RETRIES ? connection.getInputStream() : null;
            } catch (FileNotFoundException e) {
                if(retries == RETRIES) {
                    throw e;
                }
                Thread.sleep(5000);
                retries ++;
            }
        }
    }

    /**
     * Returns true only if the whole response body can be read; any exception, including a second
     * not-found, is printed and yields false.
     */
    public boolean checkServer(String server) {
        try {
            configProxy();
            URL url = new URL(server);
            HttpURLConnection urlConnect;
            BufferedReader response;
            urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setUseCaches(false);
            urlConnect.setConnectTimeout(5000);
            urlConnect.setDoOutput(true);
            urlConnect.setRequestProperty("Content-Type", "text/html");
            response = sendWithRetry(urlConnect);
            while (response.readLine() != null) {
            }
            response.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public long getExpires() {
        return expires;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * Returns the raw body bytes; call withIfModifiedSince first to send a conditional request,
     * and read getResponseCode, getLastModified, getExpires and getCacheControl afterwards.
     */
    public byte[] getRequest(URL url) throws ConnectionServiceException {
        try {
            configProxy();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            if(ifModifiedSince != null) {
                connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }
            connection.connect();

            // Checked after connect(), since the server certificates are only available once the
            // handshake has run, and before any body is read.
            if (!keyPinningService.connectionHasPinnedCertificate(connection)){
                throw new ConnectionServiceException(_context.getString(R.string.invalid_server_certificate));
            }

            InputStream encodedFile = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                encodedFile = sendWithRetryStream(connection);
                byte[] buffer = new byte[512];
                int bytes = 0;
                while (((bytes = encodedFile.read(buffer)) != -1)) {
                    byteArrayOutputStream.write(buffer, 0, bytes);
                }
            } finally {
                if (encodedFile != null) encodedFile.close();
            }

            // Headers are captured only after the body has been read in full; an exception earlier
            // leaves the previous values in place.
            responseCode = connection.getResponseCode();
            lastModified = connection.getHeaderField("Last-Modified");
            expires = connection.getHeaderFieldDate("Expires", 0);
            cacheControl = connection.getHeaderField("Cache-Control");

            return byteArrayOutputStream.toByteArray();
        } catch (ConnectionServiceException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectionServiceException("Não foi possível acessar o servidor. Verifique sua conexão com a internet.");
        }
    }

    public int getResponseCode() {
        return responseCode;
    }


    @NonNull
    public String getServer() {
        return _settings.getString("pref_server", "https://mobileid.example/SignerServices");
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * True only when a network is active and a request to the server's /connection/test path
     * answers HTTP 200; any exception gives false. Connect timeout is 5 s and read timeout 500 ms.
     */
    public boolean isInternetAvailable() {
        Boolean isAvailable = false;

        if (isConnected()) {
            try {
                URL url = new URL(getServer() + URL_TEST);

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setReadTimeout(500);
                urlc.setConnectTimeout(5000);
                urlc.connect();

                isAvailable = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    public boolean isServerAvailable() throws ServerConfigNotFoundException {
        // Rejects a stored address that is empty or whitespace-only.
        if(getServer() == null || getServer().trim().equals(""))
            throw new ServerConfigNotFoundException("Service Server not configured.");

        try {
            // Runs checkServer on an AsyncTask thread, but get() blocks the caller until it
            // finishes; interruption or a task failure is printed and gives false.
            return new ConnectionService.CheckServerTask().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the JSON body and returns the response lines joined without separators; a pinning
     * failure or any I/O error surfaces as ConnectionServiceException with the same generic
     * message.
     */
    public String postRequest(String url, String json) throws ConnectionServiceException {
        // Removes the two-character sequence backslash-n, the escaped form of a newline inside
        // JSON strings, not real line breaks; for example the text a\nb becomes ab.
        String jsonRequest = json.replace("\\n", "");
        try {
            configProxy();
            URL obj = new URL(url);
            URLConnection req = obj.openConnection();
            if (cookies != null) {
                for (String cookie : cookies) {
                    // Sends only the name=value part before the first ';', dropping attributes
                    // such as Path or Expires.
                    req.addRequestProperty("Cookie", cookie.split(";", 2)[0]);
                }
            }
            req.setConnectTimeout(600000);
            req.setReadTimeout(600000);
            req.setUseCaches(false);
            req.setDoOutput(true);
            req.setRequestProperty("Content-Type", "application/json");
            req.connect();

            // Checked after connect() and before the body is written, so the JSON is not sent to a
            // server whose key fails the check.
            if (!keyPinningService.connectionHasPinnedCertificate(req)){
                throw new ConnectionServiceException(_context.getString(R.string.invalid_server_certificate));
            }

            // Written and closed before the header and response reads below, because reading the
            // response ends the request.
            try (OutputStreamWriter writer = new OutputStreamWriter(req.getOutputStream())) {
                writer.write(jsonRequest);
            }

            // Replaces the stored cookies when the response has a Set-Cookie header, and keeps
            // them otherwise.
            if (req.getHeaderFields().get("Set-Cookie") != null)
                cookies = req.getHeaderFields().get("Set-Cookie");

            StringBuilder builder = new StringBuilder();
            String line;
            BufferedReader response = sendWithRetry(req);
            while ((line = response.readLine()) != null) {
                builder.append(line);
            }
            response.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConnectionServiceException("Não foi possível acessar o servidor. Verifique sua conexão com a internet.");
        }
    }


    public ConnectionService withIfModifiedSince (String ifModifiedSince) {
        this.ifModifiedSince = ifModifiedSince;
        return this;
    }

    /**
     * Background task used by isServerAvailable to run checkServer against the configured server
     * off the calling thread.
     */
    private class CheckServerTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return checkServer(getServer());
        }
    }
}

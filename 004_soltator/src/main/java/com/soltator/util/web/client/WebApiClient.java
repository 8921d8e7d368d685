package com.soltator.util.web.client;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.UrlUnreachableException;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends requests to a web API under a base URL, logging in with a username and password by the
 * given method (the JDK's HTTP client does the basic or digest exchange). Failures are unchecked:
 * {@link UrlUnreachableException} when the server cannot be reached,
 * {@link InvalidCredentialsException} when the login is refused, {@link HttpServerException} for
 * other error statuses.
 */
public class WebApiClient {

    /**
     * Given the whole body of a successful response.
     */
    public interface WebApiReader {
        /**
         * Never called for error statuses, since those throw before the body is read.
         */
        public void onResponse(String response) throws IOException;
    }

    /**
     * A request that can be sent with POST.
     */
    public interface WebApiPostRequest {
        public String getResource();

        public String getContentType();

        public void writeBody(OutputStream out) throws IOException;
    }

    /**
     * A resource with string parameters: in the query string for GET, form-encoded for POST.
     */
    public static class WebApiSimpleRequest implements WebApiPostRequest {
        private final String resource;
        private final Map<String, String> params;

        public WebApiSimpleRequest(String resource) {
            this(resource, Collections.<String, String>emptyMap());
        }

        public WebApiSimpleRequest(String resource, Map<String, String> params) {
            this.resource = resource;
            // Copied, so later changes to the caller's map do not affect the request. Insertion
            // order is kept.
            this.params = new LinkedHashMap<String, String>(params);
        }

        @Override
        public String getResource() {
            return resource;
        }

        String getEncodedParams() {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are left out altogether, e.g. {a=1, b=null} encodes as a=1.
                if (entry.getValue() == null) continue;
                if (result.length() > 0) result.append('&');
                // URLEncoder writes a space as '+', the form encoding, which is also used for
                // query strings here.
                result.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
            return result.toString();
        }

        @Override
        public String getContentType() {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }

        @Override
        public void writeBody(OutputStream out) throws IOException {
            out.write(getEncodedParams().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String toString() {
            // Parameter values are left out, e.g. "/jobs[user, file]".
            return resource+params.keySet();
        }
    }

    /**
     * A multipart/form-data POST: string parameters and binary parts.
     */
    public static class WebApiMultiPartRequest implements WebApiPostRequest {
        private final String resource;
        /**
         * A new random value per request, so it is very unlikely to occur inside any part's
         * content.
         */
        private final String boundary = "----boundary"+UUID.randomUUID().toString().replace("-", "");
        private final List<String> names = new ArrayList<String>();
        private final List<Object> values = new ArrayList<Object>();

        public WebApiMultiPartRequest(String resource) {
            this.resource = resource;
        }

        public void addParameter(String name, String value) {
            names.add(name);
            values.add(value);
        }

        public void addParameter(String name, ByteArrayOutputStream value) {
            names.add(name);
            // The bytes are copied now; later writes to the stream are not sent.
            values.add(value.toByteArray());
        }

        @Override
        public String getResource() {
            return resource;
        }

        @Override
        public String getContentType() {
            return "multipart/form-data; boundary="+boundary;
        }

        @Override
        public void writeBody(OutputStream out) throws IOException {
            for (int i = 0; i < names.size(); i++) {
                Object value = values.get(i);
                StringBuilder header = new StringBuilder("--").append(boundary).append("\r\n");
                if (value instanceof byte[]) {
                    // Binary parts use their parameter name as the file name too.
                    header.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append("\"; filename=\"").append(names.get(i)).append("\"\r\n");
                    header.append("Content-Type: application/octet-stream\r\n\r\n");
                    out.write(header.toString().getBytes(StandardCharsets.UTF_8));
                    out.write((byte[]) value);
                } else {
                    header.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append("\"\r\n");
                    header.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    out.write(header.toString().getBytes(StandardCharsets.UTF_8));
                    // A null value gives an empty part.
                    if (value != null) out.write(((String) value).getBytes(StandardCharsets.UTF_8));
                }
                // CRLF ends each part's content before the next boundary line.
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary has a trailing "--".
            out.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String toString() {
            return resource+names;
        }
    }

    private final String baseUrl;
    private final int timeout;
    private final Authenticator authenticator;
    private final SSLSocketFactory sslSocketFactory;

    public WebApiClient(String baseUrl, String username, String password, String realm, AuthenticationMethod authMethod, int timeout) {
        this(baseUrl, username, password, realm, authMethod, timeout, null, null);
    }

    /**
     * @param timeout connect and read timeout, in milliseconds
     * @param truststoreLocation keystore file of the certificates to trust for https, or null
     *        for the JVM's default trust
     */
    public WebApiClient(String baseUrl, final String username, final String password, final String realm, final AuthenticationMethod authMethod, int timeout,
            String truststoreLocation, String truststorePassword) {
        // One trailing '/' is dropped because resources are appended as they are, e.g. "base/"
        // with "/jobs" gives "base/jobs".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
        this.timeout = timeout;
        // One authenticator per client, set on each connection, so clients in one JVM can log in
        // as different users.
        this.authenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Returning null offers no credentials, so the request ends in a 401.
                if (username == null) return null;
                // The prompt is the realm the server names; any other realm gets no credentials.
                if (realm != null && !realm.equals(getRequestingPrompt())) return null;
                // Compares the enum name with the scheme, e.g. DIGEST with "Digest".
                if (authMethod != null && !authMethod.name().equalsIgnoreCase(getRequestingScheme())) return null;
                // A null password is sent as empty.
                return new PasswordAuthentication(username, (password != null ? password : "").toCharArray());
            }
        };
        // Built once here, so a missing or unreadable truststore fails in the constructor, not on
        // the first request.
        this.sslSocketFactory = (truststoreLocation != null) ? newSslSocketFactory(truststoreLocation, truststorePassword) : null;
    }

    private static SSLSocketFactory newSslSocketFactory(String truststoreLocation, String truststorePassword) {
        try {
            KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(truststoreLocation);
            try {
                // With a null password the store is loaded without its integrity check.
                truststore.load(in, truststorePassword != null ? truststorePassword.toCharArray() : null);
            } finally {
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);
            SSLContext context = SSLContext.getInstance("TLS");
            // There are no key managers, so only the server is verified and no client certificate
            // is offered.
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Cannot load truststore "+truststoreLocation, e);
        } catch (GeneralSecurityException e) {
            throw ExceptionUtils.throwRuntime("Cannot use truststore "+truststoreLocation, e);
        }
    }

    /**
     * GET of the resource, its parameters in the query string.
     */
    public void query(WebApiSimpleRequest request, WebApiReader reader) {
        String params = request.getEncodedParams();
        // The '?' is added only when some parameter has a non-null value.
        String url = baseUrl+request.getResource()+(params.length() > 0 ? "?"+params : "");
        try {
            HttpURLConnection conn = connect(new URL(url), "GET", null);
            // The whole body is read before the reader sees it.
            reader.onResponse(readBody(conn));
        } catch (IOException e) {
            throw toRuntime(url, e);
        }
    }

    /**
     * POST of the request.
     */
    public void execute(WebApiPostRequest request, WebApiReader reader) {
        // For POST, parameters go only in the body; the URL is the base plus the resource.
        String url = baseUrl+request.getResource();
        try {
            HttpURLConnection conn = connect(new URL(url), "POST", request);
            reader.onResponse(readBody(conn));
        } catch (IOException e) {
            throw toRuntime(url, e);
        }
    }

    /**
     * GET of the (absolute) URL, logging in as for the other requests; the caller reads and
     * closes the returned body.
     */
    public InputStream query(URL url) throws IOException {
        // Error statuses throw as in connect. Only these two connection failures are mapped; other
        // IOExceptions reach the caller as they are.
        try {
            return connect(url, "GET", null).getInputStream();
        } catch (ConnectException e) {
            throw new UrlUnreachableException("Cannot connect to "+url, e);
        } catch (UnknownHostException e) {
            throw new UrlUnreachableException("Unknown host for "+url, e);
        }
    }

    /**
     * Opens the connection, sends the request and checks the status.
     */
    private HttpURLConnection connect(URL url, String method, WebApiPostRequest body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The authenticator is set per connection, so the JVM-wide default is neither used nor
        // changed.
        conn.setAuthenticator(authenticator);
        // The custom trust applies to https only; plain http connections ignore it.
        if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        // The same timeout covers connecting and each read. 0 means wait without limit.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod(method);
        if (body != null) {
            // Not streamed, so the JDK can send it again after the login challenge.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", body.getContentType());
            // Getting the stream opens the connection, so a refused connection throws here.
            OutputStream out = conn.getOutputStream();
            try {
                body.writeBody(out);
            } finally {
                out.close();
            }
        }
        // Sends the request if it has not been sent yet and waits for the status line.
        int status = conn.getResponseCode();
        // A 401 here means the JDK's retry was refused, or no credentials were offered.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new InvalidCredentialsException("Invalid credentials for "+url+": "+conn.getResponseMessage());
        } else if (status >= 400) {
            // Only 4xx and 5xx count as errors.
            throw new HttpServerException(status, conn.getResponseMessage()+" ("+method+" "+url+")");
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // Used when the response names no charset, e.g. a bare "text/plain".
        Charset charset = StandardCharsets.ISO_8859_1;
        String contentType = conn.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // Quotes around the name are dropped, e.g. charset="utf-8" gives utf-8. An
                    // unknown name throws an unchecked exception that toRuntime does not wrap.
                    charset = Charset.forName(part.substring("charset=".length()).replace("\"", ""));
                }
            }
        }
        // Reading the body fully and then closing it lets the JDK reuse the connection.
        InputStream in = conn.getInputStream();
        try {
            return new String(ByteStreams.toByteArray(in), charset);
        } finally {
            in.close();
        }
    }

    private static RuntimeException toRuntime(String url, IOException e) {
        // These three mean nothing answered. Other IOExceptions, timeouts included, get the
        // generic wrapper.
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            return new UrlUnreachableException("Cannot connect to "+url+": "+e, e);
        }
        return ExceptionUtils.throwRuntime("Request to "+url+" failed", e);
    }

    @Override
    public String toString() {
        return "WebApiClient["+baseUrl+"]";
    }
}

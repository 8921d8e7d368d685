package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP/1.1 server on a loopback port for the stand-ins: one request per connection (the
 * reply closes it). It also serves as the clients' HTTP proxy: requests with an absolute URI are
 * answered here, and with a keystore, CONNECT tunnels are ended here with TLS, so that a client
 * that reaches a fixed remote host can be pointed at the stand-in by the JVM's proxy settings
 * (http.proxyHost/Port, https.proxyHost/Port, javax.net.ssl.trustStore).
 */
public abstract class StandInHttpServer {

    /** One request: method, host (from the absolute URI, Host header or tunnel), path, query, headers, body. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public String query = "";
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The query string's and a form body's parameters, decoded. */
        public Map<String, String> params() {
            Map<String, String> result = new LinkedHashMap<String, String>();
            String all = query + ("application/x-www-form-urlencoded".equals(contentType()) ? "&" + bodyText() : "");
            for (String pair : all.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                try {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return result;
        }

        private String contentType() {
            String type = header("content-type");
            return type == null ? null : type.split(";")[0].trim();
        }
    }

    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private final ServerSocket serverSocket;
    private final javax.net.ssl.SSLSocketFactory tlsFactory;
    private volatile boolean running = true;

    /** Listens on 127.0.0.1 at the given port (0: any free port); tlsFactory null means no CONNECT. */
    protected StandInHttpServer(int port, javax.net.ssl.SSLSocketFactory tlsFactory) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.tlsFactory = tlsFactory;
        Thread acceptor = new Thread(this::acceptLoop, getClass().getSimpleName() + ":" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
    }

    protected abstract Response handle(Request request) throws Exception;

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket, null), getClass().getSimpleName() + "-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Request request = new Request();
            request.method = parts[0];
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("CONNECT".equals(request.method)) {
                if (tlsFactory == null) {
                    write(out, new Response(405, "text/plain", "no tunnels here"));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String host = parts[1].split(":")[0];
                javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) tlsFactory.createSocket(s, host, s.getPort(), false);
                tls.setUseClientMode(false);
                serve(tls, host);
                return;
            }
            String target = parts[1];
            if (target.startsWith("http://") || target.startsWith("https://")) {
                String rest = target.substring(target.indexOf("//") + 2);
                int slash = rest.indexOf('/');
                request.host = (slash < 0 ? rest : rest.substring(0, slash)).split(":")[0];
                target = slash < 0 ? "/" : rest.substring(slash);
            } else {
                request.host = tunnelHost != null ? tunnelHost : (request.header("host") != null ? request.header("host").split(":")[0] : null);
            }
            int q = target.indexOf('?');
            request.path = q < 0 ? target : target.substring(0, q);
            request.query = q < 0 ? "" : target.substring(q + 1);
            request.body = readBody(in, request);
            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(500, "text/plain", String.valueOf(e));
            }
            write(out, response);
        } catch (IOException e) {
            if (running) System.err.println(getClass().getSimpleName() + ": " + e);
        }
    }

    private static byte[] readBody(InputStream in, Request request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.header("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            // Reads just the one line after the last chunk, so a chunked body with trailer headers
            // is not parsed the way HTTP/1.1 allows.
            readLine(in);
        } else if (request.header("content-length") != null) {
            body.write(in.readNBytes(Integer.parseInt(request.header("content-length"))));
        }
        return body.toByteArray();
    }

    private static void write(OutputStream out, Response response) throws IOException {
        // Every status below 400 gets the reason phrase OK and every other status gets Error, not
        // the standard phrase for the code.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + (response.status < 400 ? "OK" : "Error") + "\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        return (c == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
    }

    /** Escapes text for XML content and attributes. */
    public static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}

import com.soltator.util.Loggers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The web server of an LPP's client gateway (on a free port, logged at start): the page
 * /?user=U&segment=S shows what the segment has for the user, and posting msg=... to it sends a
 * message to the segment.
 */
public class ${webServerClassName} {

    private static final Logger LOG = Loggers.getLogger(${webServerClassName}.class);

    private final ${clientGatewayClassName} lppClient;

    private HttpServer server;

    public ${webServerClassName}(${clientGatewayClassName} lppClient) {
        this.lppClient = lppClient;
    }

    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the start log below;
        // backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    // Body pairs are added after query pairs, so a name in both takes the body's
                    // value.
                    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
                }
                // A request without a user parameter acts as "guest", so the page and send never
                // get a null user.
                String user = params.containsKey("user") ? params.get("user") : "guest";
                String segment = params.get("segment");
                String msg = params.get("msg");
                List<String> lines = Collections.emptyList();
                try {
                    // Sending needs both a segment and a msg, and a GET with msg in its query
                    // sends too.
                    if (segment != null && msg != null) {
                        lppClient.send(user, segment, getObjectToSend(user, msg));
                    }
                    if (segment != null) lines = getLinesForSegmentContent(user, segment);
                } catch (Exception e) {
                    LOG.warning("Failed request for "+segment+": "+e);
                }
                byte[] page = new SimpleWebPage(segment == null ? "Segments" : segment, user, segment, lines).toHtml().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The length is the byte count of the UTF-8 page, which is more than the character
                // count once non-ASCII characters appear.
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        server.start();
        LOG.info("Started web server, on http://localhost:"+server.getAddress().getPort()+"/");
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * The lines shown for the segment.
     */
    protected List<String> getLinesForSegmentContent(String user, String segment) throws Exception {
        // TODO ask the segment for its content
        return Collections.emptyList();
    }

    /**
     * What a message posted by the user is sent to the segment as.
     */
    protected Serializable getObjectToSend(String user, String msg) {
        // TODO turn the message into the segment's request
        return msg;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            // i > 0 drops pairs with no '=' or with an empty name; a repeated name keeps its last
            // value.
            if (i > 0) result.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i+1), "UTF-8"));
        }
        return result;
    }
}

/*
 * Runs an embedded Jetty server that exposes each registered WebServerHandler under its own
 * request prefix. Handlers come in through the constructor or addHandler. start turns each one
 * into a session-enabled context with a fresh security handler and a RootServlet that forwards GET
 * and POST calls to it. start then picks an HTTP or HTTPS connector from the protocol and SSL
 * settings, probes for a free port, launches Jetty and records the base URL. Setters take effect
 * only if called before start, and stop, join, isActive and getServer depend on the Server that
 * start creates.
 */
package com.soltator.util.web.server;

import com.soltator.util.NetworkUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class WebApiServer implements WebServer {

    protected static final Logger LOG = Logger.getLogger(WebApiServer.class.getCanonicalName());

    private final SecurityHandlerFactory securityHandlerFactory;
    /**
     * This list is read by start and stop; addHandler refuses additions once started is set.
     */
    private final List<WebServerHandler> handlers = new ArrayList<WebServerHandler>();

    /**
     * A value of -1 means no port was chosen, and start replaces it with 8080 for http or 8443 for
     * https. After start, getPort reports the port the probe found free.
     */
    private int port = -1;
    private String protocol = "http";

    private String sslKeystore = null;
    private String sslKeystorePassword = null;
    private String sslKeyPassword = null;

    private String preferredAddress;
    private Server server;
    private SocketConnector connector;

    private URL serverUrl;
    /**
     * Declared volatile so that a thread calling addHandler sees the flag that start sets.
     */
    private volatile boolean started;

    public WebApiServer(SecurityHandlerFactory securityHandlerFactory, WebServerHandler... handler) {
        this.securityHandlerFactory = securityHandlerFactory;
        for (WebServerHandler h : handler) {
            handlers.add(h);
        }
    }

    public URL getBaseUrl() {
        return serverUrl;
    }

    public final void addHandler(WebServerHandler handler) {
        if (started)
            throw new IllegalStateException("Cannot add web-server-handler after web-server is started: " + handler);

        handlers.add(handler);
    }

    @Override
    public final void start() throws Exception {
        // The flag is set before any other work, so handlers are refused from this point even if
        // the rest of start throws.
        started = true;
        server = new Server();

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        for (WebServerHandler handler : handlers) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine("Adding handler " + handler + " for " + handler.getRequestPrefix());
            Context root = new Context(contexts, handler.getRequestPrefix(), Context.SESSIONS);
            // The factory is called once per context, so each context gets its own security
            // handler instance.
            root.setSecurityHandler(securityHandlerFactory.newSecurityHandler());
            root.addServlet(new ServletHolder(new RootServlet(handler)), "/*");
        }

        // The protocol match is exact and case-sensitive; any value other than "http" or "https"
        // leaves connector null, which triggers the exception below.
        if (protocol.equals("http")) {
            connector = new SocketConnector();
            if (port == -1)
                port = 8080;
        }

        if (protocol.equals("https")) {
            SslSocketConnector sslConnector = new SslSocketConnector();
            sslConnector.setKeystore(sslKeystore);
            sslConnector.setPassword(sslKeystorePassword);
            sslConnector.setKeyPassword(sslKeyPassword);
            sslConnector.setWantClientAuth(false);
            connector = sslConnector;
            if (port == -1)
                port = 8443;
        }

        if (connector == null)
            throw new IllegalStateException("Invalid protocol: " + protocol);

        server.addConnector(connector);

        // Probe for a free port, starting at the requested one and moving upwards
        boolean successful = false;
        boolean firstError = true;
        while (!successful) {
            try {
                // Opening and immediately closing a plain ServerSocket tests whether the port is
                // free, then releases it for Jetty. For example, with 8080 and 8081 busy, the
                // first BindException logs at INFO, the second at FINER, and the loop ends with
                // port 8082. Only BindException moves to the next port; other IOExceptions from
                // ServerSocket propagate out of start.
                new ServerSocket(port).close();
                successful = true;
            } catch (BindException e) {
                if (firstError) {
                    firstError = false;
                    LOG.info("Web server's requested port " + port
                            + " is not available. Will now try higher ports.");
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer("Port: " + port + " in use, web server trying " + (port + 1));
                    }
                }
                port++;
            }
        }

        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Starting web server using port " + port);
        connector.setPort(port);

        server.start();

        // Turns a connector that did not open during server.start into an exception naming the
        // protocol and port.
        if (connector.isFailed()) {
            throw new IllegalStateException(String.format(
                    "Web server failed to start using protocol %s and port %d", protocol, port));
        }

        // Chooses the host for the base URL in order of precedence: the explicit preferred
        // address, then the connector's configured host, then NetworkUtil's preferred local IPv4
        // address.
        String host;
        if (preferredAddress != null) {
            host = preferredAddress;
        } else if (connector.getHost() != null) {
            host = connector.getHost();
        } else {
            host = NetworkUtil.findPreferredLocalIp4().getHostAddress();
        }
        serverUrl = new URL(protocol + "://" + host + ":" + connector.getLocalPort());
        LOG.info("Started web server, on " + serverUrl);
    }

    @Override
    public final void stop() throws Exception {
        // Reads connector and server, so stop works only after start has created them.
        LOG.info("stopping web server on " + connector.getHost() + ":" + connector.getLocalPort());
        // Handlers are stopped first, while Jetty is still running, and the server is stopped
        // afterwards.
        for (WebServerHandler h : handlers) {
            h.stop();
        }
        server.stop();
    }

    @Override
    public final void join() throws InterruptedException {
        server.join();
    }

    public final void setPort(int port) {
        this.port = port;
    }

    @Override
    public final int getPort() {
        return port;
    }

    public final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public final String getProtocol() {
        return protocol;
    }

    public final void setSslKeystore(String keystore) {
        this.sslKeystore = keystore;
    }

    public final String getSslKeystore() {
        return sslKeystore;
    }

    public final void setSslKeystorePassword(String keystorePassword) {
        this.sslKeystorePassword = keystorePassword;
    }

    public final String getSslKeystorePassword() {
        return sslKeystorePassword;
    }

    public final void setSslKeyPassword(String keyPassword) {
        this.sslKeyPassword = keyPassword;
    }

    public final String getSslKeyPassword() {
        return sslKeyPassword;
    }

    public final Server getServer() {
        return server;
    }

    public final boolean isActive() {
        return server.isRunning();
    }

    public final void setPreferredAddress(String preferredAddress) {
        this.preferredAddress = preferredAddress;
    }

    private static class RootServlet extends HttpServlet {
        /**
         * The handler supplies both the prefix and the request processing for one context.
         */
        private WebServerHandler handler;

        private static final long serialVersionUID = -7815230234692162892L;

        public RootServlet(WebServerHandler handler) {
            this.handler = handler;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                IOException {
            // Rebuilds the full path by putting the context prefix in front of the path info, so
            // prefix "/api" and path info "/items" give "/api/items".
            String target = handler.getRequestPrefix() + request.getPathInfo();
            handler.doGetRequest(target, request, response);
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                IOException {
            // Builds the target the same way as doGet, but routes it to doPostRequest.
            String target = handler.getRequestPrefix() + request.getPathInfo();
            handler.doPostRequest(target, request, response);
        }
    }
}

package com.soltator.util.web.server;

import org.mortbay.jetty.security.SecurityHandler;

/**
 * Makes the security handler (login and access rules) of each context of a web server.
 */
public interface SecurityHandlerFactory {

    /**
     * A new handler for each call, so contexts never share one.
     */
    public SecurityHandler newSecurityHandler();
}

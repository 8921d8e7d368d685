package com.soltator.util.web;

import org.mortbay.jetty.security.Constraint;

/**
 * How web clients log in to a web server.
 */
public enum AuthenticationMethod {
    /**
     * name() must match the scheme the server sends, since WebApiClient compares them ignoring
     * case.
     */
    BASIC(Constraint.__BASIC_AUTH),
    DIGEST(Constraint.__DIGEST_AUTH);

    private final String serverMethod;

    private AuthenticationMethod(String serverMethod) {
        this.serverMethod = serverMethod;
    }

    /**
     * The name of the method for the web server's security handler.
     */
    public String getServerMethod() {
        return serverMethod;
    }
}

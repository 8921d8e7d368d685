package com.soltator.util.web.server;

/**
 * A user allowed to log in to a web server.
 */
public interface ServerCredentials {

    public String getName();

    /**
     * Put into the realm as given each time a handler is made.
     */
    public String getPassword();
}

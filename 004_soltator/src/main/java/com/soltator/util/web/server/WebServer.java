package com.soltator.util.web.server;

public interface WebServer {

    /**
     * Both start and stop may fail with any checked exception.
     */
    public void start() throws Exception;

    public void stop() throws Exception;

    /**
     * Blocks until the server has stopped.
     */
    public void join() throws InterruptedException;

    public int getPort();

    public String getProtocol();
}

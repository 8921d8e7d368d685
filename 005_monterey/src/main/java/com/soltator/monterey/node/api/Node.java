package com.soltator.monterey.node.api;

/**
 * A node of the network: an address, its properties, its communications, and somewhere to report
 * errors.
 */
public interface Node {

    NodeId getAddress();

    PropertiesContext getProperties();

    NodeCommunications getCommunications();

    boolean isRunning();

    /**
     * Reports an error with text only; the Throwable overloads add a cause.
     */
    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}

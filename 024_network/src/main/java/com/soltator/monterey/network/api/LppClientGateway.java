package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * The application's client side, hosted by an LPP: sends requests through its
 * {@link ClientGatewayContext} and receives the replies and broadcasts of segments.
 */
public interface LppClientGateway {

    /**
     * Implemented by client gateways that also take management messages (e.g. bot behaviours,
     * demo clocks) sent to the LPPs.
     */
    public interface ManagementExtension {
        /**
         * Only gateways implementing this interface take management messages.
         */
        public void onManagementMessage(Object data);
    }

    /**
     * @param stateToResume the state returned by {@link #shutdown()} of the gateway this one
     *   takes over from (or null for a new gateway)
     */
    public void initialize(ClientGatewayContext context, Object stateToResume);

    /** stops the gateway, returning the state to hand to its successor */
    public Serializable shutdown();

    /** a reply to a request sent with the given userRef */
    public void onPrivateMessage(String userRef, String segment, Object data);

    /** a message broadcast by the segment */
    public void onPublicMessage(String segment, Object data);
}

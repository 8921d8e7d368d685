package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;

/**
 * Receives the messages arriving over a {@link ClientsideSocket}.
 */
public interface MessageHandler {

    /**
     * Called on the socket's reader thread, one message at a time in arrival order.
     */
    public void onMessage(Message message);

    /** the connection closed (or failed); no more messages will arrive */
    public void onDown();
}

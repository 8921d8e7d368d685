package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;

/**
 * The sending side of a comms endpoint.
 */
public interface MessageWriter {

    /**
     * @throws com.soltator.monterey.comms.api.CommsException if the message cannot be sent
     */
    void sendMessage(Message message, Address destination);

    /**
     * Releases what this writer holds; sendMessage is not to be called afterwards.
     */
    void dispose();
}

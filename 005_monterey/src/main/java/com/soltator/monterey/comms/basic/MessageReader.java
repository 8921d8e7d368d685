package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;

/**
 * The receiving side of a comms endpoint.
 */
public interface MessageReader {

    /** The address at which this reader receives. */
    Address getAddress();

    /** Blocks until the next inbound message is available. */
    Message nextMessage();

    /**
     * Releases what this reader holds; nextMessage is not to be called afterwards.
     */
    void dispose();
}

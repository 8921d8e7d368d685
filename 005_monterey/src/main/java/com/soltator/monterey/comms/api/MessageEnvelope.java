package com.soltator.monterey.comms.api;

import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;

/**
 * The headers of a message, in order; a name may occur more than once.
 */
public class MessageEnvelope extends StringKeyValuePairArrayList {

    private static final long serialVersionUID = -3217645308825946179L;

    /**
     * Entries that the receiving comms stamps on a message as it is read (such as when and from
     * where it arrived); they are added at the end of the envelope.
     */
    public interface Backstamp extends StringKeyValuePairList {
    }

    /**
     * Starts with no headers; since names may repeat, a later header never replaces an earlier
     * one.
     */
    public MessageEnvelope() {
    }
}

/*
 * Holds one MessageEnvelope, fixed at construction, and prints it after the simple class name from
 * ThreadStack.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.proc.ThreadStack;

public class EnvelopeSenderReference {

    private final MessageEnvelope envelope;

    public EnvelopeSenderReference(MessageEnvelope envelope) {
        this.envelope = envelope;
    }

    public MessageEnvelope getEnvelope() {
        return envelope;
    }

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass()) + "[" + envelope + "]";
    }
}

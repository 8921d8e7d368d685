package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.node.api.MessageProcessor;

/**
 * A control-message processor that accepts the messages of one message type (the
 * {@link BasicControlMessageFactory#MESSAGE_TYPE_HEADER} header).
 */
public abstract class ControlMessageProcessorForType implements MessageProcessor.ControlMessageProcessor {

    private final String type;

    public ControlMessageProcessorForType(String type) {
        this.type = type;
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        // Acceptance depends only on the type header, so a subclass receives every message of that
        // type.
        return BasicControlMessageFactory.INSTANCE.isType(type, msg);
    }

    @Override
    public String toString() {
        // Gives e.g. "MyProcessor[ping]".
        return getClass().getSimpleName()+"["+type+"]";
    }
}

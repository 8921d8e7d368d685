/*
 * Backstamp for socket messages, stored as string key/value pairs holding the send time in epoch
 * milliseconds and the source and receiver addresses. The address constructor writes all three
 * entries. The getters read the first value of each key and turn it back into a Date or a
 * SocketAddress.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.util.Date;

public class SocketBackstamp extends StringKeyValuePairArrayList implements MessageEnvelope.Backstamp {

    private static final long serialVersionUID = -2836383954462152756L;

    public static final String TIMESTAMP_EPOCH = "TimestampEpoch";
    public static final String SOURCE_ADDRESS = "SourceAddress";
    public static final String RECEIVER_ADDRESS = "ReceiverAddress";

    /**
     * Used by the address getters to rebuild a SocketAddress from its stored string.
     */
    private final PropertiesContext properties;

    public SocketBackstamp(@NonNull MessageEnvelope.Backstamp untypedStamp) {
        this(untypedStamp, new PropertiesContext());
    }

    public SocketBackstamp(@NonNull MessageEnvelope.Backstamp untypedStamp, @NonNull PropertiesContext properties) {
        // Copies the pairs of an untyped backstamp so they can be read through the typed getters.
        super(untypedStamp);
        this.properties = properties;
    }

    public SocketBackstamp(@NonNull SocketAddress source, @NonNull SocketAddress receiver) {
        add(TIMESTAMP_EPOCH, ""+System.currentTimeMillis());
        // Addresses are turned into strings through JarUrlUtils so that properties.instantiate can
        // rebuild them in the getters.
        add(SOURCE_ADDRESS, JarUrlUtils.toStringUsingDefaultClassloadingContext(source));
        add(RECEIVER_ADDRESS, JarUrlUtils.toStringUsingDefaultClassloadingContext(receiver));
        properties = new PropertiesContext();
    }

    public Date getTimestamp() {
        return new Date(Long.parseLong(getFirst(TIMESTAMP_EPOCH)));
    }
    
    public SocketAddress getSourceAddress() {
        try {
            // The checked ReflectionNotFoundException from instantiate is rethrown unchecked, as
            // in getReceiverAddress.
            return properties.instantiate(getFirst(SOURCE_ADDRESS));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    public SocketAddress getReceiverAddress() {
        try {
            return properties.instantiate(getFirst(RECEIVER_ADDRESS));
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}

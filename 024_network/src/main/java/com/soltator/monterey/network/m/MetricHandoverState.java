package com.soltator.monterey.network.m;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application metrics (properties set through the segment's metric support) that go with a
 * segment when it moves to another mediator.
 */
public class MetricHandoverState implements Serializable {

    private static final long serialVersionUID = -2236472415937734826L;

    /**
     * Shared state for a segment that starts with no metrics handed over.
     */
    public static final MetricHandoverState EMPTY = new MetricHandoverState(Collections.<String, String>emptyMap());

    private final Map<String, String> properties;

    public MetricHandoverState(Map<String, String> properties) {
        // Copied, so later changes to the caller's map are not seen; kept in the given order and
        // read-only.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+properties+"]";
    }
}

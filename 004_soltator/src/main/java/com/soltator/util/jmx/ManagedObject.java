package com.soltator.util.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * An MBean to be registered with a {@link com.soltator.util.jmx.server.JmxServer}, exposing the
 * management interface T; the server's domain is given when its name is needed.
 */
public interface ManagedObject<T> {

    /**
     * The name depends on the domain, so one object can be named under different servers.
     */
    public ObjectName getObjectName(String domain) throws MalformedObjectNameException;
}

package com.soltator.util.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Exposes an implementation through its management interface as a standard MBean, named
 * "domain:type=name".
 */
public class DefaultManagedObject<T> extends StandardMBean implements ManagedObject<T> {

    private final String name;

    public DefaultManagedObject(T implementation, Class<T> managementInterface, String name) {
        // false means a standard MBean, not an MXBean, so the interface's types are exposed as
        // they are.
        super(implementation, managementInterface, false);
        this.name = name;
    }

    @Override
    public ObjectName getObjectName(String domain) throws MalformedObjectNameException {
        // e.g. domain "app" and name "Pool" give "app:type=Pool"; a name containing ':', ',' or
        // '=' makes this throw MalformedObjectNameException.
        return new ObjectName(domain+":type="+name);
    }

    @Override
    public String toString() {
        return "DefaultManagedObject["+name+"]";
    }
}

package com.soltator.util.jmx.server;

import com.soltator.util.jmx.ManagedObject;

import javax.management.JMException;

/**
 * An implementation must be started before registerObject and unregisterObject are used;
 * BasicJmxServer throws IllegalStateException if it is not.
 */
public interface JmxServer {

    /**
     * Default port to use for JMX.
     */
    public static final int DEFAULT_MANAGEMENT_PORT = 45099;

    /**
     * Default address to use for JMX.
     */
    public static final String LOCALHOST = "127.0.0.1";

    /**
     * @return the port that this server will use
     */
    public int getPort();

    /**
     * @return the address this server will use
     */
    public String getAddress();

    /**
     * @return the Domain to be associated with all Monterey MBeans
     */
    public String getDomain();

    /**
     * @return a String representation of the URI for the Servers JMX MBean Server.
     */
    public String getJmxUrl();

    /**
     * Convenience method to check whether the server is started or not.
     *
     * @return true if the server is currently started, otherwise false.
     */
    public boolean isStarted();

    /**
     * Explicitly starts the Jmx Server.
     */
    public void start() throws Exception;

    /**
     * Explicitly stops the Jmx Server.
     */
    public void stop() throws Exception;

    /**
     * The ObjectName is built by the managed object from the server's domain, so objects with the
     * same name in one domain collide.
     */
    public <T> void registerObject(ManagedObject<T> managedObject) throws JMException;

    public <T> void unregisterObject(ManagedObject<T> managedObject) throws JMException;

    /**
     * @return count of the number of registered MBeans on the server, does not include
     *         admin mBeans
     */
    public int getManagedObjectCount();

}

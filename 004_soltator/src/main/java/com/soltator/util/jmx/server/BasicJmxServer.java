/*
 * Runs a JMX agent that remote clients reach over RMI. start creates an RMI registry on the
 * configured port, a new MBean server whose default domain is PARENT_DOMAIN plus the given
 * subdomain, and a connector server that publishes itself in that registry and checks logins
 * through a password authenticator. After start, managed objects are registered in and
 * unregistered from that MBean server under names built from the domain. stop reverses start: it
 * stops the connector, unexports the registry and unregisters the MBeans left in the domain. The
 * started flag guards both transitions and each operation that needs the MBean server.
 */
package com.soltator.util.jmx.server;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.jmx.JMXPasswordAuthenticator;
import com.soltator.util.jmx.ManagedObject;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * An example implementation of a JMX Server for Monterey Containers using a single RMI
 * Registry registered with the standard JMX Remoting terms of service URL.
 * 
 * @see com.soltator.util.jmx.client.JmxClient
 * 
 */
public class BasicJmxServer implements JmxServer {

    private static final Logger LOG = Loggers.getLogger(BasicJmxServer.class);

    private static final String JMX_URI_FMT = "service:jmx:rmi://%s:%d/jndi/rmi://%s:%d/jmxrmi";

    private static final String LOCALHOST = "127.0.0.1";

    public static final String PARENT_DOMAIN = "com.soltator.monterey";

    public static final String NOT_STARTED = "The JMX server has not been started.";

    private MBeanServer mbeanServer;

    private JMXConnectorServer connectorServer;
 
    private Registry registry;
    
    private String domain;

    private int port;

    private String address;

    private JMXServiceURL url;



    private String username;

    private String password;

    /**
     * Set as the first step of start and cleared on its failure path; stop does its work only when
     * it can switch this flag from true to false.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    
    /**
     * Create a server with a single RMI Registry registered for the JMX remoting service
     * terms of service URL, using the default settings.
     * 
     * @param subDomain for the JMX domain the server will present.
     */
    public BasicJmxServer(String subDomain) {
        // Defaults to the loopback address and DEFAULT_MANAGEMENT_PORT.
        this(subDomain, JmxServer.DEFAULT_MANAGEMENT_PORT, LOCALHOST);  
    }
    
    public BasicJmxServer(String subDomain, int port, String address) {
        // A subdomain of node gives com.soltator.monterey.node, which becomes the MBean server's
        // default domain and the prefix of the query that stop uses.
        this.domain = PARENT_DOMAIN + "." + subDomain;
        this.port = port;
        if (Strings.isNullOrEmpty(address)) {
            try {
                this.address = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException uhe) {
                this.address = LOCALHOST;
            }
        } else {
            this.address = address;
        }
        try {
            // Built once from the resolved address, so getJmxUrl can report it before start.
            this.url = new JMXServiceURL(String.format(JMX_URI_FMT, this.address, port, this.address, port));
        } catch (MalformedURLException mue) {
            ExceptionUtils.throwRuntime(String.format("Invalid JMX Server URL for host '%s' and port '%d'", this.address, port), mue);
        }
    }
    
    /**
     * Set credentials for authenticated connections. Must be called before the start method and
     * is not required if the server does not require authentication.
     * @param username
     * @param password
     */
    public void setCredentials(String username, String password) {
        // Rejected once started, because start reads the credentials only when it builds the
        // authenticator.
        if (this.isStarted())
            throw new IllegalStateException("Cannot change JMX credentials after the server has been started.");
        this.username = username;
        this.password = password;
    }

    public int getPort() {
        return port;
    }
    
    public String getAddress() {
        return address;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public boolean isStarted() {
        return started.get();
    }
    
    public String getJmxUrl() {
        if (url != null) {
            return url.toString();
        } else {
            return null;
        }
    }

    public void start() {
        // Claims the flag atomically so only one start proceeds.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException(String.format("JMX Server already listening on %s", getJmxUrl()));
        }
        try {
            Map<String, Object> env = new HashMap<String, Object>();
            JMXAuthenticator authenticator = new JMXPasswordAuthenticator(username, password);
            env.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
            
            // Sets a JVM-wide property that makes RMI generate random object identifiers; it
            // affects every later RMI export in the process.
            System.setProperty("java.rmi.server.randomIDs", "true");
            
            // The registry must exist before the connector server starts, because starting it
            // binds its stub into the registry named in the URL's jndi part.
            registry = LocateRegistry.createRegistry(port);
            
            // The new MBean server also holds the MBeanServerDelegate MBean, which
            // getManagedObjectCount discounts.
            this.mbeanServer = MBeanServerFactory.createMBeanServer(domain);
            this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
            connectorServer.start();
        } catch (Exception e) {
            // Unexports the registry so its port is free again, then clears the flag so start can
            // be retried.
            if (registry != null) {
                try {
                    UnicastRemoteObject.unexportObject(registry, true);
                } catch (NoSuchObjectException nsoe) {
                    LOG.warning("Exception while closing the RMI Registry: " + nsoe.getMessage());
                }
                registry = null;
            }
            started.set(false);
            ExceptionUtils.throwRuntime(String.format("Failed to start JMX server for %s", getJmxUrl()), e);
        }
        LOG.info(String.format("Started JMX Server for domain %s on URL %s", domain, getJmxUrl()));
    }

    public <T> void registerObject(ManagedObject<T> managedObject) throws JMException {
        checkStarted();
        mbeanServer.registerMBean(managedObject, managedObject.getObjectName(domain));
    }

    public <T> void unregisterObject(ManagedObject<T> managedObject) throws JMException {
        checkStarted();
        mbeanServer.unregisterMBean(managedObject.getObjectName(domain));
    }

    /*
     * This implementation returns the current MBean count less one to discount
     * the server's own administrative MBean.
     */
    public int getManagedObjectCount() {
        checkStarted();
        // For example, with three registered objects getMBeanCount returns 4 and this method
        // returns 3.
        return ((int) mbeanServer.getMBeanCount() - 1);
    }

    public void stop() {
        if (started.compareAndSet(true, false)) {
            // Remote connections stop first; an IOException here is logged and shutdown continues.
            if (connectorServer != null) {
                try {
                    connectorServer.stop();
                } catch (IOException e) {
                    LOG.warning("Exception while closing the JMX ConnectorServer: " + e.getMessage());
                }
            }
            if (registry != null) {
                // May need to try this more than once
                boolean success = false;
                int attempts = 1;
                final int MAX_ATTEMPTS = 5;
                // unexportObject with force true is tried up to five times with no pause between
                // tries. The condition compares attempts before incrementing it, so attempts 1
                // through 5 run and the loop ends after the fifth failure. A NoSuchObjectException
                // leaves success false and counts as a failed try.
                do {
                    try {
                        success = UnicastRemoteObject.unexportObject(registry, true);
                        if (!success) {
                            LOG.info("Failed to unexport RMI Registry; attempt " + attempts + " of " + MAX_ATTEMPTS);
                        }
                    } catch (NoSuchObjectException e) {
                        LOG.warning("Exception while closing the RMI Registry: " + e.getMessage());
                    }
                } while (!success && attempts++ < MAX_ATTEMPTS);
                if (!success) {
                    LOG.warning("Failed to unexport RMI Registry after " + MAX_ATTEMPTS + " attempts");
                }
            }
            // Removes whatever MBeans still match domain:*; each failure is logged so the
            // remaining names are still tried.
            ObjectName mbeanNameQuery = null;
            try {
                mbeanNameQuery = new ObjectName(domain + ":*");
            } catch (Exception e) {
                LOG.warning("Unable to generate MBean ObjectName query for close operation: " + e.getMessage());
            }
            Set<ObjectName> remaining = mbeanServer.queryNames(mbeanNameQuery, null);
            for (ObjectName name : remaining) {
                try {
                    mbeanServer.unregisterMBean(name);
                } catch (JMException e) {
                    LOG.warning("Exception unregistering MBean '" + name +  "': " + e.getMessage());
                }
            }
            LOG.info(String.format("Stopped JMX Server for domain %s on URL %s", domain, getJmxUrl()));
        }
    }

    private void checkStarted() {
        if (!this.isStarted()) {
            throw new IllegalStateException(NOT_STARTED);
        }
    }
    
    @Override
    public String toString() {
        // The count is read only when started, since getManagedObjectCount throws otherwise.
        return String.format("JMX Server [domain=%s; port=%d; address=%s; started=%s; managedObjects=%d]",
                domain, port, address, Boolean.toString(isStarted()), isStarted() ? getManagedObjectCount() : 0);
    }
    
}

/*
 * Connects to a remote JMX agent over RMI and hands out typed proxies for the MBeans it finds
 * there. open must run first. It looks up the connector through the RMI registry at host:port,
 * passes the user and password as credentials, and waits at most the configured timeout on a
 * one-off worker thread. The connector and its MBeanServerConnection are stored in fields that
 * queryObjects and getManagedObject read, and both of these refuse to run unless the connected
 * flag is set. close releases the connector and clears that flag.
 */
package com.soltator.util.jmx.client;

import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.jmx.server.JmxServer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A convenience client to connect to a JMX server.
 * 
 */
public class JmxClient {

    private static final Logger LOG = Loggers.getLogger(JmxClient.class);

    private static final String JMX_URI_FMT = "service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi";

    /**
     * Timeout in milliseconds
     */
    private static final long DEFAULT_TIMEOUT_MS = 1 * 1000;

    private String user;
    
    private String password;

    private int port = JmxServer.DEFAULT_MANAGEMENT_PORT;

    private String host;

    /**
     * Set to true at the start of open, before the connection exists, so a concurrent second open
     * fails. Every failure path in open sets it back to false so open can be retried.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    private long timeout = DEFAULT_TIMEOUT_MS;

    private MBeanServerConnection server;
    
    private JMXConnector connector;

    /**
     * Create a client for a host using the specified credentials; the
     * connection is made by {@link #open()}.
     * 
     * @param host
     *            running a JMX server
     * @param user
     *            name to use for authentication
     * @param password
     *            to use for authentication
     */
    public JmxClient(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }
    
    /**
     * Affects only later calls to open, and is read as milliseconds.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    private JMXServiceURL getJmxServiceUrl() {
        String url = String.format(JMX_URI_FMT, host, port);
        try {
            return new JMXServiceURL(url);
        } catch (MalformedURLException mue) {
            ExceptionUtils.throwRuntime(String.format("Malformed JMX URL for host %s and port %d", host, port), mue);
            return null;
        }
    }
    
    /**
     * @return true if the client has successfully connected to the JMX Server
     */
    public boolean isConnected() {
        return connected.get();
    }

    public void open() {
        // Claims the flag atomically, so only one open proceeds and an already-open client is
        // rejected.
        if (!connected.compareAndSet(false, true)) {
            throw new IllegalStateException(String.format("JMX client already connected to \"%s\"", getJmxServiceUrl()));
        }
        final JMXServiceURL url = getJmxServiceUrl();
        final Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        // Whichever side sets this first owns the connector: the caller if it is still waiting,
        // otherwise the connect task, which then closes what it produced.
        final AtomicBoolean claimed = new AtomicBoolean(false);

        Callable<JMXConnector> connect = new Callable<JMXConnector>() {
            public JMXConnector call() throws Exception {
                JMXConnector conn = JMXConnectorFactory.connect(url, env);
                // If the caller already gave up on a timeout and claimed the flag, no one will
                // receive this connector, so the task closes it itself.
                if (!claimed.compareAndSet(false, true)) {
                    conn.close();
                }
                return conn;
            }
        };
        // A fresh executor is created for each open; shutdown right after submit lets its thread
        // end once the task finishes, without stopping the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<JMXConnector> future = executor.submit(connect);
        executor.shutdown();
        try {
            // Waits at most timeout milliseconds; with the default of 1000, a server that takes
            // two seconds to answer ends in the timeout branch.
            connector = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ee) {
            connected.set(false);
            ExceptionUtils.throwRuntime(String.format("JMX connection to %s:%d failed", host, port), ee.getCause());
        } catch (TimeoutException te) {
            connected.set(false);
            // Losing this claim means the task finished connecting just after the wait expired, so
            // the caller waits for that connector and closes it.
            if (!claimed.compareAndSet(false, true)) {
                try {
                    future.get().close();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, String.format("Failed to close late JMX connection to %s:%d", host, port), e);
                }
            }
            future.cancel(true);
            ExceptionUtils.throwRuntime(String.format("JMX connection to %s:%d timed out", host, port), te);
        } catch (InterruptedException ie) {
            connected.set(false);
            // Restores the interrupt status; open then returns with no connector and the client
            // not connected.
            Thread.currentThread().interrupt();
            return;
        }

        try {
            // Queries and proxies all go through this connection.
            server = connector.getMBeanServerConnection();
        } catch (IOException ioe) {
            connected.set(false);
            ExceptionUtils.throwRuntime(String.format("Cannot load remote MBean server from JMX connection to %s:%d timed out", host, port), ioe);
        }
        
    }

    public void close() {
        // The compare-and-set makes close act once per open, and the null check covers the flag
        // being set while open has not yet stored a connector.
        if (connected.compareAndSet(true, false) && connector != null) {
            try {
                connector.close();
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, String.format("Failed to close JMX connection to %s:%d", host, port), ioe);
            }
        }
    }

    public <T> T getManagedObject(Class<T> managedClass, String query) {
        Set<ObjectName> objectNames = queryObjects(query);
        // Uses the first name the set's iterator yields, so the query should match at least one
        // MBean.
        ObjectName objectName = objectNames.iterator().next();
        return getManagedObject(managedClass, objectName);
    }

    public <T> T getManagedObject(Class<T> managedClass, ObjectName objectName) {
        this.checkConnected();
        // Builds a standard MBean proxy (isMXBean false); each call on it becomes a remote
        // getAttribute, setAttribute or invoke.
        return MBeanServerInvocationHandler.newProxyInstance(server, objectName, managedClass, false);
    }

    public <T> List<T> getManagedObjectList(Class<T> managedClass, Set<ObjectName> objectNames) {
        List<T> objects = new ArrayList<T>();
        for (ObjectName name : objectNames)
            objects.add(getManagedObject(managedClass, name));
        return objects;
    }

    public Set<ObjectName> queryObjects(String query) {
        this.checkConnected();
        Preconditions.checkNotNull(query, "Query string must not be null");
        try {
            // The string is parsed as an ObjectName pattern such as domain:*; a malformed pattern
            // or a failed remote call is logged and yields null.
            return server.queryNames(new ObjectName(query), null);
        } catch (Exception e) {
            LOG.log(Level.WARNING, String.format("Error querying JMX connection %s:%d", host, port), e);
            return null;
        }
    }

    private void checkConnected() {
        if (!this.isConnected())
            throw new IllegalStateException("JMX Client is not connected");
    }
}

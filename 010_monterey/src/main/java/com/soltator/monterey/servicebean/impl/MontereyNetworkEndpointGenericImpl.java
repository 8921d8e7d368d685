/*
 * Starts a local network node that forwards LPP messages through the given client gateway factory,
 * and registers or unregisters it with a management service over HTTP. Settings come from the
 * constructors and setters and are read only when start or shutdown runs, so they must be set
 * beforehand. start may be called once: it builds the node from properties, adds a listener that
 * reports the node stopping, attaches an ExternalLppNodeProcessor, registers the node and waits up
 * to the connection timeout. If any step fails, start shuts down the node and clears it. shutdown
 * unregisters and then always stops the node; kill stops it without unregistering.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.lpp.ExternalLppNodeProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.LifecycleListener;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointShutdownListener;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

@StagingApi
public class MontereyNetworkEndpointGenericImpl {
    
    /**
     * Defaults used unless a constructor or setter replaces them.
     */
    private static final String DEFAULT_MGMT_HOST = "127.0.0.1";
    private static final String DEFAULT_MGMT_URL = "http://"+DEFAULT_MGMT_HOST+":8080";
    private static final String DEFAULT_USERNAME = "guest";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_LOCATION = "GB";
    
    private final LppClientGatewayFactory clientGatewayFactory;

    // settings for how to connect
    private ClassLoadingContext context = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl = DEFAULT_MGMT_URL;
    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    private String location = DEFAULT_LOCATION;
    /**
     * In milliseconds; bounds the wait for registration in start and for unregistration in
     * shutdown.
     */
    private int connectionTimeout = 20000;
    /**
     * A no-op default; setShutdownListener can still pass null, which the node listener in start
     * checks for.
     */
    private MontereyNetworkEndpointShutdownListener shutdownListener = new MontereyNetworkEndpointShutdownListener() {
        @Override
        public void onShutdown() {
            // ignore
        }
    };
    
    /**
     * getAndSet makes start succeed at most once even across threads; nothing resets it, so a
     * stopped instance cannot be started again.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean();

    // the node
    private volatile BasicNode node;
    
    /**
     * Passed to the node as properties even when null.
     */
    private String preferredHostname;
    private String preferredSocketAddress;
    private String preferredCommsFactory;

    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory) {
        this.clientGatewayFactory = clientGatewayFactory;
    }

    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory, URL managementNodeUrl, String username, String password, String location) {
        this(clientGatewayFactory);
        
        // Only the URL's string form is kept.
        this.managementNodeUrl = managementNodeUrl.toString();
        this.username = username;
        this.password = password;
        this.location = location;
    }
    
    public void setManagementNodeUrl(URL managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl.toString();
    }
    
    public void setManagementNodeUrl(String managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    public void setClassLoadingContext(ClassLoadingContext context) {
        this.context = context;
    }

    public void setConnectionTimeoutInMillis(int timeout) {
        this.connectionTimeout = timeout;
    }
    
    public void setShutdownListener(MontereyNetworkEndpointShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener; 
    }
    
    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }
    
    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }
    
    public void setPreferredCommsFactory(String val) {
        this.preferredCommsFactory = val;
    }
    
    public void start() throws TimeoutException {
        // start may only be called once
        boolean wasStarted = isStarted.getAndSet(true);
        if (wasStarted) throw new IllegalStateException("start has already been called.");

        boolean completed = false;
        try {
            try {
                String creationUid = StringUtils.makeRandomId(8);
                
                // configure and start the node
                PropertiesContext propsToCreateNode = new PropertiesContext();
                addPropertyString(propsToCreateNode, "cdm.node.location", location);
                addPropertyString(propsToCreateNode, "cdm.node.creation.uid", creationUid);
                addPropertyString(propsToCreateNode, "comms.preferredHostname", preferredHostname);
                addPropertyString(propsToCreateNode, "networkNode.preferredSocketAddress", preferredSocketAddress);
                if (preferredCommsFactory != null) {
                    // Format is "bundle:class" or just "class". Example: "b:c" gives bundle b and
                    // class c; "c" gives bundle null and class c; any part after a second colon is
                    // ignored.
                    String[] commsBundleAndClass = preferredCommsFactory.split(":");
                    String commsBundle;
                    String commsClass;
                    if (commsBundleAndClass.length > 1) {
                        commsBundle = commsBundleAndClass[0];
                        commsClass = commsBundleAndClass[1];
                    } else {
                        commsBundle = null;
                        commsClass = commsBundleAndClass[0];
                    }
                    addPropertyString(propsToCreateNode, "commsBundle", commsBundle);
                    addPropertyString(propsToCreateNode, "commsClass", commsClass);
                }
          
                NetworkNodeStarter starter = new NetworkNodeStarter(context);
                starter.start(propsToCreateNode);
                node = starter.getNode();
                NodeId myNodeId = node.getAddress();
                // Fires the shutdown listener whenever the node stops, including when this class
                // shuts it down or kills it.
                node.addLifecycleListener(new LifecycleListener() {
                    public void onStarted() {
                    }
                    public void onStopped() {
                        if (shutdownListener != null) shutdownListener.onShutdown();
                    }
                });

                // configure myself to forward lpp messages out to the monterey network
                ExternalLppNodeProcessor lppProcessor = new ExternalLppNodeProcessor(clientGatewayFactory);
                starter.getNode().addProcessor(lppProcessor);

                // register the node in the management network
                PlumberWebProxy plumber = newPlumberWebProxy();
                // The same creationUid was set as a node property above, tying this registration
                // to the node.
                DmnFuture<Object> future = plumber.registerExternalLpp(myNodeId, location, creationUid);
                // Throws TimeoutException after connectionTimeout milliseconds, which is rethrown
                // unchanged below; other failures reach the Throwable catch.
                future.get(connectionTimeout, TimeUnit.MILLISECONDS);
                completed = true;
            } catch (RuntimeWrappedException e) {
                // Whatever unwrapThrowable returns is thrown here and meets the outer catches, so
                // a wrapped HttpServerException is still checked for status 503.
                throw ExceptionUtils.unwrapThrowable(e);
            }
        } catch (HttpServerException e) {
            // HTTP 503 becomes InvalidNetworkStateException; other HTTP errors are rethrown as
            // they are.
            if (e.getStatusCode() == 503) {
                throw new InvalidNetworkStateException("Monterey service unavailable: "+e.getMessage(), e);
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw e;
        } catch (Throwable t) {
            throw ExceptionUtils.throwRuntime(t);
        } finally {
            // completed is set only after registration succeeds; on any failure the started node
            // is shut down and dropped, while isStarted stays true.
            if (!completed) {
                if (node != null && node.isStarted()) {
                    node.shutdown(); // failed to execute; clear up
                }
                node = null;
            }
        }
    }
    
    public void shutdown() {
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        // After a failed start node is null, so shutdown then returns without contacting the
        // management service.
        if (node == null) return;   // idempotent shutdown required
        if (node.isDisposed()) return; // idempotent shutdown required
        
        try {
            // unregister this node from the management network
            PlumberWebProxy plumber = newPlumberWebProxy();
            DmnFuture<Object> future = plumber.unregisterExternalLpp(node.getAddress());
            future.get(connectionTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ExecutionException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // shut down the node
            node.shutdown();
            node = null;
        }
    }
    
    /**
     * Kills the node, without first communicating with the rest of the management network to 
     * say goodbye.
     */
    public void kill() {
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        if (node == null) return;   // idempotent shutdown required
        if (node.isDisposed()) return; // idempotent shutdown required

        node.kill();
    }

    private void addPropertyString(PropertiesContext props, String key, String value) {
        props.getProperties().add(new StringKeyValuePair(key, value));
    }
    
    /**
     * A new proxy per call, built from the current URL, credentials and class-loading context, so
     * setter changes made before the call take effect.
     */
    private PlumberWebProxy newPlumberWebProxy() {
        Gson gson = new GsonSerializer(context).getGson();
        CredentialsConfig credentials = new CredentialsConfig(username, password, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        return new PlumberWebProxy(managementNodeUrl, gson, credentials);
    }
}

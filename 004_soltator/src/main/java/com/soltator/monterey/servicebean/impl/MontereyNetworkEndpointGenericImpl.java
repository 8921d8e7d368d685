/*
 * Joins a network as an external client node and later leaves it. The setters only store
 * configuration, so they must be called before start. start builds node properties from that
 * configuration and a random creation id, starts a node, hooks its stop event to the shutdown
 * listener, adds a processor built from the gateway factory, then registers the node with the
 * management node over HTTP and waits for the reply. shutdown unregisters and then stops the node,
 * while kill stops it without unregistering. If start fails at any point, the partly started node
 * is shut down and the node field is cleared.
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

    private static final String DEFAULT_MGMT_HOST = "127.0.0.1";
    private static final String DEFAULT_MGMT_URL = "http://" + DEFAULT_MGMT_HOST + ":8080";
    private static final String DEFAULT_USERNAME = "guest";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_LOCATION = "GB";

    private final LppClientGatewayFactory clientGatewayFactory;
    private ClassLoadingContext context = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl = DEFAULT_MGMT_URL;
    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    private String location = DEFAULT_LOCATION;
    /**
     * Milliseconds: 20*1000 = 20000 ms is the longest start and shutdown wait for the management
     * node to answer a register or unregister request.
     */
    private int connectionTimeout = 20*1000; 
    /**
     * A no-op default, so a node stop never needs a listener to be configured; onStopped still
     * checks for null in case setShutdownListener(null) was called.
     */
    private MontereyNetworkEndpointShutdownListener shutdownListener = new MontereyNetworkEndpointShutdownListener() {
        @Override
        public void onShutdown() {
        }
    };
    /**
     * Set once and never reset, so an instance can be started only once, even if that start failed
     * or shutdown has since run; shutdown and kill use it to reject calls made before start.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean();
    
    // Stores whether this is in use - the existence of the BasicNode indicates it has been connected.
    private volatile BasicNode node;
    
    // A few of the properties - future ones can be added programmatically as necessary.
    private String preferredHostname;
    private String preferredSocketAddress;
    private String preferredCommsFactory;
    
    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory) {
        this.clientGatewayFactory = clientGatewayFactory;
    }
    
    public MontereyNetworkEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory, URL managementNodeUrl, String username, String password, String location) {
        this(clientGatewayFactory);
        // Stored as a string because newPlumberWebProxy passes the URL to the proxy in string
        // form.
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
        // getAndSet checks and sets the flag in one atomic step, so of two concurrent callers only
        // one gets past this point.
        if (isStarted.getAndSet(true)) {
            throw new IllegalStateException("start has already been called.");
        }
        
        boolean completed = false;
        try {
            // The inner try unwraps RuntimeWrappedException, so the outer handlers match on the
            // underlying cause, for example an HttpServerException or TimeoutException.
            try {
                // The same 8-character id goes into the node properties and into the registration
                // call, which ties the registered node to this creation.
                String creationUid = StringUtils.makeRandomId(8);
                
                PropertiesContext propsToCreateNode = new PropertiesContext();
                addPropertyString(propsToCreateNode, "cdm.node.location", location);
                addPropertyString(propsToCreateNode, "cdm.node.creation.uid", creationUid);
                // addPropertyString does not filter, so preferences that were never set are passed
                // on as null values.
                addPropertyString(propsToCreateNode, "comms.preferredHostname", preferredHostname);
                addPropertyString(propsToCreateNode, "networkNode.preferredSocketAddress", preferredSocketAddress);
                if (preferredCommsFactory != null) {
                    // Expects "bundle:class"; "b:x.Y" gives bundle "b" and class "x.Y", a value
                    // with no colon gives a null bundle, and in "a:b:c" only "a" and "b" are used.
                    String[] commsBundleAndClass = preferredCommsFactory.split(":");
                    String commsBundle;
                    String commsClass;
                    if (commsBundleAndClass.length > 1) {
                        commsBundle = commsBundleAndClass[0];
                        commsClass = commsBundleAndClass[1];
                    } else {
                        commsBundle = null;
                        commsClass = commsBundleAndClass[0]; // assumes is not prefixed with "bundleName:"
                    }
                    addPropertyString(propsToCreateNode, "commsBundle", commsBundle);
                    addPropertyString(propsToCreateNode, "commsClass", commsClass);
                }
                
                NetworkNodeStarter starter = new NetworkNodeStarter(context);
                starter.start(propsToCreateNode);
                // The node is stored before any later step can fail, so the finally block can find
                // it and shut it down.
                this.node = starter.getNode();
                NodeId myNodeId = node.getAddress();
        
                node.addLifecycleListener(new LifecycleListener() {
                    public void onStarted() {
                        // TODO If we get restarted, then we will "forget" to re-register the node in the map. So we
                        // need to re-do that registration when we notice control plane events that all is well.
                    }
                    // The listener field is read when the node stops, so a listener set after
                    // start still receives the event.
                    public void onStopped() {
                        if (shutdownListener != null) {
                            shutdownListener.onShutdown();
                        }
                    }
                });
                ExternalLppNodeProcessor lppProcessor = new ExternalLppNodeProcessor(
                        clientGatewayFactory);
                starter.getNode().addProcessor(lppProcessor);
        
                PlumberWebProxy plumber = newPlumberWebProxy();
                DmnFuture<Object> future = plumber.registerExternalLpp(myNodeId, location,
                        creationUid);
                // Blocks for at most connectionTimeout ms; a TimeoutException is rethrown
                // unchanged, while an ExecutionException falls through to the Throwable handler
                // and is rethrown as a runtime exception.
                future.get(connectionTimeout, TimeUnit.MILLISECONDS);
                // Set only after registration is acknowledged; until then the finally block treats
                // the start as failed.
                completed = true;
            } catch (RuntimeWrappedException e) {
                throw ExceptionUtils.unwrapThrowable(e);
            }
        } catch (HttpServerException e) {
            // A 503 is reported as InvalidNetworkStateException, and every other status code is
            // rethrown as is.
            if (e.getStatusCode() == 503) {
                // e.g. if DmnManager has answered the incoming request but it is no longer properly 
                // connected to the DMN.
                throw new InvalidNetworkStateException(
                        "Monterey service unavailable: "+e.getMessage(), e);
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
            // Rolls back a failed start: a running node is shut down, and the field is cleared so
            // that later shutdown and kill calls return without doing anything.
            if (!completed) {
                if (node != null && node.isStarted()) {
                    node.shutdown();
                }
                node = null;
            }
        }
    }
    
    /**
     * Requires a prior start, and returns quietly when no node is held (a failed start or an
     * earlier shutdown) or the node is already disposed.
     */
    public void shutdown() {
        if (!isStarted.get()) {
            throw new IllegalStateException("The connection to the network has not been started");
        }
        if (node == null) return;
        if (node.isDisposed()) return;
        
        try {
            PlumberWebProxy plumber = newPlumberWebProxy();

            // Failures while unregistering or waiting are rethrown as runtime exceptions, but the
            // finally block still stops the node and clears the field, so a second shutdown
            // returns early.
            DmnFuture<Object> future = plumber.unregisterExternalLpp(node.getAddress());
            future.get(connectionTimeout, TimeUnit.MILLISECONDS);
            
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ExecutionException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            node.shutdown();
            node = null;
        }
    }
    
    /**
     * Stops the node without unregistering it and leaves the field set; a later shutdown still
     * tries to unregister unless the node reports itself disposed.
     */
    public void kill() {
        if (!isStarted.get()) {
            throw new IllegalStateException("The connection to the network has not been started");
        }
        if (node == null) return;
        if (node.isDisposed()) return;
        
        node.kill();
    }

    /**
     * Appends rather than replaces, so adding a key twice leaves two pairs in the properties.
     */
    private void addPropertyString(PropertiesContext props, String key, String value) {
        props.getProperties().add(new StringKeyValuePair(key, value));
    }
    
    /**
     * A new proxy is built on each call from the current class loading context, credentials and
     * URL, so setters called between start and shutdown change what shutdown uses.
     */
    private PlumberWebProxy newPlumberWebProxy() {
        Gson gson = new GsonSerializer(context).getGson();
        CredentialsConfig credentials = new CredentialsConfig(username, password,
                "monterey-management",
                ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        return new PlumberWebProxy(managementNodeUrl, gson, credentials);
    }
}

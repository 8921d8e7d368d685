/*
 * Starts a client-side link into the network by registering with a management node over HTTP, then
 * opening a ProxiedLpp to the lpp-hub address it returns. The URL, credentials, location and
 * class-loading context are read during start through newPlumberWebProxy and the registration
 * call, so they must be set before start. start may run only once. shutdown and kill need a prior
 * start and delegate to the ProxiedLpp, returning quietly when start never created it.
 * getFakeNodeId exposes the identity the ProxiedLpp presents to its gateway.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointShutdownListener;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Connects over HTTP to the management-node, using the Plumber Web API.
 * Gets the address of an available lpp-hub, and then connects to it.
 */
@StagingApi
public class MontereyNetworkSatelliteEndpointGenericImpl {

	private static final Logger LOG = Loggers.getLogger(MontereyNetworkSatelliteEndpointGenericImpl.class);

    /**
     * Field defaults, replaced by the five-argument constructor or by the setters.
     */
    private static final String DEFAULT_MGMT_HOST = "127.0.0.1";
    private static final String DEFAULT_MGMT_URL = "http://"+DEFAULT_MGMT_HOST+":8080";
    private static final String DEFAULT_USERNAME = "guest";
    private static final String DEFAULT_PASSWORD = "password";
    private static final String DEFAULT_LOCATION = "GB";

    private final LppClientGatewayFactory clientGatewayFactory;
    
    private ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl = DEFAULT_MGMT_URL;
    private String username = DEFAULT_USERNAME;
    private String password = DEFAULT_PASSWORD;
    private String location = DEFAULT_LOCATION;
    private String preferredHostname;
    private String preferredSocketAddress;
    private MontereyNetworkEndpointShutdownListener shutdownListener = new MontereyNetworkEndpointShutdownListener() {
            public void onShutdown() {}};
    private ProxiedLpp proxiedLpp;
    /**
     * Set by the first start call and never cleared, so start can succeed at most once per
     * instance, and shutdown or kill can tell whether start was ever called.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * @param clientGatewayFactory creates the client gateway that the proxied lpp delivers messages to
     */
    public MontereyNetworkSatelliteEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory) {
        this.clientGatewayFactory = clientGatewayFactory;
    }

    public MontereyNetworkSatelliteEndpointGenericImpl(LppClientGatewayFactory clientGatewayFactory, URL managementNodeUrl, String username, String password, String location) {
    	this(clientGatewayFactory);
        // Stored in string form, as the String setter does; newPlumberWebProxy uses this string.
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
    
    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }
    
    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }

    public void setClassLoadingContext(ClassLoadingContext context) {
        this.classloadingContext = context;
    }
    
    public void setShutdownListener(MontereyNetworkEndpointShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    /**
     * Registers with the management-node and connects to the lpp-hub it returns; may only be called once.
     */
    public void start() throws TimeoutException {
        // getAndSet marks the instance as started before any work, so a second call throws even if
        // the first one failed.
        if (isStarted.getAndSet(true)) throw new IllegalStateException("start has already been called.");
        boolean completed = false;
        try {
            try {
                // The same random id is sent to the management node at registration and passed to
                // ProxiedLpp, which wraps it as the fake node id.
                String creationUid = StringUtils.makeRandomId(8);
                PlumberWebProxy plumber = newPlumberWebProxy();
                InetSocketAddress hubAddress = plumber.registerExternalSatelliteLpp(location, creationUid);
                // A null hub address means no hub was available; this is reported as an invalid
                // network state rather than passed on as a null connection.
                if (hubAddress == null) {
                    throw new InvalidNetworkStateException("No lpp-hub-server available for registering with Monterey Network at "+managementNodeUrl);
                }

                proxiedLpp = new ProxiedLpp(clientGatewayFactory, hubAddress, creationUid);
                LOG.info("Created proxied-lpp, connected to "+hubAddress);
                completed = true;
                
            } catch (RuntimeWrappedException e) {
                // Throwing the unwrapped cause from the inner try lets the outer catches handle
                // it, so a wrapped HttpServerException or TimeoutException is treated like an
                // unwrapped one.
                throw ExceptionUtils.unwrapThrowable(e);
            }
        } catch (HttpServerException e) {
            if (e.getStatusCode() == 503) { // From plumberweb data REST API, translate
                throw new InvalidNetworkStateException("Monterey service unavailable: "+e.getMessage(), e);
            }
            // Any other HTTP status propagates unchanged.
            throw e;
        } catch (InterruptedException e) {
            // Interrupts, like the other throwables below, leave start as unchecked exceptions;
            // only TimeoutException stays checked.
            throw ExceptionUtils.throwRuntime(e);
        } catch (TimeoutException e) {
            throw (TimeoutException) e;
        } catch (Throwable t) {
            throw ExceptionUtils.throwRuntime(t);
        } finally {
            // If an exception leaves completed false after proxiedLpp was assigned, the proxy is
            // shut down so its socket is released.
            if (!completed && proxiedLpp != null) {
                proxiedLpp.shutdown();
            }
        }
    }

    public void shutdown() {
    	LOG.info("Shutting down proxied-lpp");
        // Calling shutdown before start is a usage error and throws.
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        
        if (proxiedLpp == null) {
            // start never completed successfully
        	return;
        }

        // TODO Let outside world know they can't deliver data/control/etc
    	proxiedLpp.shutdown();
    }

    /**
     * Applies the same checks as shutdown, then delegates to ProxiedLpp.kill.
     */
    public void kill() {
        if (!isStarted.get()) throw new IllegalStateException("The connection to the network has not been started");
        
        if (proxiedLpp == null) {
            // start never completed successfully
            return;
        }

        // TODO Let outside world know they can't deliver data/control/etc
        proxiedLpp.kill();
    }

    /**
     * Builds a fresh HTTP client from the current URL and credentials, using a Gson built from the
     * configured class-loading context.
     */
    private PlumberWebProxy newPlumberWebProxy() {
        Gson gson = new GsonSerializer(classloadingContext).getGson();
        CredentialsConfig credentials = new CredentialsConfig(username, password, "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
        PlumberWebProxy plumber = new PlumberWebProxy(managementNodeUrl, gson, credentials);
        return plumber;
    }
    
    /**
     * Null until start has created the ProxiedLpp, and still null after a failed start.
     */
    public NodeId getFakeNodeId() {
        return (proxiedLpp != null) ? proxiedLpp.getFakeNodeId() : null;
    }
}

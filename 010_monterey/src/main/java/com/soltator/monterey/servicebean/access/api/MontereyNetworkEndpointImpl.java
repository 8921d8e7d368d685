/*
 * Gives Java code a client endpoint into a network. At start it chooses between an embedded
 * delegate and a satellite delegate and hands it the settings collected through the setters. Both
 * delegates are built on one factory that always returns the same ProxyClientGateway, so service
 * proxies and the segment list come from that gateway whichever delegate runs. Setters must be
 * called before start, because start copies only the non-null values and later changes are not
 * passed on. shutdown and kill go to whichever delegate start created, and they do nothing if
 * start was never called.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.access.proxied.MontereyNetworkSatelliteEndpointGenericImpl;
import com.soltator.monterey.servicebean.impl.MontereyNetworkEndpointGenericImpl;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * 
 * A programmatic way for Java services to access a Monterey network.
 * 
 * It provides the lifecycle methods and getService used to interact with the network.
 * 
 */
@StagingApi
public class MontereyNetworkEndpointImpl implements MontereyNetworkEndpoint {

    private final LppClientGatewayFactory clientGatewayFactory;
    /**
     * The single gateway shared by the delegate factory, getService and getSegments.
     */
    private final ProxyClientGateway gateway;

    private MontereyNetworkEndpointGenericImpl embeddedDelegate;
    private MontereyNetworkSatelliteEndpointGenericImpl satelliteDelegate;
    
    /**
     * Field initializers run before the constructor body, so this captures the default context
     * that was in effect before the constructor installs its bundle-based one.
     */
    private ClassLoadingContext contextClassloader = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl;
    private String username;
    private String password;
    private String location;
    /**
     * A negative value means unset: start passes the timeout on only when it is zero or more, and
     * only to the embedded delegate.
     */
    private int connectionTimeout = -1;
    private MontereyNetworkEndpointShutdownListener shutdownListener;
    private boolean hasPrivateIp = false;
    private String preferredHostname;
    private String preferredSocketAddress;

    public MontereyNetworkEndpointImpl() {
        // Replaces the shared default class-loading context with one built on this class's class
        // loader.
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(new OsgiClassLoadingContextFromBundle(null, getClass().getClassLoader()));
        gateway = new ProxyClientGateway.Factory().newClientGateway();
        // Every newClientGateway call yields the same gateway, so any gateway a delegate obtains
        // here is the one getService and getSegments query; the backup method returns null.
        clientGatewayFactory = new LppClientGatewayFactory() {
            @Override public ProxyClientGateway newClientGateway() {
                return gateway;
            }
            public LppStateBackup newClientGatewayBackup() {
                return null;
            }};
    }
    
    public void setHasPrivateIp(boolean val) {
        this.hasPrivateIp = val;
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
    
    public void setConnectionTimeoutInMillis(int timeout) {
        this.connectionTimeout = timeout;
    }

    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }

    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }

    public void setShutdownListener(MontereyNetworkEndpointShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    @Override public void start() throws TimeoutException {
        // A private IP selects the satellite delegate; otherwise the embedded one is used. Each
        // setting is copied only when it was set, so unset values are never pushed as null, and
        // the delegate's start runs after all settings are applied.
        if (hasPrivateIp) {
            satelliteDelegate = new MontereyNetworkSatelliteEndpointGenericImpl(clientGatewayFactory);
            if (contextClassloader != null) satelliteDelegate.setClassLoadingContext(contextClassloader);
            if (managementNodeUrl != null) satelliteDelegate.setManagementNodeUrl(managementNodeUrl);
            if (username != null) satelliteDelegate.setUsername(username);
            if (password != null) satelliteDelegate.setPassword(password);
            if (location != null) satelliteDelegate.setLocation(location);
            if (preferredHostname != null) satelliteDelegate.setPreferredHostname(preferredHostname);
            if (preferredSocketAddress != null) satelliteDelegate.setPreferredSocketAddress(preferredSocketAddress);
            if (shutdownListener != null) satelliteDelegate.setShutdownListener(shutdownListener);
            satelliteDelegate.start();
        } else {
            embeddedDelegate = new MontereyNetworkEndpointGenericImpl(clientGatewayFactory);
            if (contextClassloader != null) embeddedDelegate.setClassLoadingContext(contextClassloader);
            if (managementNodeUrl != null) embeddedDelegate.setManagementNodeUrl(managementNodeUrl);
            if (username != null) embeddedDelegate.setUsername(username);
            if (password != null) embeddedDelegate.setPassword(password);
            if (location != null) embeddedDelegate.setLocation(location);
            if (preferredHostname != null) embeddedDelegate.setPreferredHostname(preferredHostname);
            if (preferredSocketAddress != null) embeddedDelegate.setPreferredSocketAddress(preferredSocketAddress);
            if (connectionTimeout >= 0) embeddedDelegate.setConnectionTimeoutInMillis(connectionTimeout);
            if (shutdownListener != null) embeddedDelegate.setShutdownListener(shutdownListener);
            embeddedDelegate.start();
        }
    }

    @Override public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
        // Works only once the gateway has been given a context through initialize, and each call
        // makes a new proxy.
        return gateway.getService(type, segment, serviceCallsTimeoutInMillis);
    }

    public Collection<String> getSegments() {
        // Reads segment names from the gateway's context, so it needs the same initialization as
        // getService.
        return gateway.getSegments();
    }
    
    @Override public void shutdown() {
        if (embeddedDelegate != null) {
            embeddedDelegate.shutdown();
        } else if (satelliteDelegate != null) {
            satelliteDelegate.shutdown();
        }
    }
    
    public void kill() {
        if (embeddedDelegate != null) {
            embeddedDelegate.kill();
        } else if (satelliteDelegate != null) {
            satelliteDelegate.kill();
        }
    }
}

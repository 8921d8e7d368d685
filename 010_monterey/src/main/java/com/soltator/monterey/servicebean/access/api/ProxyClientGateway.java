/*
 * Acts as a client gateway that turns service interfaces into dynamic proxies and routes replies
 * back to them. getService gives each proxy a random id and records its ProxyClient under that id.
 * onPrivateMessage treats the message's userRef as that id and hands the data to the matching
 * client. The context set by initialize is shared by all proxies and by getSegments, so initialize
 * must come first.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.impl.ProxyClient;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

@StagingApi
public class ProxyClientGateway implements LppClientGateway {

    private static final Logger LOG = Loggers.getLogger(ProxyClientGateway.class);

    public static class Factory implements LppClientGatewayFactory {
        @Override public ProxyClientGateway newClientGateway() {
            return new ProxyClientGateway();
        }
        public LppStateBackup newClientGatewayBackup() {
            return null;
        }
    }
    
    /**
     * Values are weak references, so a ProxyClient can be collected once nothing else holds it.
     * The synchronized wrapper makes each put and get atomic across threads.
     */
    private final Map<String,WeakReference<ProxyClient>> proxies = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<ProxyClient>>());
    private ClientGatewayContext context;

    @Override public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
    }

    public Collection<String> getSegments() {
        return context.getSegmentSupport().getSegments().keySet();
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
        // A random id from makeRandomId(8); if an id repeats, it replaces the earlier entry and
        // sends that entry's replies to the newer client.
        String proxyId = StringUtils.makeRandomId(8);
        ProxyClient proxyClient = new ProxyClient(context, type, proxyId, segment, serviceCallsTimeoutInMillis);
        proxies.put(proxyId, new WeakReference<ProxyClient>(proxyClient));
        // The proxy is defined in the interface's own class loader and forwards every method call
        // to proxyClient, which keeps the client strongly reachable for as long as the proxy is.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, proxyClient);
    }

    @Override public void onPublicMessage(String segment, Object data) {
        LOG.info("ProxyClientGateway.onPublicMessage("+segment+", "+data+")");
    }
    
    @Override public void onPrivateMessage(String userRef, String segment, Object data) {
        WeakReference<ProxyClient> ref = proxies.get(userRef);
        // A missing entry and a cleared weak reference both count as uncorrelated, and the message
        // is only logged.
        ProxyClient proxyClient = (ref != null) ? ref.get() : null;
        if (proxyClient != null) {
            proxyClient.onResponse(data);
        } else {
            LOG.info("Uncorrelated response: ProxyClientGateway.onPrivateMessage("+userRef+","+segment+", "+data+")");
        }
    }

    @Override public Serializable shutdown() {
        return null;
    }
    
}

/*
 * Bridges remote proxies onto a local gateway context. A ServersideSocket accepts proxy
 * connections, tracks their client ids and deserializes incoming MediationRequests, which are
 * forwarded to the context with the client id merged into the user ref as
 * proxied:<userRef>@<clientId>. Going back, a private message whose user ref has that form is
 * split and sent only to the matching connected client, and a public message is serialized once
 * and sent to every client. initialize must run before shutdown, which uses the stored context.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.servicebean.access.proxied.ProxiedLppMessages.MediationPrivateResponse;
import com.soltator.monterey.servicebean.access.proxied.ProxiedLppMessages.MediationPublicResponse;
import com.soltator.monterey.servicebean.access.proxied.ProxiedLppMessages.MediationRequest;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public class ProxyingLppServer implements LppClientGateway {

    private static final Logger LOG = Loggers.getLogger(ProxyingLppServer.class);

    // FIXME exported as metric - clean up
    public static final String LPP_HUB_SERVER_ADDRESS_PROPERTY = "LPP-HUB-SERVER_ADDRESS";
    
    /**
     * Deserializes incoming payloads and serializes outgoing responses.
     */
    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();

    /**
     * Client ids of the currently connected proxies, kept by the socket callback; private messages
     * for ids not listed here are logged and dropped.
     */
    private final Collection<String> proxies = new CopyOnWriteArrayList<>();
    private final ServersideSocket serversideSocket;

    private ClientGatewayContext context;

    /**
     * When the HOSTNAME or LPP_HUB_LISTENER_PORT property is not set, a null address or port 0 is
     * passed on to the socket. A hostname that cannot be resolved aborts construction with a
     * runtime exception.
     */
    public ProxyingLppServer() {
        InetAddress address = null;
        int port = 0;
        if (CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
            try {
                address = InetAddress.getByName(CloudsoftSystemProperties.HOSTNAME.getValue());
            } catch (UnknownHostException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        if (CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.isAvailable()) { //TODO propagate this property as needed
            port = CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.getValue();
        }
        ServersideSocket.SocketReceiverCallback callback = new ServersideSocket.SocketReceiverCallback() {
            @Override public void onNewClient(String clientId) {
                proxies.add(clientId);
            }
            @Override public void onClientDown(String clientId) {
                proxies.remove(clientId);
            }
            @Override public void onMessage(String clientId, Message message) {
                Object payload;
                try {
                    // Any deserialization failure is rethrown as a runtime exception from inside
                    // the callback.
                    payload = classloadingContext.instantiate(message.getPayload().getAsNewStream());
                } catch (Exception e) {
                    // FIXME How do we handle this - shutdown serverside? Expect catastrophic deserialization failure to be exceptional.
                    throw ExceptionUtils.throwRuntime(e);
                }
                if (payload instanceof MediationRequest) {
                    MediationRequest req = (MediationRequest) payload;
                    // Example: user ref u1 from client c1 becomes proxied:u1@c1, which lets
                    // onPrivateMessage route the reply back to c1.
                    String mergedUserRef = mergeClientIdIntoUserRef(req.userRef, clientId);
                    // Requests that arrive before initialize has set the context are dropped.
                    if (context != null) {
                        // TODO How do we handle this - shutdown serversideSocket? Expect catastrophic failure to be exceptional.
                        context.sendMediationRequest(mergedUserRef, req.segment, req.data);
                    }
                } else {
                    // Any payload other than a MediationRequest is rejected.
                    throw new IllegalArgumentException("Unexpected message payload type: "+payload);
                }
            }
        };
        LOG.info("hub-lpp open server socket" + 
                    (address != null ? ", preferred address "+address : "") +
                    (port != 0 ? ", preferred port "+port : "") +
                    "...");
        serversideSocket = new ServersideSocket(address, port, callback);
    }

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
        // Publishes the socket address as a metric property, which shutdown clears.
        context.getMetricSupport().setProperty(LPP_HUB_SERVER_ADDRESS_PROPERTY, serversideSocket.getAddress().toString());
    }

    public InetSocketAddress getServerAddess() {
        return serversideSocket.getAddress();
    }
    
    @Override
    public void onPrivateMessage(String mergedUserRef, String segment, Object data) {
        // User refs without the proxied: prefix were not merged by this server and are ignored.
        if (isUserRefProxied(mergedUserRef)) {
            String[] split = splitUserRefInClientId(mergedUserRef);
            String userRef = split[0];
            String clientId = split[1];
            if (proxies.contains(clientId)) {
                // The response carries the original, unmerged user ref, so the proxy sees the same
                // ref it sent.
                Message msg = new BasicMessage(classloadingContext.serialize(new MediationPrivateResponse(userRef, segment, (Serializable)data)));
                try {
                    serversideSocket.send(clientId, msg);
                } catch (IOException e) {
                    // Send failures are logged and not thrown, so the caller continues normally.
                    LOG.log(Level.WARNING, "Problem sending private-message to lpp-client "+clientId, e);
                }
            } else {
                LOG.info("Undeliverable private message for unknown lpp-client "+clientId+"; segment="+segment);
            }
        }
    }
    
    @Override
    public void onPublicMessage(String segment, Object data) {
        MediationPublicResponse payload = new MediationPublicResponse(segment, (Serializable)data);
        Message msg = new BasicMessage(classloadingContext.serialize(payload));
        // TODO Does the server-socket obey id contracts?
        serversideSocket.sendToAllClients(msg);
    }
    
    @Override
    public Serializable shutdown() {
        // Uses the context stored by initialize, so calling shutdown before initialize throws
        // NullPointerException.
        context.getMetricSupport().clearProperty(LPP_HUB_SERVER_ADDRESS_PROPERTY);
        serversideSocket.dispose();
        return null;
    }

    private boolean isUserRefProxied(String userRef) {
        return userRef.startsWith("proxied:");
    }

    /**
     * Skips the prefix length without checking the prefix and then splits at the last '@'. For
     * example, proxied:a@b@c1 gives [a@b, c1], while a ref with no '@' makes substring throw.
     */
    public static String[] splitUserRefInClientId(String userRef) {
        String rest = userRef.substring("proxied:".length());
        int at = rest.lastIndexOf('@');
        return new String[] {rest.substring(0, at), rest.substring(at + 1)};
    }

    private String mergeClientIdIntoUserRef(String userRef, String clientId) {
        return "proxied:" + userRef + "@" + clientId;
    }
}

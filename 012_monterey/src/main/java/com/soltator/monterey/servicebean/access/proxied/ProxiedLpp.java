/*
 * Stands in for a local lpp by relaying between a client gateway and a remote hub over a single
 * ClientsideSocket. The constructor gives the gateway a context whose sendMediationRequest wraps
 * its arguments in a MediationRequest and sends it serialized through the socket. It also installs
 * a socket handler that deserializes incoming payloads and passes private and public mediation
 * responses back into the gateway. The socket is opened before the gateway is created and
 * initialized, so the gateway can send from initialize onward. shutdown releases the socket, then
 * the gateway, and does nothing after its first call; kill does the same.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.lpp.ClientGatewayContextInternal;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public class ProxiedLpp {
    
    private static final Logger LOG = Loggers.getLogger(ProxiedLpp.class);
    
    /**
     * Used both to serialize outgoing requests and to instantiate incoming payloads; it is always
     * the default context, not one supplied by the caller.
     */
    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();

    private final LppClientGateway clientGateway;
    /**
     * Assigned before clientGateway.initialize, the earliest point at which the gateway can call
     * the context's sendMediationRequest.
     */
    private ClientsideSocket clientsideSocket;
    private boolean isShutdown;
    private NodeId fakeNodeId;

    public ProxiedLpp(LppClientGatewayFactory clientGatewayFactory, InetSocketAddress hub, String creationId) {
        boolean completed = false;
        try {
            // Wraps the creation id, which the gateway then sees through getAddress; two
            // FakeNodeIds with the same id are equal.
            this.fakeNodeId = new FakeNodeId(creationId);
            
            ClientGatewayContext clientGatewayContext = new ClientGatewayContextInternal() {
                    @Override
                    public void sendMediationRequest(String userRef, String segment, Serializable data) {
                        if (LOG.isLoggable(Level.FINE)) LOG.fine("Proxied-lpp sending mediation-request");

                        ProxiedLppMessages.MediationRequest payload = new ProxiedLppMessages.MediationRequest(userRef, segment, data);
                        try {
                            // Sends with no headers; an IOException from the socket is rethrown
                            // unchecked to the gateway.
                            clientsideSocket.send(new BasicMessage(classloadingContext.serialize(payload), new StringKeyValuePair[0]));
                        } catch (IOException e) {
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }

                    public NodeId getAddress() {
                        return fakeNodeId;
                    }

                    // Only sendMediationRequest, getAddress and getResilienceSupport do work; each
                    // other operation in this context throws UnsupportedOperationException.
                    public void sendToMonitor(Object data) {
                        throw new UnsupportedOperationException();
                    }

                    public SegmentSupport getSegmentSupport() {
                        throw new UnsupportedOperationException();
                    }

                    public ResilienceSupport getResilienceSupport() {
                        return new ResilienceSupport() {
                            public boolean isCurrentPotentialDuplicate() {
                                // FIXME Get the state persisted!
                                return true;
                            }
                            public void delta(StateBackup.StateDelta delta) {}
                            public void checkpoint(Serializable state) {}
                        };
                    }
                    
                    @Override
                    public MetricSupport getMetricSupport() {
                        throw new UnsupportedOperationException();
                    }
                    
                    public void error(String message, Throwable optionalException) {
                        throw new UnsupportedOperationException();
                    }

                    public boolean isRunning() {
                        throw new UnsupportedOperationException();
                    }
                    
                    public void emitMonitorMessage(Message m) {
                        throw new UnsupportedOperationException();
                    }
                };
    
            MessageHandler messageHandler = new MessageHandler() {
                @Override public void onMessage(Message message) {
                    Object payload;
                    try {
                        // A payload that cannot be instantiated is rethrown unchecked from the
                        // socket callback, before logging or dispatch.
                        payload = classloadingContext.instantiate(message.getPayload().getAsNewStream());
                    } catch (Exception e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                    
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Proxied-lpp received forwarded message "+message);

                    // Dispatches by payload type: a private response goes to one user by userRef
                    // and segment, and a public response goes to a segment. Any other type throws
                    // IllegalArgumentException.
                    if (payload instanceof ProxiedLppMessages.MediationPrivateResponse) {
                        ProxiedLppMessages.MediationPrivateResponse resp = (ProxiedLppMessages.MediationPrivateResponse) payload;
                        // clientGateway stays null until the factory returns, so a response
                        // arriving before then is not delivered.
                        if (clientGateway != null) clientGateway.onPrivateMessage(resp.userRef, resp.segment, resp.data);
                        
                    } else if (payload instanceof ProxiedLppMessages.MediationPublicResponse) {
                        ProxiedLppMessages.MediationPublicResponse resp = (ProxiedLppMessages.MediationPublicResponse) payload;
                        if (clientGateway != null) clientGateway.onPublicMessage(resp.segment, resp.data);
                        
                    } else {
                        throw new IllegalArgumentException("Unexpected message payload type: "+ payload);
                    }
                }
                @Override public void onDown() {
                    // When the socket reports that it is down, the gateway is shut down too, if it
                    // exists yet.
                    if (clientGateway != null) clientGateway.shutdown(); // TODO What about the user's "user stuff"?
                }
            };
            // Connecting before the gateway is created lets initialize use sendMediationRequest;
            // initialize receives null as its second argument.
            this.clientsideSocket = new ClientsideSocket(hub, messageHandler);
            this.clientGateway = clientGatewayFactory.newClientGateway();
            clientGateway.initialize(clientGatewayContext, null);
        
            LOG.info("Started proxied-lpp, connected to "+hub);
            completed = true;
            
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // If the factory or initialize throws after the socket opened, the socket is disposed
            // so the failed constructor leaves no open connection.
            if (!completed && clientsideSocket != null) {
                clientsideSocket.dispose();
            }
        }
    }
    
    public NodeId getFakeNodeId() {
        return fakeNodeId;
    }

    public void shutdown() {
        // Returns at once on every call after the first.
        if (isShutdown) return;
        isShutdown = true;
        LOG.info("Shutting down proxied-lpp, and socket connection "+clientsideSocket);

        if (clientsideSocket != null) {
            clientsideSocket.dispose();
        }
        
        if (clientGateway != null) {
            clientGateway.shutdown();
        }
    }
    
    /**
     * There is no separate forced stop: kill performs the same shutdown.
     */
    public void kill() {
        shutdown();
    }
    
    /**
     * NodeId for a proxy that is not a real node; its identity is the creation id string, which
     * toString returns and which equals and hashCode compare.
     */
    private static class FakeNodeId implements NodeId {
        private static final long serialVersionUID = 8858909107943469082L;
        private final String id;
        
        public FakeNodeId(String id) {
            this.id = id;
        }
        
        @Override
        public String toString() {
            return id;
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof FakeNodeId) && id.equals(((FakeNodeId)o).id);
        }
        
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}

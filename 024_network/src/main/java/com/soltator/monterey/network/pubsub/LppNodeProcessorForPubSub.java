/*
 * Runs an LPP node that reaches its mediation segments through publish/subscribe instead of direct
 * sends. Once the node is attached, the inner comms object's init reads one downstream router and
 * any number of upstream router addresses from properties. It wraps the node's communications in a
 * SimplePubSubCommunications, subscribes a broadcast topic and a topic private to this node
 * through the upstream routers, and tells the monitor which downstream router is in use. New and
 * forwarded mediation requests are then published on a "segments." topic for their segment via
 * that downstream router, while monitor and satellite traffic are sent directly.
 */
package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.lpp.AbstractLppNodeProcessor;
import com.soltator.monterey.network.lpp.BufferingLppNodeProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class LppNodeProcessorForPubSub extends BufferingLppNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(LppNodeProcessorForPubSub.class);

    /**
     * Null until the comms init runs; the node description reports whatever value it holds at that
     * moment.
     */
    protected NodeId downstreamRouter; 
    private List<NodeId> upstreamRouters; 
    
    public LppNodeProcessorForPubSub() {
        super(Dmn1NodeType.LPP);
    }
    
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        setLppComms(new LppPubSubComms());
        setMessageHandler(new AbstractLppNodeProcessor.LppWithClientMessageHandler());
    }

    @Override
    protected Dmn1NodeType getNodeType() {
        return Dmn1NodeType.LPP;
    }
    
    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId addr) {
        return new Dmn1MessageFactory.VanillaLppDescription(addr, downstreamRouter, getActiveDownstreamMigrationUids(), 
                switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
    }

    private class LppPubSubComms implements AbstractLppNodeProcessor.LppComms {
        private SimplePubSubCommunications pubSubComms;
        
        @Override
        public void init(PropertiesContext props) {
            try {
                // A reflection lookup failure for any address is rethrown unchecked, so init stops
                // before any pub/sub comms are created.
                downstreamRouter = (NodeId) props.instantiateFromKey("downstreamRouterAddress");
                upstreamRouters = new ArrayList<NodeId>();
                // Each value of the repeatable key is instantiated in order; if the key is absent
                // the list stays empty and nothing is subscribed upstream.
                for (String addressString : props.getProperties().getAll("upstreamRouterAddress")) {
                    NodeId address = (NodeId) props.instantiate(addressString);
                    upstreamRouters.add(address);
                }
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            // The cast through Object compiles whatever the declared type is; at run time the
            // node's communications must really implement NodePubSubCommunications or a
            // ClassCastException is thrown.
            pubSubComms = new SimplePubSubCommunications((NodePubSubCommunications) (Object) node.getCommunications());
            pubSubComms.setDefaultDownstreamRouter(downstreamRouter);
            // Upstream routers must be added before the subscriptions, because addSubscriptions
            // subscribes each topic only through the upstream routers registered at that moment.
            pubSubComms.addUpstreamRouters(upstreamRouters.toArray(new NodeId[upstreamRouters.size()]));
            pubSubComms.addSubscriptions(Arrays.asList("LPP.broadcast", "LPP.private."+node.getAddress()));
            
            // Reports a change from no previous router (null) to the configured downstream router.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), null, downstreamRouter),
                    NodeCommunications.ControlDestination.MONITOR);
        }

        @Override
        public void detach() {
            // Null when init never ran or failed before the comms were built.
            if (pubSubComms != null) {
                pubSubComms.close();
            }
        }

        @Override
        public void sendMediationRequest(String clientRef, String segmentName, Serializable msg) {
            messageStats.incrementSentRequestCount(segmentName);
            String userRef = decorateUserRef(clientRef);
            Message m = Dmn1MessageFactory.INSTANCE.newMediationRequestMessage(lppId, userRef, segmentName, msg);
            // Only message classes carrying the annotation have a reply expected for round-trip
            // timing under the decorated ref; a null payload is skipped.
            if (msg != null && msg.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
                rttReporter.expectReply(userRef);
            }
            // The topic is built from the segment name, so segment "orders" goes out on
            // "segments.orders" through the default downstream router.
            pubSubComms.publish("segments."+segmentName, m);
        }

        @Override
        public void emitMonitorMessage(Message msg) {
            node.getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MONITOR);
        }
        
        @Override
        public void forwardMediationRequest(Message msg, String clientRef) {
            String segment = msg.getHeader("MediationSegment");
            String myAddressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId);
            // The last DestinationAddress entry is overwritten with this LPP's id before the
            // message is republished on its segment topic.
            msg.getEnvelope().replaceAtEnd("DestinationAddress", myAddressString);
            messageStats.incrementSentRequestCount(msg.getHeader("MediationSegment"));
            pubSubComms.publish("segments."+segment, msg);
        }
        
        @Override
        public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
            // Sent point to point, bypassing the pub/sub wrapper.
            node.getCommunications().sendMessage(msg, satelliteAddress);
        }
    }

}

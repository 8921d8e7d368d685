/*
 * Runs a non-satellite LPP node that sends mediation requests to one downstream router and can
 * move to another router when control messages arrive. preAttach installs the uni-directional
 * comms, the client message handler and three control-message processors. Each processor reads
 * router addresses and a route id from the message payload and calls one of two reset methods.
 * sendMediationRequest and both reset methods synchronize on routingLock, so a request is stamped
 * with the routeId and handed to the resilience handler either wholly before or wholly after a
 * router change.
 */
package com.soltator.monterey.network.lpp;

import static com.soltator.monterey.network.basic.Dmn1MessageFactory.INSTANCE;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LppNodeProcessor extends BufferingLppNodeProcessor implements MessageProcessor, NodeAttachable {

	private static final Logger LOG = Loggers.getLogger(LppNodeProcessor.class);

	public LppNodeProcessor() {
		super(Dmn1NodeType.LPP);
	}

	@Override
	public void preAttach(Node node) {
		// super.preAttach runs before the comms and handler are installed and the switchover
		// processors are registered. The cast throws ClassCastException if the node is not a
		// BasicNode.
		super.preAttach(node);
		
		setLppComms(new LppUniDirComms());
		setMessageHandler(new LppWithClientMessageHandler());
		((BasicNode)node).addProcessor(new TargetRouterSwitchoverInitiationProcessor());
		((BasicNode)node).addProcessor(new RouterSwitchoverOnOldRouterFailureProcessor());
		((BasicNode)node).addProcessor(new RouterSwitchoverRecoveryProcessor());
	}

	
	@Override
	protected Dmn1NodeType getNodeType() {
		return Dmn1NodeType.LPP;
	}

	@Override
	protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId address) {
		// The description is built from current state at each call: the router in use, the uids of
		// active downstream migrations, the ids of switchover buffers still active and the
		// resilience description.
		return new Dmn1MessageFactory.VanillaLppDescription(address, targetRouterAddress, getActiveDownstreamMigrationUids(), switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
	}
	
	private class LppUniDirComms implements AbstractLppNodeProcessor.LppComms {
		@Override
		public void init(PropertiesContext props) {
			// This only resolves the downstream router from the properties. Unlike the satellite
			// comms, it reports no status to the monitor.
			initDownstreamRouter(props);
		}
		/**
		 * Detaching does nothing for this comms, and no goodbye is sent to the router.
		 */
		@Override
		public void detach() {
		}
		@Override
		public void sendMediationRequest(String userRef, String segment, Serializable data) {
			// The request is counted under its segment before it is sent, so it stays counted even
			// if the resilience handler later fails to send it.
			messageStats.incrementSentRequestCount(segment);
			
			userRef = decorateUserRef(userRef);
			Message m = INSTANCE.newMediationRequestMessage(lppId, userRef, segment, data);
			
			// Only payloads whose class carries MediationRequestWithImmediateResponse get
			// round-trip tracking. The decorated user ref is registered, which is the same ref the
			// message carries.
			if (data != null && data.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
				rttReporter.expectReply(userRef);
			}

			// Holding routingLock means a request cannot read routeId and reach the resilience
			// handler while either reset method is changing the router. With no route id yet, the
			// header is simply left off.
			synchronized (routingLock) {
				if (routeId != null) {
					m.addHeader("routeId", routeId);
				}
				resilienceContextHandler.sendMediationRequest(m, segment);
			}
		}
		@Override
		public void emitMonitorMessage(Message m) {
			node.getCommunications().sendControlMessage(m, NodeCommunications.ControlDestination.MONITOR);
		}
		@Override
		public void forwardMediationRequest(Message msg, String userRef) {
			// Forwarding rewrites the last DestinationAddress entry of the envelope to this LPP's
			// own id as a string. It then counts the request under the segment in its
			// MediationSegment header and sends it to the current target router.
			String myAddressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId);
			msg.getEnvelope().replaceAtEnd("DestinationAddress", myAddressString);
			messageStats.incrementSentRequestCount(msg.getHeader("MediationSegment"));
			node.getCommunications().sendMessage(msg, targetRouterAddress);
		}
		@Override
		public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
			// The message is sent directly to the given satellite address, unchanged.
			node.getCommunications().sendMessage(msg, satelliteAddress);
		}
	}

	/**
	 * Handles planned switchover control messages, whose payload names the new route id, the
	 * expected old router and the new router.
	 */
	public class TargetRouterSwitchoverInitiationProcessor extends ControlMessageProcessorForType {

		public TargetRouterSwitchoverInitiationProcessor() {
			super("cloudsoft.dmn1.RouterSwitchover");
		}

		@Override
		public void processMessage(Message msg) {
			try {
				PropertiesContext props = getPropertiesFromPayload(msg);
				String newRouteId = props.getProperty("routeId");
				NodeId suggestedOldRouter = (NodeId) props.instantiateFromKey("oldRouterAddress");
				NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
				resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);
			} catch (Exception e) {
				// Any failure, whether in payload decoding, the NodeId casts or the switchover
				// checks, is rethrown through ExceptionUtils.throwRuntime rather than handled
				// here.
				throw ExceptionUtils.throwRuntime(e);
			}
		}
	}
	
	/**
	 * Old-router failure messages carry only the route id and new router, and go to
	 * resetRouterOnRecovery, which sends no goodbye.
	 */
	public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {

		public RouterSwitchoverOnOldRouterFailureProcessor() {
			super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
		}
		
		@Override
		public void processMessage(Message msg) {
			try {
				PropertiesContext props = getPropertiesFromPayload(msg);
				String newRouteId = props.getProperty("routeId");
				NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
				resetRouterOnRecovery(newRouter, newRouteId);
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}
	}
	
	/**
	 * Recovery messages are decoded and handled exactly like the old-router failure case.
	 */
	public class RouterSwitchoverRecoveryProcessor extends ControlMessageProcessorForType {

		public RouterSwitchoverRecoveryProcessor() {
			super("cloudsoft.dmn1.RouterSwitchoverRecovery");
		}
		
		@Override
		public void processMessage(Message msg) {
			try {
				PropertiesContext props = getPropertiesFromPayload(msg);
				String newRouteId = props.getProperty("routeId");
				NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
				resetRouterOnRecovery(newRouter, newRouteId);
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}
	}
	
	/**
	 * Checks the request, then under routingLock says goodbye to the current router, resets to the
	 * new router and says hello to it. Both control messages carry a TransitionId built from the
	 * new route id.
	 */
	private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
		try {
			synchronized (routingLock) {
				NodeId oldRouter = targetRouterAddress;
				String oldRouteId = routeId;
				
				// A switchover to the router already in use is rejected with IllegalStateException
				// before any message is sent.
				if (newRouter.equals(oldRouter)) {
					throw new IllegalStateException("Received router switchover with same new router address as currently in use: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; new="+newRouter);
				}
				// When a router is set, the suggested old router must equal it. For example,
				// current R1 with suggested R2 throws, and routing is left unchanged.
				if (oldRouter != null ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
					throw new IllegalStateException("Received router switchover with unexpected old-router address: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
				}
				if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp beginning switchover: newRouteId="+newRouteId+"; newMr="+newRouter+"; oldRouteId="+oldRouteId+"; oldMr="+oldRouter);

				// say goodbye to the current router
				node.getCommunications().sendMessage(INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), oldRouter);

				// switch to the new router and say hello to it
				resetDownstreamRouter(newRouter, newRouteId);
				// The hello is sent only after resetDownstreamRouter has switched routers, and
				// while the lock still keeps new requests waiting.
				node.getCommunications().sendMessage(INSTANCE.newRouterSwitchoverHelloRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), newRouter);
				
				if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp completed switchover "+newRouteId+" (but must wait for downstream to complete)");
			}
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Serves both old-router failure and recovery. It skips the checks and the goodbye, resets the
	 * router and route id under routingLock, and then updates the resilience state.
	 */
	private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
		try {
			synchronized (routingLock) {
				NodeId oldRouter = targetRouterAddress;
				String oldRouteId = routeId;
				
				if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp recovering by resetting router: "
						+ "node="+node.getAddress()+"; newRouteId="+newRouteId+"; newRouter="+newRouter+"; oldRouteId="+oldRouteId+"; oldRouter="+oldRouter);

				resetDownstreamRouter(newRouter, newRouteId);
				// This runs after the reset, while the lock is still held, so the resilience state
				// learns of the failure only once the new router is in place.
				resilience.onOldRouterFailed();
			}
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
}

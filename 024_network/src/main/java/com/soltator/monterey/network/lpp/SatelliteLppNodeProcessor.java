/*
 * Runs an LPP as a satellite that sends mediation requests through one router and identifies
 * itself with a random id made with length 8. preAttach installs the satellite comms, the client
 * message handler and a single control processor for old-router failure. The comms reports
 * SATELLITE_BOT status to the monitor at init and sends a goodbye to the router on detach. Every
 * downstream-router reset resends a hello. The same id is appended to each outgoing user ref, and
 * undecorateUserRef strips it off again.
 */
package com.soltator.monterey.network.lpp;

import static com.soltator.monterey.network.basic.Dmn1MessageFactory.INSTANCE;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.MediationRequestWithImmediateResponse;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LPP running as a satellite of a router: it announces itself with a hello message,
 * tags user refs with its own random id, and never forwards messages itself.
 */
public class SatelliteLppNodeProcessor extends AbstractLppNodeProcessor {

    private static final Logger LOG = Loggers.getLogger(SatelliteLppNodeProcessor.class);
    
	private static final int SATELLITE_ID_LENGTH = 8;
	
	/**
	 * The id is created once per processor instance, so it stays the same across router changes
	 * and appears in every hello, goodbye and decorated user ref.
	 */
	protected final String id = StringUtils.makeRandomId(SATELLITE_ID_LENGTH);
	/**
	 * A value of -1 (the default) selects the hello without update period and stale-broadcast
	 * flag. Any other value, including 0, sends the longer hello with both.
	 */
	protected final int updatePeriod;
	protected final boolean dropStaleBroadcasts;

	private class LppSatelliteComms implements AbstractLppNodeProcessor.LppComms {
		@Override
		public void init(PropertiesContext props) {
			initDownstreamRouter(props);

			// Once the router is resolved, the monitor is told that this node gained SATELLITE_BOT
			// status.
			node.getCommunications().sendControlMessage(INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.SATELLITE_BOT, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
		}
		@Override
		public void detach() {
			try {
				// A goodbye is sent only when a router is known. Otherwise a warning is logged and
				// detach still completes.
				if (targetRouterAddress != null) {
					@SuppressWarnings("deprecation")
					Message goodbye = INSTANCE.newSatelliteGoodbyeMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, node.getAddress(), id);
					node.getCommunications().sendMessage(goodbye, targetRouterAddress);
					LOG.info("Local node, sent goodbye to "+targetRouterAddress);
				} else {
					LOG.warning("Satellite shutdown when no target-router set: node="+node.getAddress());
				}

			} catch (CommsException e) {
				// A CommsException while sending the goodbye is logged and swallowed, so comms
				// errors do not stop detach. Other exceptions are not caught here.
				LOG.log(Level.WARNING, "Error sending 'goodbye' message from satellite-lpp to hub: "
						+ "satellite="+node.getAddress()+"; hub="+targetRouterAddress+"; continuing...", e);
			}
		}
		@Override
		public void sendMediationRequest(String userRef, String segment, Serializable data) {
			userRef = decorateUserRef(userRef);

			Message m = INSTANCE.newMediationRequestMessage(lppId, userRef, segment, data);
			// Instead of registering with an RTT reporter, the satellite marks immediate-response
			// requests with an empty rttRequired header.
			if (data != null && data.getClass().getAnnotation(MediationRequestWithImmediateResponse.class) != null) {
				m.addHeader("rttRequired", "");
			}
			messageStats.incrementSentRequestCount(segment);
			// No routingLock is taken and no routeId header is added. The counted message goes
			// straight to the resilience handler.
			resilienceContextHandler.sendMediationRequest(m, segment);
		}
		@Override
		public void emitMonitorMessage(Message m) {
			node.getCommunications().sendControlMessage(m, NodeCommunications.ControlDestination.MONITOR);
		}
		@Override
		public void forwardMediationRequest(Message m, String userRef) {
			// Both forwarding paths throw IllegalStateException, so any attempt to route a message
			// through a satellite fails at once.
			throw new IllegalStateException("Satellite should not \"forward\" mediation requests: message="+m+"; userRef="+userRef);
		}
		@Override
		public void forwardToSatellite(Message msg, NodeId satelliteAddress) {
			throw new IllegalStateException("Satellite should not \"forward\" messages: message="+msg+"; address="+satelliteAddress);
		}
		
	}
	
	public SatelliteLppNodeProcessor() {
		// Uses updatePeriod -1 and dropStaleBroadcasts false, which selects the plain hello.
		this(-1, false);
	}
	
	public SatelliteLppNodeProcessor(int updatePeriod, boolean dropStaleBroadcasts) {
		super(Dmn1NodeType.SATELLITE_BOT);
		
		this.updatePeriod = updatePeriod;
		this.dropStaleBroadcasts = dropStaleBroadcasts;
	}

	@Override
	protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId address) {
		return new Dmn1MessageFactory.SatelliteLppDescription(address, targetRouterAddress);
	}

	@Override
	protected Dmn1NodeType getNodeType() {
		return Dmn1NodeType.SATELLITE_BOT;
	}
	
	@Override
	protected boolean bufferIfNeccessary(Message msg) {
		return false; // satellites never buffer
	}

	@Override
	protected void resetDownstreamRouter(NodeId newRouter, String newRoute) {
		// The base reset runs first. The hello is then sent to targetRouterAddress as read after
		// that reset, not to the newRouter argument directly.
		super.resetDownstreamRouter(newRouter, newRoute);

		// resend hello message
		Message hello = updatePeriod == -1 ? 
				INSTANCE.newSatelliteHelloMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, node.getAddress(), id) :
				INSTANCE.newSatelliteHelloMessage(BasicControlMessageFactory.NULL_TRANSITION_ID, node.getAddress(), id, updatePeriod, dropStaleBroadcasts);
		node.getCommunications().sendMessage(hello, targetRouterAddress);
	}

	@Override
	public void preAttach(Node node) {
		super.preAttach(node);
		// This class registers only the old-router failure processor. Planned switchover and
		// recovery messages get no processor from it.
		setLppComms(new LppSatelliteComms());
		setMessageHandler(new LppWithClientMessageHandler());
		((BasicNode)node).addProcessor(new RouterSwitchoverOnOldRouterFailureProcessor());
	}
	
	@Override
	public String decorateUserRef(String userRef) {
		String decorated = super.decorateUserRef(userRef);
		// The satellite id is appended to the base decoration. For example, a base result of u7
		// with id ab12cd34 gives u7-ab12cd34.
		return decorated + "-" + id;
	}

	@Override
	public String undecorateUserRef(String userRef) {
		// The ref is cut at the last '-', so u7-ab12cd34 becomes u7 before the base undecoration.
		// A ref with no '-' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int i = userRef.lastIndexOf('-');
		userRef = userRef.substring(0, i);
		return super.undecorateUserRef(userRef);
	}

	public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {
		public RouterSwitchoverOnOldRouterFailureProcessor() {
			super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
		}
		@Override
		public void processMessage(Message msg) {
			try {
				// The old router is read only for the log line.
				NodeId oldRouter = targetRouterAddress;
				PropertiesContext props = getPropertiesFromPayload(msg);
				NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
				String newRouteId = props.getProperty("routeId");
				
				if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION satellite-lpp beginning switchover due to old-failed: "
						+ "node="+node.getAddress()+"; new="+newRouter+"; old="+oldRouter);

				// update the router
				resetDownstreamRouter(newRouter, newRouteId);
				// The reset runs before the resilience update, and it also resends the hello to
				// the new router.
				resilience.onOldRouterFailed();
			} catch (Exception e) {
				// Unlike the non-satellite handler, failures here are reported through node.error
				// and not rethrown.
				node.error("Caught exception while handling router-switchover message: "+e, e);
			}
		}
	}
}

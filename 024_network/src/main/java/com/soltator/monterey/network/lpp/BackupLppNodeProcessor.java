/*
 * Lets a node act as a backup LPP. It takes a downstream router and route id from properties,
 * tells the monitor when it gains or loses that role and whenever its router changes, and handles
 * describe, switchover and recovery control messages. preAttach must run before init or any
 * message, since every path uses the attached node. Each router change, whether from init, a
 * switchover or a recovery, goes through resetDownstreamRouter, which overwrites the shared
 * targetRouterAddress and routeId, tells the resilience processor when one is set, and reports old
 * and new router to the monitor. Checked exceptions are rethrown as runtime exceptions.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

public class BackupLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    /**
     * acceptsMessage returns true only for message types in this list; the three mediation types
     * are accepted here but match no branch in processMessage.
     */
    private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(
            "cloudsoft.dmn1.mediation.Broadcast",
            "cloudsoft.dmn1.mediation.Response",
            "cloudsoft.dmn1.mediation.Management",
            "cloudsoft.dmn1.describe",
            "cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure",
            "cloudsoft.dmn1.RouterSwitchover",
            "cloudsoft.dmn1.RouterSwitchoverRecovery");

    /**
     * Set in preAttach and used by almost every other method, so the processor must be attached
     * before init is called.
     */
    protected Node node;
    /**
     * Holds the current downstream router and its route id; only resetDownstreamRouter writes
     * these fields.
     */
    protected NodeId targetRouterAddress;
    protected String routeId;
    /**
     * Assigned in init only after the first router is set, so that first setting is not passed to
     * onRouterChanged; describe and recovery handling call it without a null check.
     */
    protected ResilienceProcessor.LppResilienceProcessor resilience;
    
    public ResilienceProcessor.LppResilienceProcessor getResilience() { return resilience; }
    public NodeId getTargetRouter() { return targetRouterAddress; }
    public String getRouteId() { return routeId; }
    
    /**
     * Called once from init; with assertions enabled, a second call fails the assert. When the
     * properties hold no routeId, a random 8-character id is used instead.
     */
    private void initDownstreamRouter(PropertiesContext props) {
        assert targetRouterAddress == null : "Attempt to re-init LPP downstream-router at "+node.getAddress()+"; existingRouter="+targetRouterAddress+"; new="+props;
        NodeId newRouter = (NodeId) instantiateProperty(props, "downstreamRouterAddress");
        String newRoute = props.getProperty("routeId");
        resetDownstreamRouter(newRouter, (newRoute != null) ? newRoute : StringUtils.makeRandomId(8));
    }
    
    /**
     * Captures the old router and route id before overwriting them, so the log line and the
     * monitor status message can carry both the old and the new router.
     */
    private void resetDownstreamRouter(@NonNull NodeId newRouter, String newRoute) {
        NodeId oldRouter = targetRouterAddress;
        String oldRouteId = routeId;
        DmnLoggers.DMN_TOPOLOGY.fine("topology LPP node changing router: node=" + node.getAddress() + "; router=" + newRouter + "; routeId=" + newRoute
                + "; oldRouter=" + oldRouter + "; oldRouteId=" + oldRouteId);
        
        this.targetRouterAddress = newRouter;  
        this.routeId = newRoute;  
        
        // Null during the first call from init, so the resilience processor is told only about
        // later router changes.
        if (resilience != null) {
            resilience.onRouterChanged(targetRouterAddress, routeId);
        }
        
        // Inform Monitor of the new router address.
        // Note that this is applicable to both "recovery" and "switchover".
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, targetRouterAddress),
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    /**
     * The router is set before the resilience field is assigned, then the monitor is told this
     * node has gained the backup-LPP type.
     */
    public void init(PropertiesContext props, ResilienceProcessor.LppResilienceProcessor resilience) {
        initDownstreamRouter(props);
        this.resilience = resilience;
        
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.LPP_BACKUP, node.getAddress()),
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[@"+(node)+"]";
    }

    @Override
    public void preAttach(Node node) {
        this.node = node;
    }

    /**
     * Mirrors init by telling the monitor the node has lost the backup-LPP type, using the node
     * passed in rather than the field.
     */
    @Override
    public void postDetach(Node node) {
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.LPP_BACKUP, node.getAddress()),
                NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void processMessage(Message msg) {
        // Dispatches on the message type: describe replies to the monitor, switchover moves to a
        // new router, and both failure-driven switchover and switchover recovery share
        // resetRouterOnRecovery; any exception is rethrown unchecked.
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        try {
            if ("cloudsoft.dmn1.describe".equals(type)) {
                Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getNodeDescription(node.getAddress()));
                node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);

            } else if ("cloudsoft.dmn1.RouterSwitchover".equals(type)) {
                // A switchover also carries the old router the sender expects, which
                // resetRouterOnSwitchover checks against the router currently in use.
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId suggestedOldRouter = (NodeId) props.instantiateFromKey("oldRouterAddress");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);
            } else if ("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure".equals(type)) {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnRecovery(newRouter, newRouteId);
            } else if ("cloudsoft.dmn1.RouterSwitchoverRecovery".equals(type)) {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnRecovery(newRouter, newRouteId);
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Refuses a switchover whose new router is the one already in use. Otherwise it says goodbye
     * to the old router, updates routing, and then says hello to the new router, tagging both
     * messages with a transition id built from the new route id.
     */
    private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
        try {
            NodeId oldRouter = targetRouterAddress;
            String oldRouteId = routeId;
            
            if (newRouter.equals(oldRouter)) {
                throw new IllegalStateException("Received router switchover with same new router address as currently in use: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; new="+newRouter);
            }
            if (oldRouter != null ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
                throw new IllegalStateException("Received router switchover with unexpected old-router address: id="+newRouteId+"; node="+node.getAddress()+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
            }
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp-backup beginning switchover: newRouteId=" + newRouteId + "; newMr=" + newRouter + "; oldRouteId=" + oldRouteId + "; oldMr=" + oldRouter);
            }
    
            // Send "goodbye" message to old router
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), 
                    oldRouter);
    
            // Update routing info
            resetDownstreamRouter(newRouter, newRouteId);
            
            // Send "hello" to new router
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), 
                    newRouter);
            
            // TODO Still waiting for downstream-backup to re-point before fully completing
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp completed switchover "+newRouteId+" (but must wait for downstream to complete)");}
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Unlike a switchover, recovery sends nothing to the old router and does no checks; it only
     * repoints the route and then tells the resilience processor the old router failed.
     */
    private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
        try {
        NodeId oldRouter = targetRouterAddress;
        String oldRouteId = routeId;
        
        if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION lpp recovering by resetting router: node="+node.getAddress()
                +"; newRouteId="+newRouteId+"; newRouter="+newRouter+"; oldRouteId="+oldRouteId+"; oldRouter="+oldRouter);}
        
        // Update routing info
        resetDownstreamRouter(newRouter, newRouteId);
        // Runs after the reset, so the resilience processor has already received the new router
        // through onRouterChanged; init must have supplied it first.
        resilience.onOldRouterFailed();
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Contributes no workrate items; peekWorkrateItems likewise returns an empty list.
     */
    public void contributeWorkrateItems(WorkrateReport report) {
    }

    public Collection<WorkrateItem> peekWorkrateItems() {
        return Collections.emptyList();
    }

    /**
     * Builds the describe reply from the current router and the resilience processor's own
     * description, with both sets left empty.
     */
    private Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId) {
        return new Dmn1MessageFactory.BackupLppDescription(nodeId, targetRouterAddress, 
                Collections.emptySet(), 
                Collections.emptySet(), 
                resilience.getDescription());
    }

    /**
     * Parses the message payload through the node's properties. On failure it logs to both the
     * message logger and the node, then returns null instead of throwing.
     */
    private PropertiesContext getPropertiesFromPayload(Message msg) {
        try {
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            return props;
        } catch (Exception e) {
            String logMessage = "cannot read properties for "+msg+": "+e; 
    
            NodeLoggers.MESSAGES.warning(logMessage);
            node.error(logMessage, e);
            return null;
        }
    }

    /**
     * Only ReflectionNotFoundException is logged here, with the raw property value, before being
     * rethrown unchecked; any other exception reaches the caller unchanged.
     */
    private Object instantiateProperty(PropertiesContext p, String key) {
        try {
            return p.instantiateFromKey(key);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            String logMessage = "error instantiating property: node="+node.getAddress()+"; key="+key+"; value="+p.getProperty(key)+"; "+e; 
            NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
            node.error(logMessage, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}

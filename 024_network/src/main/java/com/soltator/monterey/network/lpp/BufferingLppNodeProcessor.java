/*
 * Adds message buffering to an LPP node processor during switchover and handover. On attach it
 * registers two control processors on the node, one per kind of transition, each built from the
 * superclass's mediationProcessor and markerRecorder. bufferIfNeccessary asks the switchover one
 * first, then the handover one.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.dynamic.BufferHandoverControlProcessor;
import com.soltator.monterey.network.dynamic.BufferSwitchoverControlProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.basic.BasicNode;

import java.util.Collection;

public abstract class BufferingLppNodeProcessor extends AbstractLppNodeProcessor implements MessageProcessor, NodeAttachable {

    protected BufferSwitchoverControlProcessor switchoverBufferingSupport;
    protected BufferHandoverControlProcessor handoverBufferingSupport;

    public BufferingLppNodeProcessor(Dmn1NodeType type) {
        super(type);
    }
    
    @Override
    public void preAttach(Node node) {
        // The superclass attach runs first, so the two support processors are built with whatever
        // mediationProcessor and markerRecorder hold after it. The node must be a BasicNode, or
        // the casts below throw.
        super.preAttach(node);
        
        ((BasicNode)node).addProcessor(handoverBufferingSupport = new BufferHandoverControlProcessor("handover(node="+node.getAddress()+")", mediationProcessor, markerRecorder));
        ((BasicNode)node).addProcessor(switchoverBufferingSupport = new BufferSwitchoverControlProcessor("switchover(node="+node.getAddress()+")", mediationProcessor, markerRecorder));
    }

    @Override
    protected boolean bufferIfNeccessary(Message msg) {
        // If the switchover buffer takes the message, the handover buffer is never asked.
        if (switchoverBufferingSupport.bufferIfNecessary(msg)) return true;
        if (handoverBufferingSupport.bufferIfNecessary(msg)) return true;
        return false;
    }

    /**
     * Returns the ids of buffers the handover processor currently holds open.
     */
    protected Collection<String> getActiveDownstreamMigrationUids() {
        return handoverBufferingSupport.getActiveBufferIds();
    }
}

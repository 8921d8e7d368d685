package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.node.api.NodeId;

/**
 * The client-gateway context as seen by the project's own gateways, which also need the LPP's
 * address and raw monitor messages.
 */
public interface ClientGatewayContextInternal extends ClientGatewayContext {

    /** the address of the node hosting the LPP */
    public NodeId getAddress();

    /** whether the hosting node is still running */
    public boolean isRunning();

    /** sends an already built message to the monitor */
    public void emitMonitorMessage(Message m);
}

package com.soltator.monterey.network.lpp;

import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;

/**
 * LPP that satellite LPPs connect to: it sends the satellites' requests on to its router, and
 * passes the replies, broadcasts and management messages back to the satellites (through a
 * {@link HubLppBackend}).
 */
public class HubLppNodeProcessor extends LppNodeProcessor {

    private HubLppBackend hubBackend;

    @Override
    public void preAttach(Node node) {
        // Runs first, so the backend below is built only after the superclass's own attach steps.
        super.preAttach(node);

        hubBackend = new HubLppBackend(node, lppComms, rttReporter, messageStats);
        // Replaces the superclass's handler, so outgoing messages go to the satellites through the
        // backend.
        setMessageHandler(hubBackend.getToSatelliteMessageHandler());
        ((BasicNode)node).addProcessor(hubBackend.getFromSatelliteMessageProcessor());
    }

    @Override
    public void postDetach(Node node) {
        try {
            super.postDetach(node);
        } finally {
            // In finally, so the backend is disposed even when the superclass's detach throws.
            hubBackend.dispose();
        }
    }

    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId address) {
        // Describes this node as a hub, listing the satellites the backend knows of at this
        // moment.
        return new Dmn1MessageFactory.HubLppDescription(address, targetRouterAddress, hubBackend.getKnownSatellites(),
                getActiveDownstreamMigrationUids(), switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
    }
}

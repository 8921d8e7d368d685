package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.node.api.NodeId;

/**
 * The management node's provisioner: the async provisioner API, plus the node lifecycle events
 * the management node passes on so that provisioned resources can be matched to nodes and freed.
 */
interface ManagementNodeProvisioner extends Dmn1ProvisionerInternalAsync {

    /** A node has come online. */
    public void onNodeAdded(NodeSummary nodeSummary);

    /** A node has gone offline cleanly. */
    public void onNodeRemoved(NodeId nodeId);

    /** A node has been detected as down. */
    public void onNodeDown(NodeId nodeId);

    /** Stops any provisioning in progress. */
    public void release();
}

/*
 * Acts as both the asynchronous provisioner and the management-node provisioner when no cloud
 * environment is deployed. Every createNodesAt overload throws IllegalStateException and
 * findFuture returns null. Release and the node-added, node-removed and node-down callbacks do
 * nothing, so lifecycle events can be delivered to it with no effect.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

class NoCloudProvisionerAsync implements Dmn1ProvisionerInternalAsync, ManagementNodeProvisioner {

	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
		// Throws before any work starts, so no DmnFuture is returned and the failure reaches the
		// caller directly.
		throw new IllegalStateException("No cloud-environment deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext props) {
		throw new IllegalStateException("No cloud-environment deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext props) {
		throw new IllegalStateException("No cloud-environment deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
		throw new IllegalStateException("No cloud-environment deployed");
	}

	@Override
	public DmnFuture<?> findFuture(TaskId id) {
		return null;
	}

	@Override
	public void release() {
	}
	
	@Override
	public void onNodeAdded(NodeSummary nodeSummary) {
	}

	@Override
	public void onNodeRemoved(NodeId nodeId) {
	}

	@Override
	public void onNodeDown(NodeId node) {
	}
}

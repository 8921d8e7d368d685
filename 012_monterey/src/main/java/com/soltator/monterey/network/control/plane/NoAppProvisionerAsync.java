/*
 * Stands in as the asynchronous provisioner when no application is deployed. Every createNodesAt
 * overload throws IllegalStateException instead of creating nodes, and findFuture returns null for
 * any task id.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

public class NoAppProvisionerAsync implements Dmn1ProvisionerInternalAsync {

	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
		// Fails before any future is created, so the caller sees the error at once rather than
		// through a DmnFuture.
		throw new IllegalStateException("No application deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext props) {
		throw new IllegalStateException("No application deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext props) {
		throw new IllegalStateException("No application deployed");
	}

	@Override
	public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
		throw new IllegalStateException("No application deployed");
	}

	@Override
	public DmnFuture<?> findFuture(TaskId id) {
		return null;
	}
}

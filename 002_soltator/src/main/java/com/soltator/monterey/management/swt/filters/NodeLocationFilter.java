package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.annotation.NonNull;

/**
 * An inactive filter, or one with a null location, accepts every node.
 */
public class NodeLocationFilter extends AbstractFilter<NodeRecord> {

	private MontereyActiveLocation location;
	
	/**
	 * Creates a clear filter which accepts all node records. This can be
	 * customized at a later time, and will take effect once it is made active.
	 */
	public NodeLocationFilter() {
		// Starts inactive, so calling setLocation afterwards notifies no one until the filter is
		// activated.
		this.setActive(false);
	}
	
	/**
	 * Creates a filter which only accepts those records that come from the
	 * specified location.
	 * 
	 * @param location Only nodes in this location are accepted. If {@code null}
	 *            accepts all nodes.
	 */
	public NodeLocationFilter(MontereyActiveLocation location) {
		this.location = location;
	}

	@Override
	public boolean accepts(NodeRecord subject) {
		if (!isActive()) return true;
		return (location != null) ? LocationUtils.containsNode(location, subject) : true;
	}

	@Override
	public String getDisplayName() {
		return "Filter("+(location == null ? "None" : location.getLocation().getDisplayName())+")";
	}

	public void setLocation(@NonNull MontereyActiveLocation location) {
		// Locations are compared by reference, so an equal but distinct location object still
		// triggers a notification.
		if (this.location == location) return;
		this.location = location;
		notifyListeners();
	}
	
	public MontereyActiveLocation getLocation() {
		return location;
	}
}

/*
 * Filters node records by geography: when the filter is active and has a location, a node passes
 * only if LocationUtils.containsNode places it in that location, otherwise every node passes.
 * Changing the location notifies the filter's listeners.
 */
package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.util.annotation.NonNull;

public class NodeGeographyFilter extends AbstractFilter<NodeRecord> {

	private MontereyActiveLocation location;
	
	/**
	 * Starts inactive, so accepts passes every node until the filter is activated.
	 */
	public NodeGeographyFilter() {
		setActive(false);
	}
	
	public NodeGeographyFilter(MontereyActiveLocation location) {
		this.location = location;
	}
	
	@Override
	public boolean accepts(NodeRecord subject) {
		if (!isActive())
			return true;
		// An active filter with no location still accepts every node.
		return location != null ? LocationUtils.containsNode(location, subject) : true;
	}

	@Override
	public String getDisplayName() {
		return "Filter("+(location==null ? "None" : location.getLocation().getDisplayName())+")";
	}
	
	public void setLocation(@NonNull MontereyActiveLocation location){
		// Compares by identity, so setting the same instance again sends no listener notification.
		if (this.location == location)
			return;
		this.location = location;
		notifyListeners();
	}
	
	public MontereyActiveLocation getLocation() {
		return location;
	}
}

/*
 * Static factories for node-record filters: a shared filter that accepts everything, plus builders
 * for location, type or combined type-and-location filters.
 */
package com.soltator.monterey.management.swt.filters;

import com.soltator.monterey.control.api.NodeRecord;

public class CdmNodeFilter {

	public static final Filter<NodeRecord> ACCEPT_ALL = new AbstractFilter<NodeRecord>() {
		public boolean accepts(NodeRecord subject) {
			return true;
		}
		
		public String getDisplayName() {
			return "All Nodes";
		}
	};
	
	public static Filter<NodeRecord> forGeographies() {
		Filter<NodeRecord> filter = new NodeLocationFilter();
		return filter;
	}
	
	public static Filter<NodeRecord> forTypes() {
		Filter<NodeRecord> filter = new NodeTypeFilter();
		return filter;
	}
	
	/**
	 * The composite accepts a record only if both children do. Both children start inactive, so it
	 * accepts everything until one is enabled.
	 */
	public static Filter<NodeRecord> forGeographiesAndTypes() {
		CompositeFilter<NodeRecord> filter = new CompositeFilter<NodeRecord>();
		filter.addChild(new NodeTypeFilter());
		filter.addChild(new NodeLocationFilter());
		return filter;
	}
	
	private CdmNodeFilter() {}
}

/*
 * Declares a contract for setting and clearing key/value properties and for registering workrate
 * contributors, plus a helper that builds workrate item names under one fixed prefix.
 */
package com.soltator.monterey.network.api;

import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.util.annotation.StagingApi;

@StagingApi
public interface MetricSupport {

	public static class PropertiesWorkrateItemNameFactory {
		private static final String APP_PROPERTIES_WORKRATE_ITEM_PREFIX = "com.soltator.appspecific.properties";
		
		public static String forLpp() {
			return APP_PROPERTIES_WORKRATE_ITEM_PREFIX+".lpp";
		}
		
		/**
		 * For example, segment "orders" yields the prefix followed by ".segment.orders"; a null
		 * name appends the text "null".
		 */
		public static String forSegment(String segmentName) {
			return APP_PROPERTIES_WORKRATE_ITEM_PREFIX+".segment."+segmentName;
		}
	}
	
	public void setProperty(String key, String value);
	
	public void clearProperty(String key);
	
	public void registerWorkrateContributor(WorkrateContributor workrateContributor);
	
	public void unregisterWorkrateContributor(WorkrateContributor workrateContributor);
}

/*
 * Looks up application factories as OSGi services by component name, using the classloading
 * context from the given properties. Each call builds a fresh BundleManager and asks it for a
 * service of the factory interface, filtered by component name; for example, the name "fx" gives
 * the filter "(component.name=fx)". The service that comes back is cast to the factory interface.
 */
package com.soltator.monterey.network.basic;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.osgi.BundleManager;

public class MontereyAppFactoryLoader {

	public static LppClientGatewayFactory loadClientGatewayFactory(String exportedComponentName, PropertiesContext props) {
		BundleManager bundleManager = new BundleManager(props.getClassloadingContext());
		
		return (LppClientGatewayFactory) bundleManager.loadService(
				LppClientGatewayFactory.class, 
				LppClientGatewayFactory.class.getName(), 
				"(component.name="+exportedComponentName+")", 
				exportedComponentName);
	}

	/**
	 * Same lookup as loadClientGatewayFactory, but for segment service factories.
	 */
	public static MediationSegmentServiceFactory loadSegmentServiceFactory(String exportedComponentName, PropertiesContext props) {
		BundleManager bundleManager = new BundleManager(props.getClassloadingContext());
		
		return (MediationSegmentServiceFactory) bundleManager.loadService(
				MediationSegmentServiceFactory.class, 
				MediationSegmentServiceFactory.class.getName(), 
				"(component.name="+exportedComponentName+")", 
				exportedComponentName);
	}

}

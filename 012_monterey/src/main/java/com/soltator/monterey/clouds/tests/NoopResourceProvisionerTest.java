/*
 * Checks that a provisioner made by the no-op factory reports exactly the locations it was given,
 * each tied to the supplied account. Both tests share one helper. The first test builds the
 * factory directly. The second looks the factory up as an OSGi service by component name and is
 * marked as a skipped plugin test. The helper passes null for the bundle manager and the node
 * creation coordinator, so the test relies on the no-op factory not needing either.
 */
package com.soltator.monterey.clouds.tests;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.monterey.provisioning.noop.NoopResourceProvisionerFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.osgi.BundleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

/** tests that the {@link ResourceProvisioner} created by the {@link NoopResourceProvisionerFactory} 
 * returns the supplied locations as its active locations. */
public class NoopResourceProvisionerTest extends CloudsoftThreadMonitoringTestFixture {

	@Test
	public void testNoopResourceProvisionerReturnsLocations() {
		NoopResourceProvisionerFactory factory = new NoopResourceProvisionerFactory();		
		runResourceProvisionerReturnsSuppliedLocations(factory);
	}

	@Test
	@SkippedTest("Plugin test")
	public void testAsPluginTestNoopResourceProvisionerReturnsLocations() {
		// The bundle context from the activator, together with this class's loader, lets the
		// BundleManager resolve services registered in the OSGi framework.
		ClassLoadingContext classLoadingContext = new OsgiClassLoadingContextFromBundle(Activator.getBundleContext(), NoopResourceProvisionerTest.class.getClassLoader());
		BundleManager bundleManager = new BundleManager(classLoadingContext);
		
		String provisionerId = NoopResourceProvisionerFactory.MONTEREY_PROVISIONER_ID;
		// The LDAP-style filter "(component.name=<id>)" selects the service whose component name
		// equals the no-op provisioner id, and the result is cast to the factory interface.
		ResourceProvisionerFactory factory = (ResourceProvisionerFactory) bundleManager.loadService(ResourceProvisionerFactory.class, ResourceProvisionerFactory.class.getName(), "(component.name="+provisionerId+")", provisionerId);
		runResourceProvisionerReturnsSuppliedLocations(factory);
	}

	private void runResourceProvisionerReturnsSuppliedLocations(ResourceProvisionerFactory factory) {
		CloudAccountDto account = new CloudAccountDto(new CloudAccountIdImpl("accid"), "noop-provisioner");
		// A single location whose provisioner id is the no-op factory's own id, with the same
		// provider string as the account.
		Collection<MontereyLocation> locations = Arrays.asList( 
			new MontereyLocation[] {new MontereyLocationBuilder("mylocid")
					.withProvider("noop-provisioner")
					.withAbbr("myabbr")
					.withDisplayName("mydispname")
					.withMontereyProvisionerId(NoopResourceProvisionerFactory.MONTEREY_PROVISIONER_ID)
					.build()});
		// An empty Properties object, so the provisioner gets no configuration values.
		ProvisioningConfigDto config = new ProvisioningConfigDto(new Properties());
		
		// The casts fix the static type of each null argument.
		ResourceProvisioner provisioner = factory.newProvisioner(account, locations, config, (BundleManager) null, "mynetworkId", (NodeCreationCoordinator) null);

		Collection<MontereyActiveLocation> actualActiveLocations = provisioner.getActiveLocations();
	    
	    Collection<MontereyLocation> actualLocations = new ArrayList<MontereyLocation>();
	    // Every active location must carry the account id "accid", and the plain location inside
	    // it is collected for the comparison below.
	    for (MontereyActiveLocation actualActiveLocation : actualActiveLocations) {
	        Assert.assertEquals("accid", actualActiveLocation.getAccount().getId());
	        actualLocations.add(actualActiveLocation.getLocation());
	    }
	    // Passes only if the returned locations match the single supplied one.
	    AssertUtils.assertCollectionsEquals(locations, actualLocations);
	}

}

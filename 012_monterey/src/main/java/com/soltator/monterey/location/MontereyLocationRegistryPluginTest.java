/*
 * Loads the location registry as a service through a BundleManager and checks the entry registered
 * as "simulator.london". The registry is fetched in setUp before each test with the default class
 * loading context. The class is marked as a skipped test.
 */
package com.soltator.monterey.location;

import com.soltator.junit.annotations.SkippedTest;
import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

@SkippedTest
public class MontereyLocationRegistryPluginTest {

    private MontereyLocationRegistry locationRegistry;
    
    @Before
    public void setUp() throws Exception {
        ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        BundleManager bundleManager = new BundleManager(classloadingContext);
        // The null filter and null id mean the service is looked up by the registry's interface
        // name alone.
        locationRegistry = (MontereyLocationRegistry) bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), (String)null, (String)null);
    }

    @Test
    public void testLookupLocationForSimulatorLondon() throws Exception {
        MontereyLocation london = locationRegistry.getLocation("simulator.london");
        Assert.assertNotNull(london);
        
        Assert.assertEquals("London", london.getDisplayName());
        Assert.assertEquals("simulator.london", london.getId());
        Assert.assertEquals("ldn", london.getAbbr());
        // The expected ISO code is the literal string "GB-".
        Assert.assertEquals(new HashSet<String>(Arrays.asList("GB-")), london.getIso3166Codes());
        Assert.assertEquals(TimeZone.getTimeZone("Europe/London"), london.getTimeZone());
        // This entry has four coordinates, not the two used in the other location tests.
        AssertUtils.assertArraysEqual(new double[] {0.0, 1.0, 0.0, 2.0}, london.getMontereyNormalisedCoordinates());
        Assert.assertEquals("simulator", london.getProvider());
        Assert.assertEquals("ldn", london.getProviderLocationId());
        // For this entry the provider id is a fully qualified factory class name.
        Assert.assertEquals("com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory", london.getMontereyProviderId());
    }
    
}

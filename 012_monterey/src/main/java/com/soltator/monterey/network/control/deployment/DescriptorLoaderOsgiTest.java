/*
 * Tests how DescriptorLoader.loadDescriptor handles OSGi paths of the form
 * osgi:bundle:resourcePath. An existing resource in the test bundle must produce a descriptor, a
 * missing one must throw IOException, and paths with the wrong number of colons must throw
 * IllegalArgumentException.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.junit.annotations.WorkInProgressTest;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

@WorkInProgressTest
public class DescriptorLoaderOsgiTest {

    private final String osgiPrefix = "osgi:";
    private final String bundleName = "com.soltator.monterey.management.tests";

    @Test
    public void testLoadOsgiResource() throws Exception {
        String resourcePath = "com/soltator/monterey/network/control/deployment/ExampleAdvancedAppDescriptor.conf";
        // Gives
        // "osgi:com.soltator.monterey.management.tests:com/.../ExampleAdvancedAppDescriptor.conf",
        // which has exactly two colons.
        String osgiPath = osgiPrefix + bundleName + ":" + resourcePath;
        Assert.assertNotNull(DescriptorLoader.loadDescriptor(osgiPath));
    }
    
    @Test
    public void testLoadOsgiNonExistantResource() throws Exception {
        String resourcePath = "doesnotexist";
        String osgiPath = osgiPrefix + bundleName + ":" + resourcePath;
        // With no matching resource, the lookup returns no URLs, and findResource then throws
        // IOException.
        try {
            DescriptorLoader.loadDescriptor(osgiPath);
            Assert.fail();
        } catch (IOException e) {
        }
    }
    
    @Test
    public void testMalformedOsgiPath() throws Exception {
        // A well-formed path has two colons. These cases have one with an empty rest, three, and
        // one, and each must be rejected.
        try {
            DescriptorLoader.loadDescriptor(osgiPrefix);
            Assert.fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            DescriptorLoader.loadDescriptor(osgiPrefix + "too:many:colons");
            Assert.fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            DescriptorLoader.loadDescriptor(osgiPrefix + "toofewcolons");
            Assert.fail();
        } catch (IllegalArgumentException e) {
        }
    }
    
}

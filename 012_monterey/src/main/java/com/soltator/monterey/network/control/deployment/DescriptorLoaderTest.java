/*
 * Tests the two non-OSGi routes into DescriptorLoader: a relative string path resolved as a file
 * against the working directory, and the URL overload given a classpath URL. Both only check that
 * a descriptor comes back.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.junit.annotations.WorkInProgressTest;

import java.net.URL;

import org.junit.Assert;
import org.junit.Test;

@WorkInProgressTest
public class DescriptorLoaderTest {

    @Test
    public void testLoadFromResourcePath() throws Exception {
        // The path has no protocol, so it takes the file branch and must exist relative to the
        // working directory.
        String resourcePath = "resources/ExampleAdvancedAppDescriptor.conf";
        Assert.assertNotNull(DescriptorLoader.loadDescriptor(resourcePath));
    }
    
    @Test
    public void testLoadFromUrl() throws Exception {
        String resourcePath = "ExampleAdvancedAppDescriptor.conf";
        // The classpath lookup supplies a URL for the overload that skips findResource.
        URL resourceUrl = DescriptorLoaderTest.class.getClassLoader().getResource(resourcePath);
        Assert.assertNotNull(DescriptorLoader.loadDescriptor(resourceUrl));
    }
}

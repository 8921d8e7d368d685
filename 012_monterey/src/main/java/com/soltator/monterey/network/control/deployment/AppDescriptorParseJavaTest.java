/*
 * Tests that DescriptorParser.parseDeploymentDescriptor turns descriptor text into the expected
 * MontereyDeploymentDescriptor. Each test gets its descriptor from one of two helpers:
 * parseDescriptorFromFile wraps a classpath resource in a Reader, and parseDescriptorFromString
 * wraps a literal in a StringReader. The tests then check parsed values such as gateway and
 * segment-service names, segment records and resilience settings. Several tests pin the defaults
 * applied when a key is omitted. The external LPPS mode depends on whether clientGateway is
 * present: gateway only gives NONE, gateway plus allowExternalLpps true gives ALLOW, and
 * allowExternalLpps true alone gives EXCLUSIVE. Descriptors with no gateway and no external LPPS
 * must fail with DescriptorInitializationException.
 */
package com.soltator.monterey.network.control.deployment;

import com.soltator.junit.annotations.WorkInProgressTest;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.location.constraints.GroovyLocationConstraint;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class AppDescriptorParseJavaTest {

    /**
     * Resource names are looked up through the test class's class loader, so these conf files must
     * sit at the root of the test classpath; main also reads them.
     */
    static final String EXAMPLE_SIMPLE_APP_DESCRIPTOR_CONF = "ExampleSimpleAppDescriptor.conf";
    static final String EXAMPLE_ADVANCED_APP_DESCRIPTOR_CONF = "ExampleAdvancedAppDescriptor.conf";

    @WorkInProgressTest
    @Test
    public void testSimpleExampleDescriptor() throws IOException {
        MontereyDeploymentDescriptor d = parseDescriptorFromFile(EXAMPLE_SIMPLE_APP_DESCRIPTOR_CONF);
        Assert.assertEquals("BP", d.getInitialSegments().iterator().next().getUid());
    }
    
    @WorkInProgressTest
    @Test
    public void testAdvancedExampleDescriptor() throws IOException {
        MontereyDeploymentDescriptor d = parseDescriptorFromFile(EXAMPLE_ADVANCED_APP_DESCRIPTOR_CONF);
        // The file lists several segments, and the assertion on the third element depends on the
        // iteration order of the collection the descriptor returns.
        Iterator<? extends SegmentSummary> si = d.getInitialSegments().iterator();
        si.next();
        si.next();
        Assert.assertEquals("SEG3", si.next().getUid());

        Assert.assertEquals("MyBotsConfigService", d.getBotSetupService());
        // The same bundle name comes first in both the application bundle list and the management
        // bundle list, while the two lists have different sizes (2 and 3).
        Assert.assertEquals("net.ezbrokerage.monterey.appAndMgmtBundle", d.getApplicationDescriptor().getBundles().iterator().next());
        Assert.assertEquals("net.ezbrokerage.monterey.appAndMgmtBundle", d.getManagementBundles().iterator().next());
        Assert.assertEquals("wrong list of app bundles: "+d.getApplicationDescriptor().getBundles(), 2, d.getApplicationDescriptor().getBundles().size());
        Assert.assertEquals(3, d.getManagementBundles().size());
        
        Assert.assertEquals(ResilienceMode.LOSSLESS, d.getResilience().getMode());
        Assert.assertEquals(2, d.getResilience().getNumReplicas());
        Assert.assertEquals("my.resilienceStrategy", d.getResilience().getStrategy());
    }

    @Test
    public void testParseDescriptor() throws Exception {
        // Descriptor grammar as used here: a MontereyApplication block of keyword-and-quoted-value
        // lines, with a nested segments block whose add lines declare initial segments.
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "segments {\n" +
                "add \"seg1\"\n" +
                "}\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals("MyClientGateway", d.getApplicationDescriptor().getClientGatewayFactoryName());
        // seg1 has no override of its own, so asking for its segment service falls back to the
        // top-level segmentService default.
        Assert.assertEquals("MyDefaultSegServ", d.getApplicationDescriptor().getSegmentServiceFactoryName("seg1"));
        assertSegmentSet(Collections.singleton("seg1"), d.getInitialSegments());
        // With no resilience or allowExternalLpps line, both modes default to NONE.
        Assert.assertEquals(ResilienceMode.NONE, d.getResilience().getMode());
        Assert.assertEquals(ExternalLppsMode.NONE, d.getExternalLppsMode());
    }

    @Test
    public void testParseDescriptorAllowingExternalLpps() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "allowExternalLpps true\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals("MyClientGateway", d.getApplicationDescriptor().getClientGatewayFactoryName());
        // A clientGateway together with allowExternalLpps true gives ALLOW, meaning both the
        // gateway and external LPPS are permitted.
        Assert.assertEquals(ExternalLppsMode.ALLOW, d.getExternalLppsMode());
    }

    @Test
    public void testParseDescriptorAllowingExclusivelyExternalLpps() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "allowExternalLpps true\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
         // Without a clientGateway, allowExternalLpps true gives EXCLUSIVE instead of ALLOW.
         Assert.assertEquals(ExternalLppsMode.EXCLUSIVE, d.getExternalLppsMode());
    }

    @Test
    public void testParseDescriptorWithoutClientGateway() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "allowExternalLpps false\n" +
        "}";
        // No gateway and external LPPS disabled leaves no client entry point, so parsing must
        // throw. Assert.fail puts the parsed descriptor's text into the failure message.
        try {
            MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
            Assert.fail(""+d);
        } catch (DescriptorParser.DescriptorInitializationException e) {
            // correct invalid : missing clientGateway
        }
    }

    @Test
    public void testParseEmptyDescriptor() throws Exception {
        // An empty block lacks even a clientGateway, so it is rejected just like the previous
        // case.
        String descriptor = "MontereyApplication {}";
        try {
            MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
            Assert.fail(""+d);
        } catch (DescriptorParser.DescriptorInitializationException e) {
            // correct invalid : no config
        }
    }
    
    @Test
    public void testParseResilienceReplicationMode() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "resilience ResilienceMode.LOSSLESS, replicas:23, replication:\"ASYNC\"\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals(ResilienceMode.LOSSLESS, d.getResilience().getMode());
        Assert.assertEquals(ResilienceReplicationMode.ASYNC, d.getResilience().getReplicationMode());
        Assert.assertEquals(23, d.getResilience().getNumReplicas());
    }

    @Test
    public void testParseResilienceWithoutReplicationMode() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "resilience ResilienceMode.LOSSLESS, replicas:23\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals(ResilienceMode.LOSSLESS, d.getResilience().getMode());
        // With the replication argument omitted, the replication mode defaults to SYNC.
        Assert.assertEquals(ResilienceReplicationMode.SYNC, d.getResilience().getReplicationMode());
        Assert.assertEquals(23, d.getResilience().getNumReplicas());
    }

    @Test
    public void testParseResilienceWithoutNumReplica() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "resilience ResilienceMode.LOSSLESS\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals(ResilienceMode.LOSSLESS, d.getResilience().getMode());
        Assert.assertEquals(ResilienceReplicationMode.SYNC, d.getResilience().getReplicationMode());
        // With replicas also omitted, the replica count defaults to 1 while the mode stays
        // LOSSLESS.
        Assert.assertEquals(1, d.getResilience().getNumReplicas());
    }

    @Test
    public void testParseApplicationName() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "applicationName \"MyAppName\"\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        Assert.assertEquals("MyAppName", d.getApplicationDescriptor().getApplicationName());
    }

    @Test
    public void testParseSimpleSegmentSummary() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "segments {\n" +
                "add \"seg1\"\n" +
                "}\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        SegmentSummary actual = d.getInitialSegments().iterator().next();
        // The expected record is built by hand, and its segmentService field is set to the
        // top-level default that the parser should copy into the segment.
        BasicSegmentRecord expected = new BasicSegmentRecord("seg1");
        expected.segmentService = "MyDefaultSegServ";
        Assert.assertEquals(1, d.getInitialSegments().size());
        assertSegmentSummaryEquals(expected, actual);
    }

    @Test
    public void testParseComplexSegmentSummary() throws Exception {
        String descriptor = "MontereyApplication {\n" +
                "clientGateway \"MyClientGateway\"\n" +
                "segmentService \"MyDefaultSegServ\"\n" +
                "segments {\n" +
                "add \"seg1\", " +
                "segmentService:\"MyOverridenSegServ\", " +
                "tags:[\"tag1\",\"tag2\"], " +
                "description:\"MyDescription\", " +
                "location:\"startsWith('a')\", " +
                "params:[\"key1\":\"val1\",\"key2\":\"val2\"]" +
                "}\n" +
                "}";
        MontereyDeploymentDescriptor d = parseDescriptorFromString(descriptor);
        SegmentSummary actual = d.getInitialSegments().iterator().next();
        BasicSegmentRecord expected = new BasicSegmentRecord("seg1");
        expected.segmentService = "MyOverridenSegServ";
        expected.setTags(ImmutableSet.of("tag1", "tag2"));
        expected.setDescription("MyDescription");
        // Checking the location constraint relies on GroovyLocationConstraint equality for two
        // instances built from the same expression text.
        expected.setLocationConstraint(new GroovyLocationConstraint("startsWith('a')"));
        expected.setParams(ImmutableMap.of("key1", "val1", "key2", "val2"));
        Assert.assertEquals(1, d.getInitialSegments().size());
        assertSegmentSummaryEquals(expected, actual);
    }

    /**
     * Compares the records field by field, including the segmentService field, which is reachable
     * only through the cast. The cast throws ClassCastException if the parser returns another
     * SegmentSummary implementation.
     */
    private void assertSegmentSummaryEquals(BasicSegmentRecord expected, SegmentSummary actual) throws Exception {
        Assert.assertEquals(expected.getUid(), actual.getUid());
        Assert.assertEquals(expected.getDisplayName(), actual.getDisplayName());
        Assert.assertEquals(expected.getDescription(), actual.getDescription());
        Assert.assertEquals(expected.getLocationConstraint(), actual.getLocationConstraint());
        Assert.assertEquals(expected.getTags(), actual.getTags());
        Assert.assertEquals(expected.getParams(), actual.getParams());
        Assert.assertEquals(expected.segmentService, ((BasicSegmentRecord)actual).segmentService);
    }

    /**
     * Compares UIDs as sets and then compares sizes, so duplicates are caught. For example,
     * expected {seg1} against two records both named seg1 gives equal sets but sizes 1 and 2, and
     * the test fails.
     */
    private void assertSegmentSet(Collection<String> expected, Collection<? extends SegmentSummary> actual) {
        Set<String> actualUids = new HashSet<String>();
        for (SegmentSummary summary : actual) {
            actualUids.add(summary.getUid());
        }
        Assert.assertEquals(new HashSet<String>(expected), actualUids);
        Assert.assertEquals(expected.size(), actual.size());
    }
    
    private static MontereyDeploymentDescriptor parseDescriptorFromFile(String filename) {
        // The name is resolved from the classpath root, and a missing resource gives a null
        // stream.
        InputStream resourceAsStream = AppDescriptorParseJavaTest.class.getClassLoader().getResourceAsStream(filename);
        Reader reader = new InputStreamReader(resourceAsStream);
        // The file name is passed as the descriptor's name in the parser's second argument.
        return DescriptorParser.parseDeploymentDescriptor(reader, filename);
    }

    private static MontereyDeploymentDescriptor parseDescriptorFromString(String descriptor) {
        StringReader reader = new StringReader(descriptor);
        // String-built descriptors have no source, so an empty name is passed.
        return DescriptorParser.parseDeploymentDescriptor(reader, "");
    }
    
    /**
     * Prints the toString of both example descriptors for manual inspection outside JUnit.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("SIMPLE ------\n"+parseDescriptorFromFile(EXAMPLE_SIMPLE_APP_DESCRIPTOR_CONF));
        System.out.println("ADVANCED ------\n"+parseDescriptorFromFile(EXAMPLE_ADVANCED_APP_DESCRIPTOR_CONF));
    }
}

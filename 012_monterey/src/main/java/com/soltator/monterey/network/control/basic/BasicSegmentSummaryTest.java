/*
 * Unit tests that check segment summaries come back equal, by equals, after the copy constructor,
 * a Gson round trip and Java serialization. Each case builds a summary from an id, tags, a
 * property map, display name, description and a location constraint, then compares it with the
 * result.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentSummary;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.util.SerializationUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.javalang.JavaClassLoadingContext;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class BasicSegmentSummaryTest {

    @Test
    public void testSegmentSummaryCopyConstructor() throws Exception {
        // Cases cover a null versus a set description, empty versus populated tags and map, and
        // the any-location constraint versus a Groovy one, so the copy constructor and equals are
        // checked for each kind of field.
        assertCopyEquals(new BasicSegmentSummary("a", (Set<String>)Collections.<String>emptySet(), Collections.<String,String>emptyMap(), "a", null, LocationConstraint.ANY_LOCATION));
        assertCopyEquals(new BasicSegmentSummary("a", (Set<String>)Collections.<String>emptySet(), Collections.<String,String>emptyMap(), "display", "descr", LocationConstraint.ANY_LOCATION));
        assertCopyEquals(new BasicSegmentSummary("a", CollectionsUtils.<String>makeHashSet("tag1", "tag2"), Collections.<String,String>singletonMap("myKey", "myValue"), "display", "descr", LocationConstraint.ANY_LOCATION));
        assertCopyEquals(new BasicSegmentSummary("a", (Set<String>)Collections.<String>emptySet(), Collections.<String,String>emptyMap(), "display", "descr", LocationConstraintFactory.newGroovyConstraint("1==1")));
    }

    private void assertCopyEquals(SegmentSummary original) throws Exception {
        // Copies through the SegmentSummary interface type, and passes only if equals compares
        // field values rather than identity.
        Assert.assertEquals(original, new BasicSegmentSummary(original));
    }
    
    @Test
    public void testGsonSerialization() {
        // The serializer is built with the test's own class loader.
        GsonSerializer gsonSerializer = new GsonSerializer(new JavaClassLoadingContext(getClass().getClassLoader()));
        Gson gson = gsonSerializer.getGson();

        SegmentSummary orig = SegmentSummary.Factory.newInstance("myid", new HashSet<String>(Arrays.asList("tag1", "tag2")), Collections.singletonMap("myKey", "myValue"), "mydisplayname", "mydescription", LocationConstraintFactory.newGroovyConstraint("startsWith('/US/')"));
        // Reads back as the SegmentSummary interface, which plain Gson cannot instantiate, so this
        // also checks that the serializer's Gson produces a concrete summary for it.
        SegmentSummary result = gson.fromJson(gson.toJson(orig), SegmentSummary.class);
        
        Assert.assertEquals(orig, result);
    }
    
    @Test
    public void testSerializationWithGroovyConstraint() {
        SegmentSummary orig = SegmentSummary.Factory.newInstance("myid", new HashSet<String>(Arrays.asList("tag1", "tag2")), Collections.singletonMap("myKey", "myValue"), "mydisplayname", "mydescription", LocationConstraintFactory.newGroovyConstraint("startsWith('/US/')"));
        // Round-trips through a byte array and back with the test's class loader, checking that
        // the Groovy constraint survives Java serialization intact.
        byte[] bytes = SerializationUtils.serialize(orig);
        Object result = SerializationUtils.deserialize(bytes, getClass().getClassLoader());
        
        Assert.assertEquals(orig, result);
    }

}

/*
 * Builds locations with MontereyLocationBuilder and checks what the getters and raw metadata
 * return. The tests cover the named properties, metadata written by key path, and a Foo value read
 * back both raw and through a TypedKey. The metadata test traces how paths nest, merge and
 * overwrite.
 */
package com.soltator.monterey.location;

import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.jsonable.TypedKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class MontereyLocationTest {

    @Test
    public void testMontereyLocationWithBasicProperties() throws Exception {
        // The builder's withMontereyProvisionerId value is read back through
        // getMontereyProviderId.
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withDisplayName("MyDisplayName")
            .withAbbr("MyAbbr")
            .withIso3166Codes("GB", "US")
            .withTimeZone("America/New_York")
            .withMontereyNormalisedCoordinates(0.1, 0.2)
            .withProvider("MyProvider")
            .withProviderLocationId("MyProviderLocationId")
            .withMontereyProvisionerId("MyMontereyProvisionerId")
            .build();
        
        Assert.assertEquals("MyId", loc.getId());
        Assert.assertEquals("MyDisplayName", loc.getDisplayName());
        Assert.assertEquals("MyAbbr", loc.getAbbr());
        // The codes passed as varargs come back as a set, so order and duplicates do not matter.
        Assert.assertEquals(new HashSet<String>(Arrays.asList("GB", "US")), loc.getIso3166Codes());
        Assert.assertEquals(TimeZone.getTimeZone("America/New_York"), loc.getTimeZone());
        AssertUtils.assertArraysEqual(new double[] {0.1, 0.2}, loc.getMontereyNormalisedCoordinates());
        Assert.assertEquals("MyProvider", loc.getProvider());
        Assert.assertEquals("MyProviderLocationId", loc.getProviderLocationId());
        Assert.assertEquals("MyMontereyProvisionerId", loc.getMontereyProviderId());
    }

    @Test
    public void testMontereyLocationWithExtraSimpleMetadata() throws Exception {
        // Each path element is one level of nesting. Paths sharing a first key, such as c.ca and
        // c.cb, merge into one map. Repeating a path, as for e and f.fa, keeps the last value.
        // g.ga.gaa builds three levels.
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withMetadata(new String[] {"a"}, "val a")
            .withMetadata(new String[] {"b","ba"}, "val b ba")
            .withMetadata(new String[] {"c","ca"}, "val c ca")
            .withMetadata(new String[] {"c","cb"}, "val c cb")
            .withMetadata(new String[] {"d"}, Collections.singletonMap("da", "val d da"))
            .withMetadata(new String[] {"e"}, "val to be overwritten")
            .withMetadata(new String[] {"e"}, "val e")
            .withMetadata(new String[] {"f","fa"}, "val to be overwritten")
            .withMetadata(new String[] {"f","fa"}, "val f fa")
            .withMetadata(new String[] {"g","ga", "gaa"}, "val g ga gaa")
            .build();

        // A LinkedHashMap keeps this listing readable, but Map.equals ignores order, so the check
        // does not depend on insertion order.
        Map<String,Object> expected = new LinkedHashMap<String,Object>();
        expected.put("a", "val a");
        expected.put("b", Collections.singletonMap("ba", "val b ba"));
        expected.put("c", CollectionsUtils.makeMap(
                    CollectionsUtils.pair("ca", "val c ca"), 
                    CollectionsUtils.pair("cb", "val c cb")));
        // A map given directly as a value under d is equal to the nested map that a two-element
        // path such as b.ba builds.
        expected.put("d", Collections.singletonMap("da", "val d da"));
        expected.put("e", "val e");
        expected.put("f", Collections.singletonMap("fa", "val f fa"));
        expected.put("g", Collections.singletonMap("ga", Collections.singletonMap("gaa", "val g ga gaa")));
        
        Assert.assertEquals(expected, loc.getRawMetadata());
    }
    
    @Test
    public void testMontereyLocationWithExtraComplexRawTypedMetadata() throws Exception {
    	Foo foo = new Foo(123, "abc");
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withMetadata(new String[] {"a"}, foo)
            .build();

        // Without serialization the raw metadata holds the Foo object itself, not a map of its
        // fields as after the JSON round trip.
        Assert.assertEquals(Collections.singletonMap("a", foo), loc.getRawMetadata());
    }

    @Test
    public void testMontereyLocationWithExtraComplexStronglyTypedMetadata() throws Exception {
    	Foo foo = new Foo(123, "abc");
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withMetadata(new String[] {"a"}, foo)
            .build();

        // With no serialization involved, the TypedKey on path {"a"} returns a Foo equal to the
        // stored one.
        Assert.assertEquals(foo, loc.get(new TypedKey<Foo>(new String[] {"a"}, Foo.class)));
    }
}

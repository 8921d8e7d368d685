/*
 * Round-trips locations through JSON with a Gson instance that carries the project's adapters,
 * then compares the result with the original. One test covers the null location, one a fully
 * populated location, and one a Foo value stored as metadata. The Foo test shows that after JSON
 * the metadata holds a plain map of Foo's fields, which a TypedKey converts back into a Foo. The
 * two static helpers hold the shared serialize-compare logic.
 */
package com.soltator.monterey.location;

import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.impl.MontereyLocationImpl;
import com.soltator.util.jsonable.GsonBuilderHelper;
import com.soltator.util.jsonable.TypedKey;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Assert;
import org.junit.Test;

public class MontereyLocationJsonTest {

    /**
     * Created once when the class loads, with the adapters from GsonBuilderHelper added before
     * create().
     */
    private static Gson gson = GsonBuilderHelper.contributeAdapters(new GsonBuilder()).create();
    
    @Test
    public void testNullMontereyLocation() throws Exception {
        // The NULL_LOCATION constant must come back with every compared property equal.
        assertMontereyLocationIdenticalAfterJsonSerialization(MontereyLocationImpl.NULL_LOCATION);
    }
    
    @Test
    public void testMontereyLocation() throws Exception {
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withDisplayName("MyDisplayName")
            .withAbbr("MyAbbr")
            .withIso3166Codes("GB", "US")
            .withTimeZone("America/New_York")
            .withMontereyNormalisedCoordinates(0.1, 0.2)
            .withProvider("MyProvider")
            .withProviderLocationId("MyProviderLocationId")
            .withMontereyProvisionerId("MyMontereyProvisionerId")
            .withMetadata(new String[] {"a"}, "val a")
            .withMetadata(new String[] {"b", "ba"}, 123)
            .build();
        assertMontereyLocationIdenticalAfterJsonSerialization(loc);
    }
    
    @Test
    public void testMontereyLocationAsStronglyTypedMetadataViaJson() throws Exception {
    	Foo foo = new Foo(123, "abc");
    	
        MontereyLocation loc = new MontereyLocationBuilder("MyId")
            .withMetadata(new String[] {"a"}, foo)
            .build();
        
        MontereyLocation deserializedLoc = serializeAndDeserialize(loc);
        // JSON keeps no Java class, so the Foo comes back as a map keyed by its field names a and
        // b.
        Assert.assertEquals(
        		ImmutableMap.of("a", 123, "b", "abc"), 
        		deserializedLoc.getRawMetadata().get("a"));
        // A TypedKey with the path {"a"} and Foo.class turns that map back into a Foo, which
        // equals the original because Foo.equals compares a and b.
        Assert.assertEquals(
        		foo, 
        		deserializedLoc.get(new TypedKey<Foo>(new String[] {"a"}, Foo.class)));
    }
    
    /**
     * Each getter is compared in turn, and loc.toString() is the failure message, so a failure
     * shows the whole source location.
     */
    public static void assertMontereyLocationIdenticalAfterJsonSerialization(MontereyLocation loc) throws Exception {
        MontereyLocation deserializedLoc = serializeAndDeserialize(loc);
        
        Assert.assertEquals(loc.toString(), loc.getId(), deserializedLoc.getId());
        Assert.assertEquals(loc.toString(), loc.getInherits(), deserializedLoc.getInherits());
        Assert.assertEquals(loc.toString(), loc.getAbbr(), deserializedLoc.getAbbr());
        Assert.assertEquals(loc.toString(), loc.getDisplayName(), deserializedLoc.getDisplayName());
        Assert.assertEquals(loc.toString(), loc.getIso3166Codes(), deserializedLoc.getIso3166Codes());
        Assert.assertEquals(loc.toString(), loc.getTimeZone(), deserializedLoc.getTimeZone());
        Assert.assertEquals(loc.toString(), loc.getProvider(), deserializedLoc.getProvider());
        Assert.assertEquals(loc.toString(), loc.getProviderLocationId(), deserializedLoc.getProviderLocationId());
        // Coordinates may be null, as on the null location, and then must stay null rather than
        // become an array.
        if (loc.getMontereyNormalisedCoordinates() == null) {
            Assert.assertNull(loc.toString(), deserializedLoc.getMontereyNormalisedCoordinates());
        } else {
            AssertUtils.assertArraysEqual(loc.toString(), loc.getMontereyNormalisedCoordinates(), deserializedLoc.getMontereyNormalisedCoordinates());
        }
        Assert.assertEquals(loc.toString(), loc.getMontereyProviderId(), deserializedLoc.getMontereyProviderId());
        // JSON carries no Java numeric type, so a value such as the 123 under b.ba may come back
        // as another Number class. That is why metadata uses this AssertUtils helper instead of
        // plain assertEquals.
        AssertUtils.assertEqualsAcceptingBigNumberEquality(loc.getRawMetadata(), deserializedLoc.getRawMetadata());
    }

    public static MontereyLocation serializeAndDeserialize(MontereyLocation loc) {
        // The JSON is printed with the source location so a failing round trip can be inspected.
        String json = gson.toJson(loc);
        System.out.println("loc="+loc+"; json="+json);
        // Parsed into the concrete MontereyLocationImpl class because Gson needs a class it can
        // instantiate, not the interface.
        MontereyLocation deserializedLoc = gson.fromJson(json, MontereyLocationImpl.class);
        return deserializedLoc;
    }
}

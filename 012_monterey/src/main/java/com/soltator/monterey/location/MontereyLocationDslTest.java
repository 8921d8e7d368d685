/*
 * Parses location definitions written in the locations DSL and checks the resulting objects. Each
 * test joins DSL lines into one string and passes it through a StringReader to
 * MontereyLocationsDsl.parse, which returns a map keyed by location id. The tests cover four
 * cases: a single location, single inheritance with and without overrides, inheritance from two
 * parents, and a parent marked not instantiable. Together they pin down how values and metadata
 * flow from parents into children.
 */
package com.soltator.monterey.location;

import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class MontereyLocationDslTest {

    @Test
    public void testParseMontereyLocationSimple() throws Exception {
        // Each quoted id opens a block of fields, and iso3166Codes takes a comma-separated list.
        // The metadata("cloudsoft") block holds montereyProviderId and the coordinates list, which
        // have their own getters on the location.
        String locations = Joiner.on("\n").join(
                "locations {",
                "	\"MyId\" {",
                "		displayName \"MyDisplayName\"",
                "		abbr \"MyAbbr\"",
                "		iso3166Codes \"GB\",\"US\"",
                "		timezone \"America/New_York\"",
                "		provider \"MyProvider\"",
                "		providerLocationId \"MyProviderLocationId\"",
                "		metadata(\"cloudsoft\") {",
                "			montereyProviderId \"MyMontereyProviderId\"",
                "			montereyNormalisedCoordinates ([0.1,0.2])",
                "		}",
                "	}",
                "}");

        // The map is keyed by the quoted id, so "MyId" retrieves the single parsed location.
        Map<String,MontereyLocation> locs = MontereyLocationsDsl.parse(new StringReader(locations));
        MontereyLocation loc = locs.get("MyId");

        Assert.assertEquals(1, locs.size());
        Assert.assertEquals("MyId", loc.getId());
        // A location without an inherits clause reports an empty set, not null.
        Assert.assertEquals(Collections.emptySet(), loc.getInherits());
        Assert.assertEquals("MyAbbr", loc.getAbbr());
        Assert.assertEquals("MyDisplayName", loc.getDisplayName());
        Assert.assertEquals(ImmutableSet.of("GB","US"), loc.getIso3166Codes());
        Assert.assertEquals(TimeZone.getTimeZone("America/New_York"), loc.getTimeZone());
        Assert.assertEquals("MyProvider", loc.getProvider());
        Assert.assertEquals("MyProviderLocationId", loc.getProviderLocationId());
        // The [0.1,0.2] list in the metadata block comes back as a double array.
        AssertUtils.assertArraysEqual(new double[] {0.1,0.2}, loc.getMontereyNormalisedCoordinates());
        // Read from the cloudsoft metadata block but exposed through a dedicated getter.
        Assert.assertEquals("MyMontereyProviderId", loc.getMontereyProviderId());
    }
    
    @Test
    public void testParseMontereyLocationsWithInheritance() throws Exception {
        // MySub declares only its parent. MySubWithOverrides replaces abbr and two keys inside the
        // cloudsoft block while its block leaves out montereyNormalisedCoordinates. toOverride has
        // no getter and is checked through the raw metadata.
        String locations = Joiner.on("\n").join(
                "locations {",
                "	\"MySuper\" {",
                "		displayName \"MyDisplayName\"",
                "		abbr \"MyAbbr\"",
                "		iso3166Codes \"GB\",\"US\"",
                "		timezone \"America/New_York\"",
                "		provider \"MyProvider\"",
                "		providerLocationId \"MyProviderLocationId\"",
                "		metadata(\"cloudsoft\") {",
                "			montereyProviderId \"MyMontereyProviderId\"",
                "			montereyNormalisedCoordinates ([0.1,0.2])",
                "			toOverride \"toOverride value in super\"",
                "		}",
                "	}",
                "	\"MySub\" {",
                "		inherits \"MySuper\"",
                "	}",
                "	\"MySubWithOverrides\" {",
                "		inherits \"MySuper\"",
                "		abbr \"MyAbbr value in sub\"",
                "		metadata(\"cloudsoft\") {",
                "			montereyProviderId \"MyMontereyProviderId value in sub\"",
                "			toOverride \"toOverride value in sub\"",
                "		}",
                "	}",
                "}");

        Map<String,MontereyLocation> locs = MontereyLocationsDsl.parse(new StringReader(locations));
        MontereyLocation locSuper = locs.get("MySuper");
        MontereyLocation locSub = locs.get("MySub");
        MontereyLocation locSubWithOverrides = locs.get("MySubWithOverrides");

        Assert.assertEquals(3, locs.size());
        
        // Check super
        Assert.assertEquals("MySuper", locSuper.getId());
        Assert.assertEquals(Collections.emptySet(), locSuper.getInherits());
        Assert.assertEquals("MyDisplayName", locSuper.getDisplayName());
        Assert.assertEquals("MyMontereyProviderId", locSuper.getMontereyProviderId());
        // Raw metadata is a nested map keyed by block name, so the cloudsoft entry is cast to a
        // Map to read toOverride.
        Assert.assertEquals("toOverride value in super", ((Map<String,Object>)locSuper.getRawMetadata().get("cloudsoft")).get("toOverride"));
        
        Assert.assertEquals("MyAbbr", locSuper.getAbbr());
        Assert.assertEquals("MyDisplayName", locSuper.getDisplayName());
        Assert.assertEquals(ImmutableSet.of("GB","US"), locSuper.getIso3166Codes());
        Assert.assertEquals(TimeZone.getTimeZone("America/New_York"), locSuper.getTimeZone());
        Assert.assertEquals("MyProvider", locSuper.getProvider());
        Assert.assertEquals("MyProviderLocationId", locSuper.getProviderLocationId());
        AssertUtils.assertArraysEqual(new double[] {0.1,0.2}, locSuper.getMontereyNormalisedCoordinates());
        Assert.assertEquals("MyMontereyProviderId", locSuper.getMontereyProviderId());
        
        // Check sub-without-override
        Assert.assertEquals("MySub", locSub.getId());
        // getInherits lists the direct parent ids named in the block.
        Assert.assertEquals(Collections.singleton("MySuper"), locSub.getInherits());
        Assert.assertEquals("MyDisplayName", locSub.getDisplayName());
        Assert.assertEquals("MyMontereyProviderId", locSub.getMontereyProviderId());
        // A child with no metadata block of its own still exposes the parent's cloudsoft keys.
        Assert.assertEquals("toOverride value in super", ((Map<String,Object>)locSub.getRawMetadata().get("cloudsoft")).get("toOverride"));
        
        Assert.assertEquals("MyAbbr", locSub.getAbbr());
        Assert.assertEquals("MyDisplayName", locSub.getDisplayName());
        Assert.assertEquals(ImmutableSet.of("GB","US"), locSub.getIso3166Codes());
        Assert.assertEquals(TimeZone.getTimeZone("America/New_York"), locSub.getTimeZone());
        Assert.assertEquals("MyProvider", locSub.getProvider());
        Assert.assertEquals("MyProviderLocationId", locSub.getProviderLocationId());
        AssertUtils.assertArraysEqual(new double[] {0.1,0.2}, locSub.getMontereyNormalisedCoordinates());
        Assert.assertEquals("MyMontereyProviderId", locSub.getMontereyProviderId());
        
        // Check sub-with-overrides
        Assert.assertEquals("MySubWithOverrides", locSubWithOverrides.getId());
        Assert.assertEquals(Collections.singleton("MySuper"), locSubWithOverrides.getInherits());
        // A top-level field set in the child replaces the parent's value.
        Assert.assertEquals("MyAbbr value in sub", locSubWithOverrides.getAbbr());
        // A key set inside the child's metadata block replaces the same key from the parent.
        Assert.assertEquals("MyMontereyProviderId value in sub", locSubWithOverrides.getMontereyProviderId());
        // The overridden value is also what raw metadata holds for that key.
        Assert.assertEquals("toOverride value in sub", ((Map<String,Object>)locSubWithOverrides.getRawMetadata().get("cloudsoft")).get("toOverride"));
    }
    
    @Test
    public void testParseMontereyLocationsWithMultipleInheritance() throws Exception {
        // Both parents define displayName, but only MySuper2 defines provider, so one lookup
        // conflicts and the other does not.
        String locations = Joiner.on("\n").join(
                "locations {",
                "	\"MySuper1\" {",
                "		displayName \"MyDisplayName super1\"",
                "	}",
                "	\"MySuper2\" {",
                "		displayName \"MyDisplayName super2\"",
                "		provider \"MyProvider super2\"",
                "	}",
                "	\"MySub\" {",
                "		inherits \"MySuper1\", \"MySuper2\"",
                "	}",
                "}");

        Map<String,MontereyLocation> locs = MontereyLocationsDsl.parse(new StringReader(locations));
        MontereyLocation locSub = locs.get("MySub");

        Assert.assertEquals(3, locs.size());

        // Check sub-without-override
        Assert.assertEquals("MySub", locSub.getId());
        // ImmutableSet equality ignores order, so this checks membership of both parents only.
        Assert.assertEquals(ImmutableSet.of("MySuper1", "MySuper2"), locSub.getInherits());
        // When both parents define displayName, the value from MySuper1, the first one listed, is
        // the one used.
        Assert.assertEquals("MyDisplayName super1", locSub.getDisplayName());
        // provider exists only in MySuper2, so lookup still reaches the second parent when the
        // first lacks the field.
        Assert.assertEquals("MyProvider super2", locSub.getProvider());
    }
    
    @Test
    public void testParseMontereyLocationsWithUninstantiableSupertype() throws Exception {
        // instantiable false marks MySuper as a template that should not appear as a location of
        // its own.
        String locations = Joiner.on("\n").join(
                "locations {",
                "	\"MySuper\" {",
                "		displayName \"MyDisplayName\"",
                "		instantiable false",
                "	}",
                "	\"MySub\" {",
                "		inherits \"MySuper\"",
                "	}",
                "}",
                "");

        Map<String,MontereyLocation> locs = MontereyLocationsDsl.parse(new StringReader(locations));
        MontereyLocation locSub = locs.get("MySub");


        // The map holds only MySub, so the non-instantiable parent is left out of the result yet
        // still supplies inherited values.
        Assert.assertEquals(1, locs.size());
        
        // Check sub-without-override
        Assert.assertEquals("MySub", locSub.getId());
        // The child still names MySuper as its parent even though MySuper is not in the map.
        Assert.assertEquals(Collections.singleton("MySuper"), locSub.getInherits());
        Assert.assertEquals("MyDisplayName", locSub.getDisplayName());
    }
}

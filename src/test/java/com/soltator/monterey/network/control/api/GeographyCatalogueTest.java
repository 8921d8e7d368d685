package com.soltator.monterey.network.control.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.resource.basic.BasicResourceLocation;

import java.io.StringReader;

import org.junit.Test;

/**
 * The geography catalogue, filled from the bundled conf/default-geographies.conf, maps geographies
 * to and from resource locations and answers the null geography for what it does not know.
 */
public class GeographyCatalogueTest {

    /**
     * The load test below runs against this same instance, so a failed load must not leave any
     * geography behind.
     */
    private final GeographyCatalogue catalogue = GeographyCatalogue.getInstance();

    @Test
    public void findsTheDefaultGeographiesByNameAbbreviationAndLocation() {
        // The default geographies are listed in this order, and the Unknown geography has no
        // abbreviation.
        assertEquals("[London (ldn), New York (nyc), Tokyo (tky), Unknown]", catalogue.getAllGeographies().toString());
        assertEquals("New York", catalogue.getGeographyByNameOrAbbr("nyc").getName());
        assertEquals("Tokyo", catalogue.getGeographyOfLocation(new BasicResourceLocation("/Tokyo/rack1")).getName());
        assertEquals("/London", catalogue.getLocationOfGeography(catalogue.getGeographyByAbbr("ldn")).getName());
        // "t*" is matched against abbreviations, so only tky matches.
        assertEquals("[Tokyo (tky)]", catalogue.getAbbrMatches("t*").toString());
    }

    @Test
    public void answersTheNullGeographyForTheUnknownAndTheRoot() {
        assertSame(NodeRecord.NullGeography.INSTANCE, catalogue.getGeographyByName("Paris"));
        assertSame(NodeRecord.NullGeography.INSTANCE, catalogue.getGeographyOfLocation(new BasicResourceLocation("/Paris")));
        // The null geography and the root location map to each other in both directions.
        assertSame(BasicResourceLocation.ROOT, catalogue.getLocationOfGeography(NodeRecord.NullGeography.INSTANCE));
        assertSame(NodeRecord.NullGeography.INSTANCE, catalogue.getGeographyOfLocation(BasicResourceLocation.ROOT));
    }

    @Test
    public void rejectsAGeographyWithAnUnknownTimezone() {
        try {
            // An unknown timezone fails the whole load with IllegalStateException. The check after
            // the catch proves Paris was not added.
            catalogue.load(new StringReader("name=Paris abbr=par isoCountryCode=FR normalisedCoordinates=\"[0.51, 0.23]\" timezone=Europe/Nowhere\n"));
            fail("unknown timezone accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid timezone"));
        }
        assertSame(NodeRecord.NullGeography.INSTANCE, catalogue.getGeographyByName("Paris"));
    }
}

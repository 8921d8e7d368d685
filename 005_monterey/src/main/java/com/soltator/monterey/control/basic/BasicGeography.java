package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.apiinternal.CdmGeography;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * A geography given by its fields: name, abbreviation, the regular expression its locations'
 * names match, country, position on the (normalised 0..1) map, and time zone.
 */
public class BasicGeography implements CdmGeography, Serializable {

    private static final long serialVersionUID = -2190354337815003297L;

    private final String name;
    private final String abbr;
    private final String locationRegex;
    private final String isoCountryCode;
    private final String description;
    /**
     * Position on a map scaled to 0..1 on each axis; for example 0.5, 0.5 is the centre of the
     * map.
     */
    private final double normalisedXCoordinate;
    private final double normalisedYCoordinate;
    private final TimeZone timeZone;

    public BasicGeography(String name, String abbr, String locationRegex, String isoCountryCode, String description,
            double normalisedXCoordinate, double normalisedYCoordinate, TimeZone timeZone) {
        this.name = name;
        this.abbr = abbr;
        this.locationRegex = locationRegex;
        this.isoCountryCode = isoCountryCode;
        this.description = description;
        this.normalisedXCoordinate = normalisedXCoordinate;
        this.normalisedYCoordinate = normalisedYCoordinate;
        this.timeZone = timeZone;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAbbr() {
        return abbr;
    }

    @Override
    public String getLocationRegex() {
        return locationRegex;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getDescription() {
        return description;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name counts, so two geographies with the same name but different fields are
        // equal. The name must not be null, or equals and hashCode throw NullPointerException.
        return (obj instanceof BasicGeography) && name.equals(((BasicGeography) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // For example a geography named London with abbreviation LON prints as "London (LON)".
        return name+" ("+abbr+")";
    }
}

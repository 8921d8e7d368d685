package com.soltator.monterey.control.apiinternal;

/**
 * A named geographic region, with an abbreviation, whose locations are those whose names match a
 * regular expression.
 */
public interface CdmGeography {

    String getName();

    /**
     * Short form of the name; lookups accept either the name or this.
     */
    String getAbbr();

    /** Regular expression that the names of the region's locations match (whole-name match). */
    String getLocationRegex();
}

package com.soltator.monterey.control.apiinternal;

import java.util.Collection;

/**
 * Looks up the geographies known to a session or node.
 */
public interface GeographySupport {

    CdmGeography getGeographyByAbbr(String abbr);

    CdmGeography getGeographyByName(String name);

    /**
     * For input that may be either form, such as a user's entry.
     */
    CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr);

    Collection<CdmGeography> getKnownGeographies();
}

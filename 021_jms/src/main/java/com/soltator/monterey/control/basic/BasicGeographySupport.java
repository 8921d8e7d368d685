package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.apiinternal.GeographySupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The geographies a session has been told of, in the order they were added (the menus list them
 * in that order). Lookups of an unknown name or abbreviation give the null geography, as the
 * geography catalogue's do.
 */
public class BasicGeographySupport implements GeographySupport {

    // The same geographies as the catalogue's default conf/default-geographies.conf.
    public static final CdmGeography LONDON = new BasicGeography("London", "ldn", "/London(/.*)?", "GB", null, 0.50, 0.21, TimeZone.getTimeZone("Europe/London"));
    /**
     * The pattern "/New York(/.*)?" matches "/New York" and "/New York/Manhattan" but not "/New
     * Yorkshire".
     */
    public static final CdmGeography NEW_YORK = new BasicGeography("New York", "nyc", "/New York(/.*)?", "US", null, 0.29, 0.27, TimeZone.getTimeZone("America/New_York"));
    public static final CdmGeography TOKYO = new BasicGeography("Tokyo", "tky", "/Tokyo(/.*)?", "JP", null, 0.89, 0.30, TimeZone.getTimeZone("Asia/Tokyo"));

    /**
     * Insertion order is kept, and putting an existing name keeps that name's original position.
     */
    private final Map<String, CdmGeography> byName = new LinkedHashMap<String, CdmGeography>();

    /**
     * A geography with the name of one already known replaces it, keeping its place in the order.
     */
    public synchronized void addKnownGeographies(CdmGeography[] geographies) {
        // When two entries in one array share a name, the later one wins. A null array throws
        // NullPointerException.
        for (CdmGeography geography : geographies) {
            byName.put(geography.getName(), geography);
        }
    }

    public synchronized CdmGeography getGeographyByAbbr(String abbr) {
        // A linear scan; if two geographies share an abbreviation, the one added first wins.
        for (CdmGeography geography : byName.values()) {
            if (geography.getAbbr().equals(abbr)) return geography;
        }
        // An unknown or null abbreviation gives the null geography, never null.
        return NodeRecord.NullGeography.INSTANCE;
    }

    public synchronized CdmGeography getGeographyByName(String name) {
        // A null or unknown name finds nothing here and so also gives the null geography.
        CdmGeography result = byName.get(name);
        return (result != null) ? result : NodeRecord.NullGeography.INSTANCE;
    }

    /**
     * A name match wins over an abbreviation match.
     */
    public synchronized CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr) {
        // containsKey and get run under the same lock, so no add can slip in between them.
        return byName.containsKey(nameOrAbbr) ? byName.get(nameOrAbbr) : getGeographyByAbbr(nameOrAbbr);
    }

    /**
     * A copy, so geographies added later do not show in a collection already handed out.
     */
    public synchronized Collection<CdmGeography> getKnownGeographies() {
        return Collections.unmodifiableList(new ArrayList<CdmGeography>(byName.values()));
    }
}

/*
 * Keeps one process-wide catalogue of geographies in two static insertion-ordered maps, one keyed
 * by abbreviation and one by name, which the single instance reads and writes. When the class
 * loads, the static block finds the maps empty, loads the bundled default resource, then adds the
 * null geography. Each config line goes through load, fromString and addGeography to become a
 * stored BasicGeography. Lookups return the null geography rather than null, glob and regex
 * searches scan the maps, and SimpleGeographySupport forwards its lookups to the singleton.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.basic.BasicGeography;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.resource.ResourceLocation;
import com.soltator.util.resource.basic.BasicLocationTree;
import com.soltator.util.resource.basic.BasicResourceLocation;
import com.soltator.util.text.ConfigParser;
import com.soltator.util.text.WildcardGlobHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A place to find GeographyCatalogue details
 * 
 */
@Deprecated
public class GeographyCatalogue {
    private static final Logger LOG = Loggers.getLogger(GeographyCatalogue.class);

    /**
     * Provide generic GeographyCatalogue support in a node.
     * 
     */
    public static class SimpleGeographySupport implements GeographySupport {

        public SimpleGeographySupport() {
        }

        /**
         * Delegates to the singleton, so an unknown abbreviation yields the null geography, not
         * null.
         */
        public CdmGeography getGeographyByAbbr(String abbr) {
            return GeographyCatalogue.getInstance().getGeographyByAbbr(abbr);
        }

        public CdmGeography getGeographyByName(String name) {
            return GeographyCatalogue.getInstance().getGeographyByName(name);
        }

        public CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr) {
            return GeographyCatalogue.getInstance().getGeographyByNameOrAbbr(nameOrAbbr);
        }

        /**
         * Not supported by this implementation.
         */
        public Collection<CdmGeography> getKnownGeographies() {
            // Always throws; the catalogue's own getAllGeographies returns the full list.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Keys read from each parsed config line by fromString.
     */
    private static final String NAME_ARG = "name";
    private static final String LOCATION_REGEX_ARG = "locations";

    private static final String ABBR_ARG = "abbr";
    private static final String ISO_COUNTRY_CODE_ARG = "isoCountryCode";
    private static final String NORMALISED_COORDINATES_ARG = "normalisedCoordinates";
    private static final String NORMALISED_X_COORDINATE_ARG = "normalisedXCoordinate";
    private static final String NORMALISED_Y_COORDINATE_ARG = "normalisedYCoordinate";
    private static final String TIMEZONE_ID = "timezone";

    /**
     * Keyed by abbreviation; a later geography with the same abbreviation replaces the earlier
     * value, while insertion order decides which regex wins in getGeographyOfLocation.
     */
    private static final Map<String, CdmGeography> BY_ABBR = new LinkedHashMap<String, CdmGeography>();
    /**
     * Keyed by name; the same replace-on-duplicate rule applies, and the glob search and applyTo
     * iterate this map's values.
     */
    private static final Map<String, CdmGeography> BY_NAME = new LinkedHashMap<String, CdmGeography>();

    /**
     * Declared after both maps so they already exist when the static block below calls into the
     * instance.
     */
    private static final GeographyCatalogue INSTANCE = new GeographyCatalogue();
    static {
        // At class load the maps hold nothing yet, so this branch runs and reads the default
        // resource.
        if (INSTANCE.getAllGeographies().isEmpty()) {
            // Fall back to the bundled default geographies resource
            try {
                ClassLoader cl = GeographyCatalogue.class.getClassLoader();

                // The path is resolved from the class loader's root, so the resource must sit
                // under conf at the classpath root.
                InputStream confStream = cl.getResourceAsStream("conf/default-geographies.conf");
                if (confStream == null) {
                    LOG.warning("Failed to find default geographies resource conf/default-geographies.conf");

                } else {
                    Reader reader = new InputStreamReader(confStream);
                    INSTANCE.load(reader);
                }
            } catch (RuntimeInterruptedException e) {
                // Interruption is rethrown so the generic catch below cannot swallow it; any other
                // failure is only logged, leaving the catalogue with just the null geography.
                throw ExceptionUtils.throwRuntime(e);

            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to load default geographies from resource conf/default-geographies.conf", ExceptionUtils.unwrapThrowable(e));
            }
        }
        // Counted before the null geography is added, so the logged number covers only loaded
        // entries.
        int count = INSTANCE.getAllGeographies().size();
        LOG.info(count + (count == 1 ? " geography loaded" : " geographies loaded"));
        // Stored like any other geography, so it can be found by its name and abbreviation and
        // appears in getAllGeographies.
        INSTANCE.addGeography(NodeRecord.NullGeography.INSTANCE);
    }

    /**
     * A missing file becomes a runtime exception; the reader is closed in the finally block, and a
     * failure to close is only logged.
     */
    public void load(File file) {
        LOG.info("Parsing geographies file: " + file);
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            load(reader);
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to close geographies file " + file, e);
            }
        }
    }

    /**
     * Skips blank lines and lines whose first character is '#'; a line with whitespace before '#'
     * is still parsed. Any bad line aborts the load with a runtime exception, but lines added
     * before it stay in the catalogue. The caller owns the reader and must close it.
     */
    public void load(Reader reader) {
        try {
            BufferedReader buff = new BufferedReader(reader);
            String line;
            while ((line = buff.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    addGeography(fromString(line));
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Returns a copy of the abbreviation map's values, so geographies displaced by a duplicate
     * abbreviation are not included.
     */
    public Collection<CdmGeography> getAllGeographies() {
        return CollectionsUtils.unmodifiableCopy(BY_ABBR.values());
    }

    /**
     * Writes both maps so that name and abbreviation lookups see the same entry.
     */
    private void addGeography(CdmGeography geo) {
        LOG.info("Adding Geography:" + geo.getName());
        BY_ABBR.put(geo.getAbbr(), geo);
        BY_NAME.put(geo.getName(), geo);
    }

    public void addAll(Collection<CdmGeography> allGeographies) {
        for (CdmGeography geo : allGeographies) {
            addGeography(geo);
        }
    }

    public static GeographyCatalogue getInstance() {
        return INSTANCE;
    }

    private GeographyCatalogue() {
    }

    /**
     * Exact map lookup, so matching is case-sensitive.
     */
    public CdmGeography getGeographyByName(String name) {
        CdmGeography result = BY_NAME.get(name);
        return (result != null) ? result : NodeRecord.NullGeography.INSTANCE;
    }

    public CdmGeography getGeographyByAbbr(String abbr) {
        CdmGeography result = BY_ABBR.get(abbr);
        return (result != null) ? result : NodeRecord.NullGeography.INSTANCE;
    }

    public CdmGeography getGeographyByNameOrAbbr(String nameOrAbbr) {
        // Name is tried first: if "UK" is one geography's name and another's abbreviation, the one
        // named "UK" is returned.
        return BY_NAME.containsKey(nameOrAbbr) ? BY_NAME.get(nameOrAbbr) : BY_ABBR.containsKey(nameOrAbbr) ? BY_ABBR.get(nameOrAbbr) : NodeRecord.NullGeography.INSTANCE;
    }

    /**
     * Returns matches for name of each geography.
     * 
     * @see WildcardGlobHelper
     */
    public Collection<CdmGeography> getNameMatches(String globPattern) {
        return getMatches(globPattern, true, false);
    }

    /**
     * Returns matches for abbr of each geography.
     * 
     * @see WildcardGlobHelper
     */
    public Collection<CdmGeography> getAbbrMatches(String globPattern) {
        return getMatches(globPattern, false, true);
    }

    /**
     * Returns matches for abbr and/or name of each geography.
     */
    public Collection<CdmGeography> getNameOrAbbrMatches(String globPattern) {
        return getMatches(globPattern, true, true);
    }

    /**
     * Returns matches for abbr and/or name of each geography.
     * 
     * @see WildcardGlobHelper
     */
    private Collection<CdmGeography> getMatches(String geographyGlob, boolean includeNameMatches, boolean includeAbbrMatches) {
        // A set, so a geography is returned once; its iteration order is unspecified.
        Set<CdmGeography> geographies = new HashSet<CdmGeography>();

        try {
            for (CdmGeography geo : BY_NAME.values()) {
                if (includeNameMatches && WildcardGlobHelper.isGlobMatched(geographyGlob, geo.getName())) {
                    geographies.add(geo);
                } else if (includeAbbrMatches && WildcardGlobHelper.isGlobMatched(geographyGlob, geo.getAbbr())) {
                    geographies.add(geo);
                }
            }
            return geographies;

        } catch (WildcardGlobHelper.InvalidPatternException e) {
            // The original InvalidPatternException is not attached as the cause.
            throw new IllegalArgumentException("Invalid geography glob: " + geographyGlob);
        }
    }

    /**
     * Assigns each geography to the locations in the given location tree whose name matches "/" plus the geography name.
     */
    public void applyTo(BasicLocationTree locationTree) {
        // Costs one full pass over the tree's locations per geography.
        for (CdmGeography geo : BY_NAME.values()) {
            // Search through the location by brute force name checking
            String name = geo.getName();
            // Prefixes a slash when absent, e.g. "London" is compared as "/London" while "/London"
            // stays as is.
            if (!name.startsWith("/")) name = "/" + name;
            for (ResourceLocation location : locationTree.getAllLocations()) {
                if (name.equals(location.getName())) {
                    // Every location with an equal name is assigned, not just the first.
                    locationTree.setGeographyOf(location, geo);
                }
            }
        }
    }

    /**
     * Finds the first geography whose regex matches the given location
     * 
     * @param location
     * @return the matching geography, or the null geography if none matches
     */
    public CdmGeography getGeographyOfLocation(ResourceLocation location) {
        // Iterates in insertion order, so the earliest-loaded geography whose regex matches wins.
        // String.matches must match the entire name, so a regex "/lon.*" matches "/london/dc1" but
        // "lon" does not.
        for (CdmGeography contender : BY_ABBR.values()) {
            if (contender.getLocationRegex() != null && location.getName().matches(contender.getLocationRegex())) return contender;
        }
        return NodeRecord.NullGeography.INSTANCE;
    }

    /**
     * Returns the location that this CdmGeography represents
     */
    public ResourceLocation getLocationOfGeography(CdmGeography geog) {
        // The null geography maps to the root location; any other becomes a location named "/"
        // plus its name.
        if (NodeRecord.NullGeography.INSTANCE.equals(geog)) {
            return BasicResourceLocation.ROOT;
        }
        return new BasicResourceLocation("/" + geog.getName());
    }

    /**
     * Generate a CdmGeography from a single-line specification, parsed with ConfigParser, with the keys:
     * <ul>
     * <li>name (required)
     * <li>locations
     * <li>abbr (required)
     * <li>isoCountryCode (required)
     * <li>normalisedCoordinates
     * <li>normalisedXCoordinate
     * <li>normalisedYCoordinate
     * <li>timezone (required)
     * </ul>
     * Both normalised coordinates must end up non-negative, either from normalisedCoordinates or from the separate x and
     * y values (which override it); otherwise the entry is rejected.
     * 
     * @see ConfigParser
     */
    private CdmGeography fromString(String line) {
        // -1 marks a coordinate as unset; the final check rejects any negative value, so both must
        // be supplied by the config.
        double normalisedXCoordinate = -1.d;
        double normalisedYCoordinate = -1.d;

        Map<String, String> parts = ConfigParser.parseMap(line);
        // ConfigParser yielding no keys means nothing usable was on the line.
        if (parts.isEmpty()) {
            throw new IllegalStateException("Invalid empty geography configuration: " + line);
        }
        String name = parts.get(NAME_ARG);
        if (name == null) {
            throw new IllegalStateException("Invalid name in geography configuration: " + line);
        }
        String abbr = parts.get(ABBR_ARG);
        if (abbr == null) {
            throw new IllegalStateException("Invalid abbr in geography configuration: " + line);
        }
        String locationRegex = parts.get(LOCATION_REGEX_ARG);
        String isoCountryCode = parts.get(ISO_COUNTRY_CODE_ARG);
        if (isoCountryCode == null) {
            throw new IllegalStateException("Invalid isoCountryCode in geography configuration: " + line);
        }

        if (parts.get(NORMALISED_COORDINATES_ARG) != null) {
            try {
                // Any failure from parseCoordinates, including a non-matching format, is reported
                // with the whole line.
                double[] normalisedCoordinates = parseCoordinates(parts.get(NORMALISED_COORDINATES_ARG));
                normalisedXCoordinate = normalisedCoordinates[0];
                normalisedYCoordinate = normalisedCoordinates[1];
            } catch (Exception e) {
                throw new IllegalStateException("Invalid normalisedCoordinates in geography configuration: " + line);
            }
        }

        // The separate x and y keys override normalisedCoordinates: "[0.2, 0.7]" plus
        // normalisedXCoordinate=0.5 gives (0.5, 0.7).
        if (parts.get(NORMALISED_X_COORDINATE_ARG) != null) {
            try {
                normalisedXCoordinate = Double.parseDouble(parts.get(NORMALISED_X_COORDINATE_ARG));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid normalisedXCoordinate in geography configuration: " + line);
            }
        }

        if (parts.get(NORMALISED_Y_COORDINATE_ARG) != null) {
            try {
                normalisedYCoordinate = Double.parseDouble(parts.get(NORMALISED_Y_COORDINATE_ARG));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid normalisedYCoordinate in geography configuration: " + line);
            }
        }

        if (parts.get(TIMEZONE_ID) == null) {
            throw new IllegalStateException("timezone property not found in geography configuration: " + line);
        }
        String timeZone = parts.get(TIMEZONE_ID);
        // The ID must equal one of the JVM's available IDs exactly. Checking first matters because
        // TimeZone.getTimeZone silently falls back to GMT for an unknown ID.
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
            throw new IllegalStateException("Invalid timezone in geography configuration: " + line
                    + "; see http://en.wikipedia.org/wiki/List_of_tz_database_time_zones for a list of valid TimeZoneIDs");
        }

        // An explicitly negative value is rejected just like a missing one, since both look the
        // same after the -1 default.
        if ((normalisedXCoordinate < 0d) || (normalisedYCoordinate < 0d)) {
            throw new IllegalStateException("Invalid or missing normalised coordinates in geography configuration: " + line);
        }
        
        // The locations value may be null here, in which case getGeographyOfLocation skips this
        // geography.
        return new BasicGeography(name, abbr, locationRegex, isoCountryCode, null, normalisedXCoordinate, normalisedYCoordinate, TimeZone.getTimeZone(timeZone));
    }

    /**
     * Extract two doubles from the "human friendly" format: "[234.5678, 9.324]"
     * 
     * @param s
     */
    private static double[] parseCoordinates(String s) {
        try {
            // Only digits and dots are accepted, so a minus sign or exponent fails to match, while
            // "1.2.3" matches here but fails in parseDouble.
            Pattern pattern = Pattern.compile("\\[\\s*([0-9.]+)\\s*,\\s*([0-9.]+)\\s*]");
            Matcher matcher = pattern.matcher(s);
            // The boolean is not checked; on no match, group throws IllegalStateException, which
            // the catch below turns into IllegalArgumentException.
            matcher.matches();
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            return new double[] { x, y };

        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid coordinates string: " + s);
        }
    }
}

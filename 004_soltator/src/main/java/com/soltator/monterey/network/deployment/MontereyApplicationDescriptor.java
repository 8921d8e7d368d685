/*
 * Describes one deployable application: its name, the ordered bundles it needs, a client gateway
 * name, a default segment service name and per-segment service overrides. Values come from the
 * public constructors, from Builder, or from parsing the text written by getConstructionString,
 * and each path copies the given collections into the descriptor's own list and map.
 * getConstructionString and the String constructor form a round trip over
 * name,[bundles],gateway,service,[segment=service,...]. escapeChars and unescapeChars stop commas,
 * equals signs and dollar signs inside values from breaking that split.
 */
package com.soltator.monterey.network.deployment;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MontereyApplicationDescriptor implements Serializable, StringConstructible {

    private static final long serialVersionUID = -14258864396099808L;

    private static final String PARTS_SEPARATOR = ",";
    private static final String EQUALS_SEPARATOR = "=";

    /**
     * Mutable collector of the same five values; build copies bundles and overrides, so later
     * changes to the builder or to collections handed to it leave built descriptors unchanged.
     */
    public static class Builder {
        private String applicationName;
        private Collection<String> bundles = new java.util.ArrayList<String>();
        private String clientGateway;
        private String segmentService;
        /**
         * Overrides copied from a base land in this HashMap and lose their insertion order; the
         * built descriptor's LinkedHashMap then takes the HashMap order, which is the order
         * getConstructionString writes them in.
         */
        private Map<String, String> overriddenSegmentServices = new HashMap<String, String>();

        public Builder() {
        }

        /**
         * Copies the base's collections into this builder's own, so edits through the builder
         * never touch the base.
         */
        public Builder(MontereyApplicationDescriptor base) {
            this.applicationName = base.applicationName;
            this.bundles.addAll(base.bundles);
            this.clientGateway = base.clientGateway;
            this.segmentService = base.segmentService;
            this.overriddenSegmentServices.putAll(base.overriddenSegmentServices);
        }

        public Builder name(String newVal) {
            this.applicationName= newVal;
            return this;
        }

        public Builder clientGateway(String newVal) {
            this.clientGateway = newVal;
            return this;
        }

        public Builder segmentService(String newVal) {
            this.segmentService = newVal;
            return this;
        }

        /**
         * Replaces the collection rather than adding to it, dropping any bundles copied from a
         * base; a null value makes build throw NullPointerException.
         */
        public Builder bundles(Collection<String> newVal) {
            this.bundles = newVal;
            return this;
        }

        public Builder overriddenSegmentServices(Map<String, String> newVal) {
            this.overriddenSegmentServices = newVal;
            return this;
        }

        public MontereyApplicationDescriptor build() {
            return new MontereyApplicationDescriptor(this);
        }
    }

    private String applicationName;

    /**
     * The bundles required by this application.
     */
    private List<String> bundles;
    
    /**
     * The default segment service.
     */
    private String segmentService;
    
    private String clientGateway;

    private Map<String, String> overriddenSegmentServices;

    private MontereyApplicationDescriptor() {
    }

    /**
     * Overloads without a name use an empty name, and those without bundles or overrides use empty
     * collections; all delegate to the five-argument constructor.
     */
    public MontereyApplicationDescriptor(String clientGateway, String defaultSegmentService) {
        this("", Collections.<String> emptyList(), clientGateway, defaultSegmentService, Collections.<String, String> emptyMap());
    }
    
    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this("", bundles, clientGateway, defaultSegmentService, Collections.<String, String> emptyMap());
    }
    
    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        this("", bundles, clientGateway, segmentService, overriddenSegmentServices);
    }
    
    public MontereyApplicationDescriptor(String applicationName, String clientGateway, String defaultSegmentService) {
        this(applicationName, Collections.<String> emptyList(), clientGateway, defaultSegmentService, Collections.<String, String> emptyMap());
    }

    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this(applicationName, bundles, clientGateway, defaultSegmentService, Collections.<String, String> emptyMap());
    }

    /**
     * Copying into an ArrayList and a LinkedHashMap keeps the caller's order and isolates the
     * descriptor from later changes to the arguments; null collections throw NullPointerException.
     */
    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        this.applicationName = applicationName;
        this.bundles = new ArrayList<String>(bundles);
        this.clientGateway = clientGateway;
        this.segmentService = segmentService;
        this.overriddenSegmentServices = new LinkedHashMap<String, String>(overriddenSegmentServices);
    }

    /**
     * Parses text written by getConstructionString; the regex check first throws
     * IllegalArgumentException for anything without the shape
     * name,[...],gateway,service,[k=v,...].
     */
    public MontereyApplicationDescriptor(String serializedForm) {
        // should be
        // <applicationName>,[<bundles>],<clientGateway>,<defaultSegmentType>,[<segmentTypeOverrides>]

        if (!serializedForm.matches(".*,\\[(.+(,.+)*)?\\],.*,.*,\\[(.+=.+(,.*=.*)*)?\\]")) {
            throw new IllegalArgumentException("Invalid serialized form=" + serializedForm);
        }

        // Escaping removes raw commas from every value, so the first comma ends the name, the
        // first "]," after it ends the bundles, and the next two commas end gateway and service.
        // For "app,[b1,b2],gw,svc,[s1=x]": firstSep=3, secondSep=11 (the +1 moves from the bracket
        // to the comma), thirdSep=14, fourthSep=18.
        int firstSep = serializedForm.indexOf(PARTS_SEPARATOR);
        int secondSep = serializedForm.indexOf("],", firstSep + 1) + 1;
        int thirdSep = serializedForm.indexOf(PARTS_SEPARATOR, secondSep + 1);
        int fourthSep = serializedForm.indexOf(PARTS_SEPARATOR, thirdSep + 1);

        // With that example the five parts are "app", "[b1,b2]", "gw", "svc" and "[s1=x]"; the
        // bracketed ones are stripped below.
        String sApplicationName = serializedForm.substring(0, firstSep);
        String sBundles = serializedForm.substring(firstSep + PARTS_SEPARATOR.length(), secondSep);
        String sClientGateway = serializedForm.substring(secondSep + PARTS_SEPARATOR.length(), thirdSep);
        String sSegmentService = serializedForm.substring(thirdSep + PARTS_SEPARATOR.length(), fourthSep);
        String sOverriddenSegmentServices = serializedForm.substring(fourthSep + PARTS_SEPARATOR.length());

        // application name
        this.applicationName = unescapeChars(sApplicationName);

        // bundles
        sBundles = sBundles.substring(1, sBundles.length() - 1);
        bundles = new ArrayList<String>();
        // "[]" strips to an empty string, and this check keeps the list empty instead of letting
        // split return one empty entry.
        if (sBundles.length() > 0) {
            String[] listEntries = sBundles.split(",");
            // Each entry is unescaped only after splitting, so an escaped comma inside a bundle
            // name survives the split.
            for (String entry : listEntries)
                bundles.add(unescapeChars(entry));
        }

        // client gateway
        clientGateway = unescapeChars(sClientGateway);

        // segment service
        segmentService = unescapeChars(sSegmentService);

        // overridden segment services
        overriddenSegmentServices = new LinkedHashMap<String, String>();
        sOverriddenSegmentServices = sOverriddenSegmentServices.substring(1, sOverriddenSegmentServices.length() - 1);
        if (sOverriddenSegmentServices.length() > 0) {
            String[] mapEntries = sOverriddenSegmentServices.split(",");
            for (String entry : mapEntries) {
                // An entry such as "s1=" splits into one part, because split drops trailing empty
                // strings, and "a=b=c" splits into three; both are rejected. A repeated segment
                // key keeps its last value.
                String[] entryParts = entry.split(EQUALS_SEPARATOR);
                if (entryParts.length != 2)
                    throw new IllegalArgumentException("segment override '" + entry + "' is not valid");

                overriddenSegmentServices.put(unescapeChars(entryParts[0]), unescapeChars(entryParts[1]));
            }
        }
    }

    /**
     * Each element is written followed by a comma and the trailing one is deleted before the
     * closing bracket; for name app, bundles b1 and b2, gateway gw, service svc and override s1 to
     * x this yields "app,[b1,b2],gw,svc,[s1=x]".
     */
    @Override
    public String getConstructionString() {
        StringBuilder result = new StringBuilder();

        result.append(escapeChars(applicationName) + PARTS_SEPARATOR);

        result.append("[");
        for (String entry : bundles)
            result.append(escapeChars(entry) + PARTS_SEPARATOR);
        // An empty list leaves the buffer ending in "[", so nothing is trimmed and "[]" is
        // written.
        if (result.toString().endsWith(PARTS_SEPARATOR))
            result.delete(result.length() - PARTS_SEPARATOR.length(), result.length());
        result.append("]");

        result.append(PARTS_SEPARATOR);
        result.append(escapeChars(clientGateway) + PARTS_SEPARATOR + escapeChars(segmentService));

        result.append(PARTS_SEPARATOR + "[");
        for (Map.Entry<String, String> entry : overriddenSegmentServices.entrySet()) {
            String segment = escapeChars(entry.getKey());
            String segService = escapeChars(entry.getValue());
            result.append(segment + EQUALS_SEPARATOR + segService + PARTS_SEPARATOR);
        }
        // Same trim; entries follow the map's iteration order, which changes this string but not
        // equals.
        if (result.toString().endsWith(PARTS_SEPARATOR))
            result.delete(result.length() - PARTS_SEPARATOR.length(), result.length());
        result.append("]");

        return result.toString();
    }

    /**
     * "$" is escaped first, so the "$" inside later ${SEP} and ${EQ} tokens is not escaped again.
     * For example "a,b" becomes "a${SEP}b". An unset (null) part is written as empty.
     */
    private static String escapeChars(String orig) {
        if (orig == null) return "";
        return orig.replaceAll("\\$", "\\${DOLLAR}").replaceAll(PARTS_SEPARATOR, "\\${SEP}").replaceAll(EQUALS_SEPARATOR, "\\${EQ}");
    }

    /**
     * ${DOLLAR} is undone last: a literal "${SEP}" was stored as "${DOLLAR}{SEP}", which holds no
     * "${SEP}" token, so only the final step restores it. Undoing dollars first would turn it into
     * a comma.
     */
    private static String unescapeChars(String escapedOrig) {
        return escapedOrig.replaceAll("\\$\\{SEP}", PARTS_SEPARATOR).replaceAll("\\$\\{EQ}", EQUALS_SEPARATOR).replaceAll("\\$\\{DOLLAR}", "\\$");
    }

    /**
     * Unset name, gateway and service stay null here; escapeChars writes them as empty text, so
     * after a round trip they parse back as "" rather than null.
     */
    private MontereyApplicationDescriptor(Builder builder) {
        this.applicationName = builder.applicationName;
        this.bundles = new java.util.ArrayList<String>(builder.bundles);
        this.clientGateway = builder.clientGateway;
        this.segmentService = builder.segmentService;
        this.overriddenSegmentServices = new LinkedHashMap<String, String>(builder.overriddenSegmentServices);
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    /**
     * Uses containsKey, so a segment mapped to null returns null instead of the default; segments
     * without an entry get the default service.
     */
    public String getSegmentServiceFactoryName(String segment) {
        if (overriddenSegmentServices.containsKey(segment))
            return overriddenSegmentServices.get(segment);
        else
            return this.segmentService;
    }
    
    public String getClientGatewayFactoryName() {
        return this.clientGateway;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyApplicationDescriptor))
            return false;
        MontereyApplicationDescriptor m = (MontereyApplicationDescriptor) obj;

        // The name, gateway and service may be unset (null), e.g. a builder given no gateway.
        if (!Objects.equals(applicationName, m.applicationName))
            return false;
        // Bundles compare as lists, so order matters; overrides compare as maps, so their order
        // does not.
        if (!bundles.equals(m.bundles))
            return false;
        if (!Objects.equals(segmentService, m.segmentService))
            return false;
        if (!Objects.equals(clientGateway, m.clientGateway))
            return false;
        if (!overriddenSegmentServices.equals(m.overriddenSegmentServices))
            return false;

        return true;
    }
    
    /**
     * Hashes only gateway and service, both of which equals also compares, so equal descriptors
     * hash alike; descriptors differing only in name, bundles or overrides share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(clientGateway) ^ Objects.hashCode(segmentService);
    }
    
    /**
     * Returns the field itself, so changes made through it show up in this descriptor's equals and
     * getConstructionString.
     */
    public Collection<String> getBundles() {
        return bundles;
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("Application Descriptor")
                .append("(")
                .append("name=").append(applicationName).append(", ")
                .append("bundles=").append(bundles).append(", ")
                .append("clientGateway=").append(clientGateway).append(", ")
                .append("segmentService=").append(segmentService)
                .append(overriddenSegmentServices.isEmpty()?"":", overridenSegmentServices="+overriddenSegmentServices)
                .append(")")
                .toString();
    }

    public String toPrettyString() {
        StringBuilder result = new StringBuilder(new StringBuilder().append("Application:\n")
                .append("\t").append("name=").append(applicationName).append("\n")
                .append("\t").append("bundles=").append(bundles).append("\n")
                .append("\t").append("client-gateway=").append(clientGateway).append("\n")
                .append("\t").append("segment-service=").append(segmentService)
                .toString());

        if (!overriddenSegmentServices.isEmpty()) {
            result.append("\n\toveridden-segment-services:");
            for (Map.Entry<String, String> entry : overriddenSegmentServices.entrySet()) {
                result.append("\n\t\tsegment="+entry.getKey()+", segment-service="+entry.getValue());
            }
        }
        
        return result.toString();
    }

}

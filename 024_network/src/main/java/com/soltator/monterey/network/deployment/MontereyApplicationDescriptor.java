/*
 * Describes an application as a name, a list of bundles, a client gateway, a default segment
 * service and per-segment service overrides. It converts that description to and from a single
 * comma-separated text form. Descriptors are built through the Builder, through the constructors,
 * or by parsing a string from getConstructionString. getConstructionString escapes each value so
 * that the parser can locate the five parts by separator position. Every path copies the bundles
 * and overrides into new collections, so the caller's collections are not shared.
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

/**
 * Captures the information describing a Monterey Application:
 *  - a gateway to host for the client to bootstrap against
 *  - a bot to run inside of each segment
 */
public final class MontereyApplicationDescriptor implements Serializable, StringConstructible {

    private static final long serialVersionUID = -14258864396099808L;
    /**
     * The comma separates the five top-level parts and also the list and map entries. The equals
     * sign separates each override's segment from its service. escapeChars hides both characters
     * inside values, so the parser's indexOf and split calls only ever meet structural separators.
     */
    private static final String PARTS_SEPARATOR = ",";
    private static final String EQUALS_SEPARATOR = "=";

    /**
     * The name, gateway and service stay null unless they are set. build copies the bundles and
     * overrides into fresh collections, so later edits to the builder, or to collections handed to
     * it, do not reach descriptors already built.
     */
    public static class Builder {
        private String applicationName;
        private Collection<String> bundles = new ArrayList<String>();
        private String clientGateway;
        private String segmentService;
        private Map<String, String> overriddenSegmentServices = new HashMap<String, String>();

        public Builder() { }

        /**
         * Copies the descriptor's collections into the builder's own, so the builder can be edited
         * without touching the source descriptor.
         */
        public Builder(MontereyApplicationDescriptor descriptor) {
            applicationName = descriptor.applicationName;
            bundles.addAll(descriptor.bundles);
            clientGateway = descriptor.clientGateway;
            segmentService = descriptor.segmentService;
            overriddenSegmentServices.putAll(descriptor.overriddenSegmentServices);
        }

        public Builder name(String newVal) {
            applicationName = newVal;
            return this;
        }

        public Builder clientGateway(String newVal) {
            clientGateway = newVal;
            return this;
        }
    
        public Builder segmentService(String newVal) {
            this.segmentService = newVal;
            return this;
        }

       /**
        * Replaces the builder's collection by reference rather than adding to it. Passing null
        * here makes build throw NullPointerException when the ArrayList copy is made.
        */
       public Builder bundles(Collection<String> newVal) {
            bundles = newVal;
            return this;
        }

        /**
         * Also replaces by reference. build later copies the map into a LinkedHashMap, so the
         * descriptor's override order follows this map's iteration order.
         */
        public Builder overriddenSegmentServices(Map<String, String> newVal) {
            overriddenSegmentServices = newVal;
            return this;
        }

        public MontereyApplicationDescriptor build() {
            return new MontereyApplicationDescriptor(this);
        }
    }
    
    private String applicationName;
    
    private List<String> bundles;

    private String segmentService;
    
    private String clientGateway;
    
    /**
     * Per-segment service names that take precedence over segmentService. A LinkedHashMap keeps
     * insertion order, so the construction string and toString list overrides in a stable order.
     */
    private Map<String, String> overriddenSegmentServices;

    private MontereyApplicationDescriptor(Builder builder) {
        this.applicationName = builder.applicationName;
        this.bundles = new ArrayList<String>(builder.bundles);
        this.clientGateway = builder.clientGateway;
        this.segmentService = builder.segmentService;
        this.overriddenSegmentServices = new LinkedHashMap<String, String>(builder.overriddenSegmentServices);
    }

    private MontereyApplicationDescriptor() {
    }

    /**
     * @param defaultSegmentService The default segment service.
     */
    public MontereyApplicationDescriptor(String clientGateway, String defaultSegmentService) {
        // All five convenience constructors delegate to the full constructor, filling in an empty
        // name, no bundles and no overrides where these are not given.
        this("", Collections.<String>emptyList(), clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }
    
    /**
     * @param defaultSegmentService The default segment service.
     */
    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this("", bundles, clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }
    
    /**
     * @param segmentService The default segment service; overriddenSegmentServices replace it for individual segments.
     */
    public MontereyApplicationDescriptor(Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        this("", bundles, clientGateway, segmentService, overriddenSegmentServices);
    }
    
    /**
     * @param defaultSegmentService The default segment service.
     */
    public MontereyApplicationDescriptor(String applicationName, String clientGateway, String defaultSegmentService) {
        this(applicationName, Collections.<String>emptyList(), clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }
    
    /**
     * @param defaultSegmentService The default segment service.
     */
    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String defaultSegmentService) {
        this(applicationName, bundles, clientGateway, defaultSegmentService, Collections.<String,String>emptyMap());
    }
    
    /**
     * @param segmentService The default segment service; overriddenSegmentServices replace it for individual segments.
     */
    public MontereyApplicationDescriptor(String applicationName, Collection<String> bundles, String clientGateway, String segmentService, Map<String, String> overriddenSegmentServices) {
        // Both collections are copied, so later changes to the caller's collections do not affect
        // this descriptor. A null collection throws NullPointerException.
        this.applicationName = applicationName;
        this.bundles = new ArrayList<String>(bundles);
        this.clientGateway = clientGateway;
        this.segmentService = segmentService;
        this.overriddenSegmentServices = new LinkedHashMap<String, String>(overriddenSegmentServices);
    }

    /**
     * Parses the text produced by getConstructionString back into the five parts and unescapes
     * each value.
     */
    public MontereyApplicationDescriptor(String serializedForm) {
        // Checks the overall shape name,[entries],gateway,service,[key=value,...] before any
        // indexing, where either bracket may be empty. Malformed input therefore fails with
        // IllegalArgumentException rather than an index error.
        if (!serializedForm.matches(".*"+PARTS_SEPARATOR+"\\[(.+("+PARTS_SEPARATOR+".+)*)?\\]"+PARTS_SEPARATOR+".*"+PARTS_SEPARATOR+".*"+PARTS_SEPARATOR+"\\[(.+"+EQUALS_SEPARATOR+".+("+PARTS_SEPARATOR+".*"+EQUALS_SEPARATOR+".*)*)?\\]")) {
            throw new IllegalArgumentException("Invalid serialized form="+serializedForm);
        }
        // Example: for "app,[b1,b2],gw,svc,[s1=x]" the separators fall at 3, 11, 14 and 18. This
        // gives the parts "app", "[b1,b2]", "gw", "svc" and "[s1=x]".
        int firstSeparator = serializedForm.indexOf(PARTS_SEPARATOR);
        // Searching for "]," instead of "," skips the commas inside the bundle list. Adding 1
        // moves from the closing bracket to the comma after it.
        int secondSeparator = serializedForm.indexOf("]"+PARTS_SEPARATOR, firstSeparator+1) + 1;
        int thirdSeparator = serializedForm.indexOf(PARTS_SEPARATOR, secondSeparator+1);
        int fourthSeparator = serializedForm.indexOf(PARTS_SEPARATOR, thirdSeparator+1);
        String firstPart = serializedForm.substring(0, firstSeparator);
        String secondPart = serializedForm.substring(firstSeparator+PARTS_SEPARATOR.length(), secondSeparator);
        String thirdPart = serializedForm.substring(secondSeparator+PARTS_SEPARATOR.length(), thirdSeparator);
        String fourthPart = serializedForm.substring(thirdSeparator+PARTS_SEPARATOR.length(), fourthSeparator);
        String fifthPart = serializedForm.substring(fourthSeparator+PARTS_SEPARATOR.length());
        
        // escapeChars writes null as an empty string, so a part that was null when serialised
        // comes back as "".
        applicationName = unescapeChars(firstPart);
        
        // Stripping the brackets from "[]" leaves an empty string. The guard below is needed
        // because splitting "" would yield one empty bundle.
        secondPart = secondPart.substring(1, secondPart.length()-1); // [...] around list
        bundles = new ArrayList<String>();
        if (secondPart.length() > 0) {
            for (String entry : secondPart.split(PARTS_SEPARATOR)) {
                bundles.add(unescapeChars(entry));
            }
        }
        
        clientGateway = unescapeChars(thirdPart);
        segmentService = unescapeChars(fourthPart);
    
        overriddenSegmentServices = new LinkedHashMap<String, String>();
        
        fifthPart = fifthPart.substring(1, fifthPart.length()-1); // [...] around map
        
        if (fifthPart.length() > 0) {
            for (String entry : fifthPart.split(PARTS_SEPARATOR)) {
                // Values are escaped, so a valid entry contains exactly one "=". An entry such as
                // "s1=" splits into a single part and is rejected.
                String[] entryParts = entry.split(EQUALS_SEPARATOR);
                if (entryParts.length != 2) {
                    throw new IllegalArgumentException("segment override '"+entry+"' is not valid");
                }
                
                overriddenSegmentServices.put(unescapeChars(entryParts[0]), unescapeChars(entryParts[1]));
            }
        }
    }
    
    @Override
    public String getConstructionString() {
        StringBuilder result = new StringBuilder();
        result.append(escapeChars(applicationName)+PARTS_SEPARATOR);
        result.append("[");
        for (String entry : bundles) {
            // Every bundle is written with a trailing separator, and the one after the last entry
            // is removed below. With no bundles the text ends in "[" so nothing is deleted, and
            // the result is "[]".
            result.append(escapeChars(entry)+PARTS_SEPARATOR);
        }
        if (result.toString().endsWith(PARTS_SEPARATOR)) {
            result.delete(result.length()-PARTS_SEPARATOR.length(), result.length());
        }
        result.append("]");
        result.append(PARTS_SEPARATOR);
        result.append(escapeChars(clientGateway)+PARTS_SEPARATOR+escapeChars(segmentService));
        result.append(PARTS_SEPARATOR+"[");
        for (Map.Entry<String, String> entry : overriddenSegmentServices.entrySet()) {
            String segment = escapeChars(entry.getKey());
            String segService = escapeChars(entry.getValue());
            result.append(segment+EQUALS_SEPARATOR+segService+PARTS_SEPARATOR);
        }
        // Works the same way as the bundle list: this drops the comma after the last override, or
        // leaves "[" untouched when there are none.
        if (result.toString().endsWith(PARTS_SEPARATOR)) {
            result.delete(result.length()-PARTS_SEPARATOR.length(), result.length());
        }
        result.append("]");
        return result.toString();
    }
    
    /**
     * "$" is escaped first so that "$" markers added for "," and "=" are never escaped a second
     * time. Example: "a,b" becomes "a${SEP}b". An unset (null) part is written as empty.
     */
    private static String escapeChars(String orig) {
        // FIXME This is crude, and obviously sub-optimal!
        if (orig == null) return "";
        // In replaceAll replacements a bare "$" means a group reference, which is why the
        // replacement strings escape it with a backslash.
        return orig
                .replaceAll("\\$", "\\${DOLLAR}")
                .replaceAll(PARTS_SEPARATOR, "\\${SEP}")
                .replaceAll(EQUALS_SEPARATOR, "\\${EQ}");
    }
    
    /**
     * Reverses escapeChars. ${DOLLAR} is restored last, so a "$" it produces cannot join the
     * following text to form a ${SEP} or ${EQ} marker that would then be unescaped.
     */
    private static String unescapeChars(String escapedOrig) {
        // FIXME This is crude, and obviously sub-optimal!
        return escapedOrig
                .replaceAll("\\$\\{SEP}", PARTS_SEPARATOR)
                .replaceAll("\\$\\{EQ}", EQUALS_SEPARATOR)
                .replaceAll("\\$\\{DOLLAR}", "\\$");
    }
    
    public String getApplicationName() {
        return applicationName;
    }
    
    /**
     * An override applies whenever the segment is a key, even one mapped to null. Otherwise the
     * default segmentService is returned, which may itself be null.
     */
    public String getSegmentServiceFactoryName(String segment) {
        if (overriddenSegmentServices.containsKey(segment)) {
            return overriddenSegmentServices.get(segment);
        }
        return segmentService;
    }
    
    public String getClientGatewayFactoryName() {
        return clientGateway;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyApplicationDescriptor)) return false;
        MontereyApplicationDescriptor m = (MontereyApplicationDescriptor) obj;
        // The name, service and gateway may be unset (null), e.g. a builder given no gateway.
        if (!Objects.equals(this.applicationName, m.applicationName)) return false;
        if (!this.bundles.equals(m.bundles)) return false;
        if (!Objects.equals(this.segmentService, m.segmentService)) return false;
        if (!Objects.equals(this.clientGateway, m.clientGateway)) return false;
        if (!this.overriddenSegmentServices.equals(m.overriddenSegmentServices)) return false;
        return true;
    }

    /**
     * Uses only the gateway and the service, both of which equals compares, so equal descriptors
     * always hash alike. A null part contributes 0.
     */
    public int hashCode() {
        return Objects.hashCode(clientGateway) ^ Objects.hashCode(segmentService);
    }

    /**
     * Returns the descriptor's own list rather than a copy, so changes made through it alter the
     * descriptor and its construction string.
     */
    public Collection<String> getBundles() {
        return bundles;
    }
    
    @Override
    public String toString() {
        return 
            "Application Descriptor(" +
                "name="+applicationName+", "+
                "bundles="+bundles+", "+
                "clientGateway="+clientGateway+", "+
                "segmentService="+segmentService+(overriddenSegmentServices.isEmpty() ? "" : ", overridenSegmentServices="+overriddenSegmentServices)+
            ")";
    }

    public String toPrettyString() {
        StringBuilder result = new StringBuilder("Application:\n"+
                "\tname="+applicationName+"\n"+
                "\t"+"bundles="+bundles+"\n"+
                "\t"+"client-gateway="+clientGateway+"\n" +
                "\t"+"segment-service="+segmentService);
        if (!overriddenSegmentServices.isEmpty()) {
            result.append("\toveridden-segment-services:");
            for (Map.Entry<String,String> entry : overriddenSegmentServices.entrySet()) {
                result.append("\n\t\tsegment="+entry.getKey()+", segment-service="+entry.getValue());
            }
        }
        return result.toString();
    }
}

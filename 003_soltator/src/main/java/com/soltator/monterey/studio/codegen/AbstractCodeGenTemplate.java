/*
 * Holds the placeholder key names shared by code templates and turns the user's comma-separated
 * segments string into the text put in place of the segments key. parseSegments splits on commas,
 * trims each piece and drops blank ones; getSegmentsDescriptorEntry then writes one add line per
 * segment, or a commented example block when none are left.
 */
package com.soltator.monterey.studio.codegen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractCodeGenTemplate {

    protected static final String COMMON_RESOURCES = "content/codetemplates/common/resources/";
    
    protected static final String SEGMENT_SERVICE_CLASS_NAME_REPLACEMENT_KEY = "segmentServiceClassName";
    
    protected static final String SERVICE_FACTORY_CLASS_NAME_REPLACEMENT_KEY = "serviceFactoryClassName";

    protected static final String SERVICE_COMPONENT_NAME_REPLACEMENT_KEY = "serviceComponentName";

    protected static final String CLIENT_FACTORY_CLASS_NAME_REPLACEMENT_KEY = "clientFactoryClassName";

    protected static final String CLIENT_COMPONENT_NAME_REPLACEMENT_KEY = "clientComponentName";

    protected static final String BUNDLE_SYMBOLIC_NAME_REPLACEMENT_KEY = "bundleSymbolicName";

    protected static final String BUNDLE_NAME_REPLACEMENT_KEY = "bundleName";

    protected static final String EXPORT_PACKAGE_REPLACEMENT_KEY = "exportPackage";

    protected static final String SEGMENTS_REPLACEMENT_KEY = "segments";

    /**
     * The tab indentation of the second and third lines matches what formatSegment puts before
     * every segment after the first.
     */
    private static final String NO_SEGMENTS_DESCRIPTOR = "//Add segments here e.g:\n\t\t//add \"segment1\"\n\t\t//add \"segment2\"";

    protected AbstractCodeGenTemplate() {
        super();
    }

    /**
     * Example: " a, ,b " parses to ["a", "b"] and yields add "a", a newline, two tabs, then add
     * "b", with no trailing newline.
     */
    protected final String getSegmentsDescriptorEntry(String rawSegments) {
        List<String> segments = parseSegments(rawSegments);
        if (segments.isEmpty())
            return NO_SEGMENTS_DESCRIPTOR;
        
        StringBuilder builder = new StringBuilder();
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            // size - 1 is the index of the last segment, so only that one gets no newline.
            builder.append(formatSegment(segments.get(i), i, size -1));
        }
        return builder.toString();
    }

    /**
     * Null or empty input gives an empty immutable list; input with only commas or spaces gives an
     * empty mutable list, and both lead to the example block.
     */
    protected List<String> parseSegments(String rawSegments) {
        if (rawSegments == null || "".equals(rawSegments)) {
            return Collections.emptyList();
        }
        String[] elements = rawSegments.split(",");
        List<String> result = new ArrayList<String>();
        for (String element : elements) {
            element = element.trim();
            if (element.length() != 0) {
                result.add(element);
            }
        }
        return result;
    }

    private String formatSegment(String segment, int num, int size) {
        String content = "add \""+segment.trim()+"\"";
        if (num != 0) {
            content = "\t\t" + content;
        }
        // Here size holds the last index, not the count.
        if (num < size) {
            content = content + "\n";
        }
        return content;
    }

}

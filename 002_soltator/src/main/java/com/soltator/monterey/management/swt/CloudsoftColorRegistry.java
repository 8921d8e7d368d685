/*
 * Maps named segments to stable colours and caches the SWT colours and swatch images built from
 * them for each display. A segment's CloudsoftColor is either set explicitly or made on first
 * request from a hash of its name. getSwtColor turns a CloudsoftColor into an SWT Color cached per
 * device, and getSwtSwab draws a square image filled with that colour into an ImageRegistry for
 * each display. Segment colours can be written to and read back from a "name=colour;" string.
 * After dispose, swtColorMap is null, so getSwtColor and the swatch and segment-colour methods
 * that call it must not be used.
 */
package com.soltator.monterey.management.swt;

import com.soltator.util.CloudsoftColor;
import com.soltator.util.Loggers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class CloudsoftColorRegistry {
    /**
     * The outer map is concurrent, but each per-device map is a plain LinkedHashMap, so it is only
     * touched from synchronized methods.
     */
    Map<Device, Map<String, Color>> swtColorMap = new ConcurrentHashMap<Device, Map<String, Color>>();

    Map<String, CloudsoftColor> segmentColorMap = new ConcurrentHashMap<String, CloudsoftColor>();

    Map<Display, ImageRegistry> imageRegistryMap = new ConcurrentHashMap<Display, ImageRegistry>();

    private static final Logger LOG = Loggers.getLogger(CloudsoftColorRegistry.class);

    public RGB asSwtRgb(CloudsoftColor color) {
        float[] hsv = color.getHSV();
        try {
            // SWT's float RGB constructor expects hue in 0..360 and saturation and brightness in
            // 0..1. Any value outside these ranges throws, and gray (128,128,128) is returned
            // instead.
            return new RGB(hsv[0], hsv[1], hsv[2]);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Invalid colour requested (" + Arrays.toString(hsv) + "), returning gray: " + e, e);
            return new RGB(128, 128, 128);
        }
    }

    public java.awt.Color asAwt(CloudsoftColor color) {
        float[] hsb = color.getHSB();
        // HSBtoRGB packs the colour into one int, and the AWT constructor reads that int as an
        // opaque RGB value.
        return new java.awt.Color(java.awt.Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
    }

    public synchronized Color getSwtColor(Device display, CloudsoftColor color) {

        // Colours with the same string form share one cached SWT Color per device.
        String key = color.toString();

        Map<String, Color> displayMap = swtColorMap.get(display);
        if (displayMap == null) {
            displayMap = new LinkedHashMap<String, Color>();
            swtColorMap.put(display, displayMap);
        }
        Color out = displayMap.get(key);

        if (out == null) {
            // A created Color stays cached until dispose, so callers must not dispose it
            // themselves.
            out = new Color(display, asSwtRgb(color));
            displayMap.put(key, out);
        }

        return out;
    }

    public synchronized Image getSwtSwabForSegment(Display display, String segment, int size) {
        return getSwtSwab(display, getCloudsoftColorForSegment(segment), size);
    }

    public synchronized Image getSwtSwab(Display display, CloudsoftColor color, int size) {
        if (color == null) {
            return null;
        }
        // For example, a 16-pixel swab gets the id "swab:<colour>@16x16", so each colour and size
        // is drawn only once per display.
        String id = "swab:" + color.toString() + "@" + size + "x" + size;
        ImageRegistry ir = imageRegistryMap.get(display);
        if (ir == null) {
            ir = new ImageRegistry();
            imageRegistryMap.put(display, ir);
        }

        Image result = ir.get(id);

        if (result == null) {
            result = new Image(display, size, size);
            GC gc = new GC(result);
            try {
                Color swtColor = getSwtColor(display, color);
                gc.setBackground(swtColor);
                gc.fillRectangle(0, 0, size, size);
                ir.put(id, result);
            } finally {
                // The GC is disposed even if drawing fails. The image is registered only after the
                // fill has succeeded.
                gc.dispose();
            }
        }
        return result;
    }

    public static CloudsoftColor toCloudsoftColor(Color activeColour) {
        return CloudsoftColor.rgb(activeColour.getRed(), activeColour.getGreen(), activeColour.getBlue());
    }

    public synchronized void dispose() {
        Map<Device, Map<String, Color>> oldSwtColorMap = swtColorMap;
        segmentColorMap.clear();
        if (oldSwtColorMap != null) {
            for (Map<String, Color> map : oldSwtColorMap.values()) {
                // Each Color is disposed and its entry is set to null, and then the whole map is
                // dropped.
                for (String name : map.keySet()) {
                    Color color = map.get(name);
                    color.dispose();
                    map.put(name, null);
                }
            }
        }
        swtColorMap = null;
    }

    public synchronized CloudsoftColor getCloudsoftColorForSegment(String name) {
        // An unknown name gets its hashed colour once. Later calls return the stored colour until
        // setCloudsoftColorForSegment replaces it.
        if (!segmentColorMap.containsKey(name)) {
            segmentColorMap.put(name, getNewColorForSegment(name));
        }
        return segmentColorMap.get(name);
    }

    public synchronized void setCloudsoftColorForSegment(String name, CloudsoftColor color) {
        segmentColorMap.put(name, color);
    }

    public synchronized Color getSwtColorForSegment(Device display, String segment) {
        return getSwtColor(display, getCloudsoftColorForSegment(segment));
    }

    /* ***********************************************************************************************************
     * helpers
     * *************************************************************************************************************/

    private static CloudsoftColor getNewColorForSegment(String name) {
        final int LARGE_PRIME = 14197;
        // An int overflow in the product just wraps, and the remainder keeps the value below
        // 65536, so the hue falls in [0,1). For example, a hash of 1 gives 14197/65536, about
        // 0.217. Saturation and brightness are both full.
        float hue = Math.abs((name.hashCode() * LARGE_PRIME) % 65536) / 65536f;
        final CloudsoftColor color = CloudsoftColor.hsb(hue, 1.0f, 1.0f);
        return color;
    }

    void setSegmentColoursFromString(String settings) {
        // Empty input changes nothing. Splitting on ";" drops the trailing empty piece left by the
        // format that getSegmentColorsAsString writes.
        if (settings.length() == 0) return;
        for (String line : settings.split(";")) {
            // Each entry is split only on its first "=". An entry with no "=" has no parts[1] and
            // throws.
            String[] parts = line.split("=", 2);
            setCloudsoftColorForSegment(parts[0], CloudsoftColor.fromString(parts[1]));
        }
    }

    String getSegmentColorsAsString() {
        StringBuilder sb = new StringBuilder();
        // Each entry is written as "segment=colour;", including a trailing semicolon.
        // ConcurrentHashMap gives no fixed order.
        for (Map.Entry<String, CloudsoftColor> e : segmentColorMap.entrySet()) {
            sb.append(e.getKey());
            sb.append("=");
            sb.append(e.getValue().toString());
            sb.append(";");
        }
        return sb.toString();
    }

}

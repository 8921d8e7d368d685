package com.soltator.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A colour independent of any UI toolkit, held as red, green and blue (0-255). Its string form is
 * "#rrggbb", which {@link #fromString(String)} reads back (as it does the names in {@link #COLOURS}).
 * Colours are ordered by hue, then saturation, then brightness.
 */
public class CloudsoftColor implements Comparable<CloudsoftColor> {

    public static final CloudsoftColor BLACK = rgb(0, 0, 0);
    public static final CloudsoftColor WHITE = rgb(255, 255, 255);
    public static final CloudsoftColor GRAY = rgb(128, 128, 128);
    public static final CloudsoftColor RED = rgb(255, 0, 0);
    public static final CloudsoftColor GREEN = rgb(0, 192, 0);
    public static final CloudsoftColor BLUE = rgb(0, 0, 255);

    /** Named colours, in menu order. */
    public static final Map<String, CloudsoftColor> COLOURS;
    static {
        Map<String, CloudsoftColor> colours = new LinkedHashMap<String, CloudsoftColor>();
        colours.put("Red", RED);
        colours.put("Orange", rgb(255, 160, 0));
        colours.put("Yellow", rgb(255, 255, 0));
        colours.put("Green", GREEN);
        colours.put("Cyan", rgb(0, 255, 255));
        colours.put("Blue", BLUE);
        colours.put("Purple", rgb(160, 0, 192));
        colours.put("Pink", rgb(255, 128, 192));
        colours.put("Gray", GRAY);
        colours.put("Black", BLACK);
        colours.put("White", WHITE);
        // The LinkedHashMap keeps the menu order, and callers cannot change the map.
        COLOURS = Collections.unmodifiableMap(colours);
    }

    private final int red;
    private final int green;
    private final int blue;

    private CloudsoftColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static CloudsoftColor rgb(int red, int green, int blue) {
        return new CloudsoftColor(red, green, blue);
    }

    /** From hue, saturation and brightness, each 0-1. */
    public static CloudsoftColor hsb(float hue, float saturation, float brightness) {
        int rgb = java.awt.Color.HSBtoRGB(hue, saturation, brightness);
        // The masks keep the red, green and blue bytes and drop the top byte, e.g. hsb(0, 1, 1)
        // gives 255, 0, 0.
        return new CloudsoftColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    /** Reads "#rrggbb" or one of the names in {@link #COLOURS} (ignoring case). */
    public static CloudsoftColor fromString(String s) {
        String trimmed = s.trim();
        if (trimmed.startsWith("#")) {
            // Parsed as one hex number whose low three bytes are taken, so "#fff" reads as 00 0f
            // ff, not white; non-hex digits throw NumberFormatException.
            int rgb = Integer.parseInt(trimmed.substring(1), 16);
            return new CloudsoftColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        // Linear search through the names, ignoring case; the first match wins.
        for (Map.Entry<String, CloudsoftColor> e : COLOURS.entrySet()) {
            if (e.getKey().equalsIgnoreCase(trimmed)) return e.getValue();
        }
        throw new IllegalArgumentException("Invalid colour: " + s);
    }

    /** Hue, saturation and brightness, each 0-1. */
    public float[] getHSB() {
        return java.awt.Color.RGBtoHSB(red, green, blue, null);
    }

    /** Hue in degrees (0-360), saturation and value (0-1). */
    public float[] getHSV() {
        float[] hsb = getHSB();
        // Hue is scaled to degrees, e.g. 0.5 becomes 180.
        return new float[] {hsb[0] * 360f, hsb[1], hsb[2]};
    }

    @Override
    public int compareTo(CloudsoftColor other) {
        float[] mine = getHSB();
        float[] theirs = other.getHSB();
        for (int i = 0; i < 3; i++) {
            int c = Float.compare(mine[i], theirs[i]);
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CloudsoftColor)) return false;
        CloudsoftColor o = (CloudsoftColor) obj;
        return red == o.red && green == o.green && blue == o.blue;
    }

    @Override
    public int hashCode() {
        // Packs the components as 0xRRGGBB, so equal colours hash equal and components in 0-255
        // never collide.
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        // English locale gives a fixed format: two lowercase hex digits per component, e.g. GREEN
        // prints "#00c000".
        return String.format(Locale.ENGLISH, "#%02x%02x%02x", red, green, blue);
    }
}

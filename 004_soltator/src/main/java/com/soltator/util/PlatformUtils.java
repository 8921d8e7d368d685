package com.soltator.util;

import java.util.Locale;

/**
 * Which operating system this JVM runs on.
 */
public class PlatformUtils {

    /**
     * Read once at class load; a missing property gives "", so both checks return false. The
     * English locale keeps lower-casing fixed.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private PlatformUtils() {
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }
}

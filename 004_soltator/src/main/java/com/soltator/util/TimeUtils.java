package com.soltator.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.soltator.util.exception.RuntimeInterruptedException;

/**
 * Static helpers for durations, dates and sleeping.
 */
public class TimeUtils {

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * One term per match: a number (which may have a fraction and exponent, but no sign), optional
     * unit letters and an optional comma, with whitespace around them.
     */
    private static final Pattern TIME_PART = Pattern.compile("\\s*([0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*([a-zA-Z]*)\\s*,?");

    private TimeUtils() {
    }

    /**
     * A readable duration, e.g. "250ms", "4.5s", "3m 20s", "2h 5m", "1d 3h".
     */
    public static String makeTimeString(long millis) {
        // A negative duration is shown as its positive form with a leading minus.
        if (millis < 0) return "-" + makeTimeString(-millis);
        if (millis < SECOND) return millis + "ms";
        if (millis < MINUTE) {
            // Seconds to 3 significant digits: 4500 gives "4.5s" and 12345 gives "12.3s".
            return StringUtils.makeRealString(millis / 1000.0, 6, 3, 0) + "s";
        }
        if (millis < HOUR) {
            return twoUnits(millis, MINUTE, "m", SECOND, "s");
        }
        if (millis < DAY) {
            return twoUnits(millis, HOUR, "h", MINUTE, "m");
        }
        return twoUnits(millis, DAY, "d", HOUR, "h");
    }

    /**
     * Both counts are truncated, and the smaller unit is left out when it is zero: 7200000 gives
     * "2h" and 7500000 gives "2h 5m".
     */
    private static String twoUnits(long millis, long big, String bigName, long small, String smallName) {
        long bigCount = millis / big;
        long smallCount = (millis % big) / small;
        return bigCount + bigName + (smallCount > 0 ? " " + smallCount + smallName : "");
    }

    public static String makeTimeString(long duration, TimeUnit unit) {
        // toMillis drops sub-millisecond parts and saturates at the long range.
        return makeTimeString(unit.toMillis(duration));
    }

    /**
     * A readable duration given in nanoseconds; below a millisecond it is shown in "ns" or "us".
     */
    public static String makeTimeStringNano(long nanos) {
        if (nanos < 0) return "-" + makeTimeStringNano(-nanos);
        if (nanos < 1000) return nanos + "ns";
        // For example, 1500 gives "1.5us".
        if (nanos < 1000000) return StringUtils.makeRealString(nanos / 1000.0, 6, 3, 0) + "us";
        if (nanos < 1000000000) return StringUtils.makeRealString(nanos / 1000000.0, 6, 3, 0) + "ms";
        // From one second up, the value is truncated to whole milliseconds.
        return makeTimeString(nanos / 1000000);
    }

    /** The current time as a local date and time. */
    public static String makeDateString() {
        return makeDateString(System.currentTimeMillis());
    }

    /** The given UTC time as a local date and time, e.g. "2011-03-04 17:02:11.123". */
    public static String makeDateString(long utcMillis) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe; it uses
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(utcMillis));
    }

    /**
     * Parses a duration such as "60s", "24h", "1.5 m", "2h 30m" or "100 ms" into milliseconds.
     * Units: ms, s/sec/secs/second(s), m/min/mins/minute(s), h/hr/hrs/hour(s), d/day(s); a number
     * without a unit is milliseconds.
     */
    public static long parseTimeString(String timeString) {
        String s = timeString.trim();
        // A blank string is rejected; otherwise it would parse as 0.
        if (s.length() == 0) throw new NumberFormatException("Invalid time string: empty");
        Matcher m = TIME_PART.matcher(s);
        double total = 0;
        int index = 0;
        while (index < s.length()) {
            // Each term must start exactly where the last one ended, so no text is skipped. A
            // match that consumes nothing would loop forever.
            if (!m.find(index) || m.start() != index || m.end() == index) {
                throw new NumberFormatException("Invalid time string: " + timeString);
            }
            // For example, "2h 30m" is 2 * 3600000 + 30 * 60000 = 9000000.
            total += Double.parseDouble(m.group(1)) * unitMillis(m.group(2), timeString);
            index = m.end();
        }
        // The total is summed as a double and rounded once, so "1.5ms" gives 2.
        return Math.round(total);
    }

    private static long unitMillis(String unit, String timeString) {
        // Locale.ENGLISH keeps case folding the same in every default locale; for example, Turkish
        // would fold "MIN" differently.
        String u = unit.toLowerCase(Locale.ENGLISH);
        // An empty unit means milliseconds, while "m" means minutes.
        if (u.length() == 0 || u.equals("ms") || u.equals("millis") || u.equals("milliseconds")) return 1;
        if (u.equals("s") || u.equals("sec") || u.equals("secs") || u.equals("second") || u.equals("seconds")) return SECOND;
        if (u.equals("m") || u.equals("min") || u.equals("mins") || u.equals("minute") || u.equals("minutes")) return MINUTE;
        if (u.equals("h") || u.equals("hr") || u.equals("hrs") || u.equals("hour") || u.equals("hours")) return HOUR;
        if (u.equals("d") || u.equals("day") || u.equals("days")) return DAY;
        throw new NumberFormatException("Invalid time unit '" + unit + "' in time string: " + timeString);
    }

    /** Milliseconds left of the timeout started at startTime; negative once it has passed. */
    public static long timeRemaining(long startTime, long timeout) {
        // startTime must come from the System.currentTimeMillis clock.
        return startTime + timeout - System.currentTimeMillis();
    }

    /** Sleeps; an interrupt is rethrown as {@link RuntimeInterruptedException}. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws InterruptedException.
            throw new RuntimeInterruptedException(e);
        }
    }

    /**
     * Milliseconds since the start of the UTC day of the given time.
     * @deprecated ignores leap seconds; kept for the cost policies.
     */
    @Deprecated
    public static long getTimeOfDayFromUtc(long utcMillis) {
        // The second modulo keeps times before the epoch positive: -1 gives 86399999.
        return ((utcMillis % DAY) + DAY) % DAY;
    }

    /**
     * The number of whole units in the given milliseconds, rounded to the nearest.
     * @deprecated use {@link Math#round(double)} directly.
     */
    @Deprecated
    public static long roundFromMillis(long millis, long unitMillis) {
        // For example, (90000, 60000) gives 2, because 1.5 rounds up.
        return Math.round((double) millis / unitMillis);
    }
}

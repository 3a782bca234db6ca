package util;

import android.os.SystemClock;

/**
 * Small clock and text helpers for log lines.
 */
public final class TimeUtils {

    private TimeUtils() {}

    /** Milliseconds since boot, including deep sleep. */
    public static long elapsedRealTime() {
        return SystemClock.elapsedRealtime();
    }

    /** A builder that already holds prefix, for appending the rest of a log line. */
    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }

    /** prefix followed by the decimal value, e.g. ("Using mode ", 3) gives "Using mode 3". */
    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}

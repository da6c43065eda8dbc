package so.util.text;

import java.util.Locale;

/** Human-readable formatting of measured values. */
public final class WellFormater {

    private WellFormater() {
    }

    /** A duration in nanoseconds as "850 ns", "12.345 ms", "3.200 s" or "2 min 5.000 s". */
    public static String printTime(long nanos) {
        // Negative durations also land here, e.g. -5 gives "-5 ns".
        if (nanos < 1000L) {
            return nanos + " ns";
        } else if (nanos < 1000000L) {
            // Locale.ROOT keeps '.' as the decimal separator in every locale.
            return String.format(Locale.ROOT, "%.3f us", nanos / 1e3);
        } else if (nanos < 1000000000L) {
            return String.format(Locale.ROOT, "%.3f ms", nanos / 1e6);
        } else if (nanos < 60000000000L) {
            return String.format(Locale.ROOT, "%.3f s", nanos / 1e9);
        }
        // E.g. 125000000000 ns gives "2 min 5.000 s".
        return String.format(Locale.ROOT, "%d min %.3f s", nanos / 60000000000L, (nanos % 60000000000L) / 1e9);
    }
}

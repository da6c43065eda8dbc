package so.util;

/** Monotonic clock for measuring elapsed time. */
public final class SystemTime {

    private SystemTime() {
    }

    public static long currentNanoTime() {
        // nanoTime has no fixed origin; only the difference between two readings means anything.
        return System.nanoTime();
    }
}

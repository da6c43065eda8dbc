package so.util;

/** Console diagnostics: error and warning go to System.err, print to System.out. */
public final class DebugOutput {

    private DebugOutput() {
    }

    /** Debug level from a property value: 0 when absent or not an integer. */
    public static int parseLevel(String s) {
        try {
            // Surrounding spaces are allowed: " 3 " gives 3; "3x" gives 0.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static void print(String s) {
        System.out.println(s);
    }

    public static void warning(String s) {
        // The prefix separates warnings from errors on the same stream.
        System.err.println("WARNING: " + s);
    }

    public static void error(String s) {
        System.err.println("ERROR: " + s);
    }
}

package so.util;

/** String helpers; null-safe. */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null and for "". */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /** True when s is not empty and begins with c. */
    public static boolean startsWith(String s, char c) {
        // The emptiness check comes first, so charAt(0) never sees null or "".
        return !isEmptyString(s) && s.charAt(0) == c;
    }
}

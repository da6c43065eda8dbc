package so.util;

/** One flag bit inside an int of flags. */
public interface FlagSupport {

    /** Whether this flag is set in value. */
    boolean get(int value);

    /** value with this flag set to b. */
    int set(int value, boolean b);
}

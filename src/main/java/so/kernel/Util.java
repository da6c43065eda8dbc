/*
 * Compile-time switches for kernel diagnostics, plus assertion helpers that throw InternalError
 * when a condition is false, whatever the JVM's assertion setting.
 */
package so.kernel;

public final class Util {

    public static final boolean APP_DEV_INFO = false;
    public static final boolean KERNEL_INFO = false;

    public static final boolean DEBUG = false;

    public static final boolean ENABLE_KTL = true;

    public static void _assert(boolean c) {
        if (!c) {
            throw new InternalError("assertion failed");
        }
    }

    /**
     * info is turned into text only when the check fails.
     */
    public static void _assert(boolean c, Object info) {
        if (!c) {
            throw new InternalError("assertion failed: "+info);
        }
    }

    private Util() {
    }

}

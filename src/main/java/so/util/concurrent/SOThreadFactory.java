package so.util.concurrent;

/** Settings of the library's own background threads. */
public final class SOThreadFactory {

    private SOThreadFactory() {
    }

    /** Background threads are daemons, so they never keep the JVM alive. */
    public static boolean isDefaultDaemon() {
        // The value is fixed; nothing changes it while running.
        return true;
    }
}

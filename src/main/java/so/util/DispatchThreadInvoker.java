package so.util;

import java.awt.Component;
import javax.swing.Timer;

/** Helpers for running code on the Swing event dispatch thread. */
public final class DispatchThreadInvoker {

    // Component.getTreeLock() returns the one AWT tree lock shared by all components.
    private static final Object TREE_LOCK = new Component() {
    }.getTreeLock();

    private DispatchThreadInvoker() {
    }

    /** Runs r once on the event dispatch thread after the given delay. */
    public static void invokeAfterMillis(final Runnable r, int millis) {
        // A Swing Timer fires its action on the event dispatch thread, whichever thread called
        // this.
        Timer timer = new Timer(millis, e -> r.run());
        // Without this the timer would fire again every millis milliseconds.
        timer.setRepeats(false);
        timer.start();
    }

    /** Whether the calling thread holds the AWT tree lock (invokeAndWait would then deadlock). */
    public static boolean isLockedOnTreeLock() {
        return Thread.holdsLock(TREE_LOCK);
    }
}

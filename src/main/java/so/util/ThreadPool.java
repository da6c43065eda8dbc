package so.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared pool of daemon threads for background tasks. */
public final class ThreadPool {

    /**
     * Threads are made when needed and idle ones are reused. Being daemons, they never hold the
     * JVM open.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "so.util.ThreadPool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPool() {
    }

    /** Runs task on a pool thread at the given thread priority. */
    public static void startThread(final int priority, final Runnable task) {
        POOL.execute(() -> {
            Thread t = Thread.currentThread();
            // priority must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY. Otherwise
            // this throws and the task does not run.
            t.setPriority(priority);
            try {
                task.run();
            } finally {
                // The thread is reused, so its priority is reset here. Otherwise the next task
                // would inherit this one's priority.
                t.setPriority(Thread.NORM_PRIORITY);
            }
        });
    }
}

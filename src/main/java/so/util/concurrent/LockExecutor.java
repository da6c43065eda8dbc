package so.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

/** Runs tasks while holding a lock; the returned Future is already done and holds the result or the failure. */
public final class LockExecutor {

    private final Lock lock;

    private LockExecutor(Lock lock) {
        this.lock = lock;
    }

    /** Tasks run at once on the calling thread. */
    public static LockExecutor newCurrentThreadLockExecutor(Lock lock) {
        return new LockExecutor(lock);
    }

    public <V> Future<V> exec(Callable<V> task) {
        return run(new FutureTask<V>(task));
    }

    public Future<?> exec(Runnable task) {
        return run(new FutureTask<Object>(task, null));
    }

    private <V> Future<V> run(FutureTask<V> f) {
        // Locked before the try, so unlock runs only after lock() has succeeded.
        lock.lock();
        try {
            // FutureTask.run keeps any exception of the task and get gives it back as an
            // ExecutionException. So exec does not throw it, and the lock is always released.
            f.run();
        } finally {
            lock.unlock();
        }
        return f;
    }
}

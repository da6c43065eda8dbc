package so.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class ConcurrentTest {

    @Test
    void lazyMapBuildsEachKeyOnce() {
        AtomicInteger made = new AtomicInteger();
        LazyConcurrentHashMap<String, Object> map = new LazyConcurrentHashMap<String, Object>(key -> {
            if (key.isEmpty()) {
                throw new IOException("no name");
            }
            made.incrementAndGet();
            return new Object();
        });
        Object a = map.getAndCreateIfAbsent("a");
        assertSame(a, map.getAndCreateIfAbsent("a"));
        assertSame(a, map.get("a"));
        assertEquals(1, made.get());
        assertTrue(assertThrows(IllegalStateException.class, () -> map.getAndCreateIfAbsent("")).getCause() instanceof IOException);
    }

    @Test
    void lockExecutorRunsUnderTheLock() throws Exception {
        ReentrantLock lock = new ReentrantLock();
        LockExecutor ex = LockExecutor.newCurrentThreadLockExecutor(lock);
        assertEquals(Boolean.TRUE, ex.exec(() -> lock.isHeldByCurrentThread()).get());
        Future<?> failed = ex.exec((Runnable) () -> {
            throw new IllegalStateException("x");
        });
        assertTrue(failed.isDone());
        assertThrows(ExecutionException.class, failed::get);
        assertEquals(false, lock.isLocked());
    }
}

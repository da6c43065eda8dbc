package so.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class MutexTest {

    private static Thread start(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads let the JVM exit even if a lock bug leaves one stuck.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void awaitWaiting(Thread t) throws InterruptedException {
        // Polls for up to 500 x 10 ms = 5 s. The blocked thread is expected in an untimed wait, so
        // WAITING is the only accepted state.
        for (int i = 0; i < 500 && t.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, t.getState());
    }

    @Test
    void readerUpgradesToWriterAndExcludesOtherReaders() throws Exception {
        Mutex m = new Mutex(this);
        List<String> order = new CopyOnWriteArrayList<>();
        Object go = new Object();
        Thread upgrader = start(() -> {
            m.enterReader();
            m.enterWriter();
            order.add("upgraded");
            synchronized (go) {
                try {
                    // The wait is bounded, so a notifyAll sent before this wait begins delays the
                    // thread by at most 5 s rather than hanging it.
                    go.wait(5000);
                } catch (InterruptedException ex) {
                }
            }
            order.add("released");
            m.leaveWriter();
            m.leaveReader();
        });
        for (int i = 0; i < 500 && order.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // A thread holding a read lock must be able to take the write lock itself.
        assertEquals(List.of("upgraded"), order);
        Thread reader = start(() -> {
            m.enterReader();
            order.add("read");
            m.leaveReader();
        });
        awaitWaiting(reader);
        synchronized (go) {
            go.notifyAll();
        }
        upgrader.join(5000);
        reader.join(5000);
        assertFalse(upgrader.isAlive() || reader.isAlive());
        // The reader may enter only after the upgraded writer and its read hold are both released.
        assertEquals(List.of("upgraded", "released", "read"), order);
    }

    @Test
    void waitingWriterGoesBeforeNewReader() throws Exception {
        Mutex m = new Mutex();
        List<String> order = new CopyOnWriteArrayList<>();
        m.enterReader();
        Thread writer = start(() -> {
            m.enterWriter();
            order.add("writer");
            m.leaveWriter();
        });
        // The writer is queued behind the main thread's read hold. A reader arriving after it must
        // queue as well.
        awaitWaiting(writer);
        Thread reader = start(() -> {
            m.enterReader();
            order.add("reader");
            m.leaveReader();
        });
        awaitWaiting(reader);
        assertTrue(order.isEmpty());
        // Releasing the only read hold must admit the waiting writer before the newer reader.
        m.leaveReader();
        writer.join(5000);
        reader.join(5000);
        assertFalse(writer.isAlive() || reader.isAlive());
        assertEquals(List.of("writer", "reader"), order);
    }

    @Test
    void readerReentersWhileAWriterWaits() throws Exception {
        Mutex m = new Mutex();
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch writerWaits = new CountDownLatch(1);
        Thread reader = start(() -> {
            m.enterReader();
            held.countDown();
            try {
                writerWaits.await();
            } catch (InterruptedException ex) {
            }
            // A second read hold by the same thread must not queue behind the waiting writer. That
            // writer waits for this thread's first hold, so queuing would deadlock.
            m.enterReader();
            order.add("reentered");
            m.leaveReader();
            m.leaveReader();
        });
        held.await();
        Thread writer = start(() -> {
            m.enterWriter();
            order.add("writer");
            m.leaveWriter();
        });
        awaitWaiting(writer);
        writerWaits.countDown();
        reader.join(5000);
        writer.join(5000);
        assertFalse(reader.isAlive() || writer.isAlive());
        assertEquals(List.of("reentered", "writer"), order);
    }
}

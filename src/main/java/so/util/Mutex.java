package so.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * Reenterable read lock and writer lock: writer-preferring, and a thread holding the read lock may
  * take the write lock (upgrade).
  */
public class Mutex {

    private static final Logger logger = Logger.getLogger("so.debug");

    /**
     * A thread is a key here exactly while it holds at least one read lock.
     */
    private final Map<Thread, RItem> readers = new HashMap<>();
    private final Set<Thread> waitWriter = new HashSet<>();
    private Thread writer = null;
    /**
     * Depth of nested write holds by writer; 0 whenever writer is null.
     */
    private int count = 0;
    private final Object owner;

    public Mutex() {
        this(null);
    }

    // owner: the object the lock guards; kept only to identify the lock when debugging
    public Mutex(Object owner) {
        this.owner = owner;
    }

    public void enterReader() {
        synchronized (this) {
            Thread current = Thread.currentThread();
            // A reader enters only when no writer holds the lock and none waits, or when it is the
            // writer itself, or already reads (a waiting writer waits for it anyway). Waiting writers
            // therefore block new readers, which keeps a stream of readers from starving a writer.
            while (!(writer == current || (writer == null && (waitWriter.isEmpty() || readers.containsKey(current))))) {
                try {
                    // Interrupts are swallowed and the loop waits again, so an interrupted thread still
                    // ends up holding the lock.
                    wait();
                } catch (InterruptedException ex) {
                }
            }
            RItem item = readers.get(current);
            if (item == null) {
                item = new RItem();
                readers.put(current, item);
            }
            // Counts nested read holds of this thread; each needs one leaveReader.
            item.count++;
        }
    }

    public void leaveReader() {
        synchronized (this) {
            Thread current = Thread.currentThread();
            RItem item = readers.get(current);
            if (item == null) {
                // Leaving a read the thread does not hold is a caller error.
                throw new java.lang.IllegalStateException("Panic: tries to unlock when you have not been locked!");
            }
            if ((--item.count) == 0) {
                readers.remove(current);
                // Only the last hold of this thread releases it, and only then are waiters woken. The
                // writer leaving a nested read does not notify, because it still holds the write lock.
                if (current != writer && isReadersEmpty()) {
                    // Wakes writers that waited for the readers to drain; readers blocked by a
                    // waiting writer recheck as well.
                    notifyAll();
                }
            }
        }
    }

    /**
      * Reentrant for the thread that already writes: only count grows. A reader that asks to write
      * registers in waitWriter first, so isReadersEmpty ignores its own read hold and the upgrade
      * does not wait on itself.
      */
    public void enterWriter() {
        synchronized (this) {
            Thread current = Thread.currentThread();
            if (writer != current) {
                // Registered before waiting, so new readers block from now on and this thread's
                // own read hold is ignored.
                waitWriter.add(current);
                while (!(writer == null && isReadersEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                // The writer field now keeps new readers out, so the waitWriter entry is no longer
                // needed.
                waitWriter.remove(current);
                writer = current;
            }
            // Counts nested write holds; leaveWriter releases only when this returns to 0.
            count++;
        }
    }

    public void leaveWriter() {
        synchronized (this) {
            Thread current = Thread.currentThread();
            if (writer != current) {
                throw new java.lang.IllegalStateException("Panic: tries to unlock when you have not been locked!");
            }
            // The lock is released only when every nested enterWriter has been matched, for example
            // three enters need three leaves.
            if ((--count) == 0) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(current + " notifyall ");
                }
                writer = null;
                // Wakes readers and writers alike; each rechecks its own condition in its loop.
                notifyAll();
            }
        }
    }

    // readers that are themselves waiting to write are not counted
    private boolean isReadersEmpty() {
        boolean empty = true;
        if (!readers.isEmpty()) {
            for (Iterator<Thread> it = readers.keySet().iterator(); empty && it.hasNext();) {
                // Stops at the first reader that is not waiting to write.
                empty = waitWriter.contains(it.next());
            }
        }
        return empty;
    }

    private static class RItem {

        int count = 0;
    }
}

/*
 * Keeps one cached table object per integer id and runs a background thread that deletes snapshots
 * once they have been idle longer than getIdleDelay(). getTable1 loads a table lazily through
 * loadFromCache and remembers a miss by storing the NULL marker. addTable1 creates missing tables
 * and removeTable1 drops them, and all three share the tables map under this object's monitor.
 * Separately, longestAgoAccessed holds at most one snapshot per table id under its own monitor;
 * the remove thread sleeps until the oldest of them expires, and addLongestAgoAccessed wakes it
 * when the oldest candidate may have changed. The constructor registers the instance that the
 * static entry points delegate to, so a subclass must be constructed before those are called.
 */
package so.kernel.core.ht;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import so.util.HashMapInt;
import so.util.concurrent.SOThreadFactory;

/**
 * Manages tables and the deletion of snapshots
 * that have not been accessed for a while.
 */
public abstract class AbstractHTables {
    private static final boolean DEBUG = false;

    /**
     * Set by the constructor; the static addLongestAgoAccessed reaches the per-table bookkeeping
     * only through this reference.
     */
    protected static AbstractHTables instance;

    /**
     * Marker stored in tables for ids whose cache lookup found nothing, so later getTable1 calls
     * return null without calling loadFromCache again; its overrides only throw.
     */
    protected static final AbstractHTable NULL = new NullAbstractHTable();

    private static class NullAbstractHTable extends AbstractHTable {
        @Override
        protected void loadInfo(ObjectInputStream in) throws IOException, ClassNotFoundException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected void saveInfo(ObjectOutputStream out) throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected AbstractSnapshot createSnapshot(DateInterval interval) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected AbstractSnapshot createSnapshot(DateInterval interval, Date lastAccessed) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected void refreshNowSh() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected void createInfo() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }
    /**
     * Maps an id to a loaded table or to the NULL marker; guarded by this object's monitor.
     */
    private final HashMapInt<AbstractHTable> tables = new HashMapInt<AbstractHTable>();
    /**
     * Per table id, the snapshot registered through addLongestAgoAccessed. It holds no null
     * values, because registering null removes the entry. Guarded by synchronizing on the map
     * itself.
     */
    private final HashMapInt<AbstractSnapshot> longestAgoAccessed = new HashMapInt<AbstractSnapshot>();
    private final RemoveThread removeThread = new RemoveThread();

    protected AbstractHTables() {
        synchronized (AbstractHTables.class) {
            instance = this;
        }
    }
    protected abstract AbstractHTable loadFromCache(int id);
    protected abstract AbstractHTable createCacheFile(int id);
    protected abstract void removeCacheEntry(int id);
    protected abstract long getIdleDelay();

    /**
     * Example: the first call for id 5 with nothing cached runs loadFromCache(5), gets null,
     * stores NULL and returns null. Every later call for 5 returns null at once until addTable1(5)
     * replaces the marker.
     */
    protected synchronized AbstractHTable getTable1(int id) {
        AbstractHTable table = tables.get(id);
        if (table == NULL) {
            return null;
        }
        if (table == null) {
            table = loadFromCache(id);
            if (table == null) {
                tables.put(id, NULL);
            } else {
                tables.put(id, table);
            }
        }
        return table;
    }

    /**
     * Returns the table already mapped, otherwise creates one through createCacheFile, including
     * when an earlier lookup left the NULL marker.
     */
    protected synchronized AbstractHTable addTable1(int id) {
        Object o = tables.get(id);
        AbstractHTable table;
        if (o == NULL || o == null) {
            table = createCacheFile(id);
            tables.put(id, table);
        } else {
            table = (AbstractHTable) o;
        }

        return table;
    }

    /**
     * Goes through getTable1, so a table that exists only in the cache is loaded before its
     * remove() and removeCacheEntry run. The map entry is dropped in every case, NULL marker
     * included.
     */
    protected synchronized void removeTable1(int id) {
        AbstractHTable table = getTable1(id);
        if (table != null) {
            table.remove();
            removeCacheEntry(id);
        }
        tables.remove(id);
    }

    /**
     * The returned iterator skips NULL markers, reads the live values collection, and throws from
     * remove().
     */
    protected synchronized Iterator<AbstractHTable> getTables() {
        final Iterator<AbstractHTable> it = tables.values().iterator();
        return new Iterator<AbstractHTable>() {
            private AbstractHTable nvalue;

            /**
             * @return if next element exists
             */
            private boolean isCorrect() {
                return !(nvalue == null || nvalue == NULL);
            }

            /**
             * Search for the next nonnull element in list
             * @return if list has more elements
             */
            @Override
            public boolean hasNext() {
                // Pulls from the underlying iterator until a real table sits in nvalue. A value
                // already buffered is kept, so repeated hasNext calls do not skip elements.
                while (!isCorrect() && it.hasNext()) {
                    nvalue = it.next();
                }
                return isCorrect();
            }

            /**
             * Return next element or throw an exception
             * @return next current element
             */
            @Override
            public AbstractHTable next() {
                if (!isCorrect() && !hasNext()) {
                    throw new NoSuchElementException();
                }
                AbstractHTable rval = nvalue;
                // Clearing the buffer makes the next hasNext advance the underlying iterator.
                nvalue = null;
                return rval;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Linear scan for the entry with the earliest last-access date; on equal dates the first one
     * met is kept. Example: A accessed at 10:00 and B at 09:00 yields B, and an empty map yields
     * null.
     */
    AbstractSnapshot getLongestAgoAccessed() {
        synchronized (longestAgoAccessed) {
            AbstractSnapshot retval = null;
            for (AbstractSnapshot sh : longestAgoAccessed.values()) {
                if (retval == null || (sh != null && retval.getLastAccessed().after(sh.getLastAccessed()))) {
                    retval = sh;
                }
            }
            return retval;
        }
    }

    /**
     * Runs with the longestAgoAccessed lock held. It wakes the remove thread when the thread has
     * no candidate, when the replaced or removed snapshot is its candidate, or when the new
     * snapshot was accessed before the candidate and so expires sooner. Clearing removeThread.sh
     * first keeps tryToDeleteNext from acting on the stale candidate after the wake-up.
     */
    private void wakeUp(AbstractSnapshot nsh, AbstractSnapshot osh) {
        AbstractSnapshot rsh = removeThread.sh;
        if (rsh == null || rsh == osh
                || (nsh != null && nsh.getLastAccessed().before(rsh.getLastAccessed()))) {
            removeThread.sh = null;
            synchronized (removeThread) {
                // The flag covers a thread that has not reached wait yet: it sees woken and skips
                // waiting, so the notification is not lost.
                removeThread.woken = true;
                removeThread.notifyAll();
            }
        }
    }

    /**
     * Registering null removes the table's entry. Registering the snapshot already present changes
     * nothing and wakes no one.
     */
    private void addLongestAgoAccessed1(int tableId, AbstractSnapshot nsh) {
        synchronized (longestAgoAccessed) {
            AbstractSnapshot osh = longestAgoAccessed.get(tableId);
            if (nsh == null) {
                if (osh == null) {
                    return;
                }
                longestAgoAccessed.remove(tableId);
            } else {
                if (nsh == osh) {
                    return;
                }
                longestAgoAccessed.put(tableId, nsh);
            }
            wakeUp(nsh, osh);
        }
    }

    /**
     * Removes the entry only when the registered snapshot is the given one, so a caller holding an
     * older snapshot cannot drop a newer registration; returns whether it removed.
     */
    private boolean removeLongestAgoAccessed1(int tableId, AbstractSnapshot sh) {
        synchronized (longestAgoAccessed) {
            AbstractSnapshot osh = longestAgoAccessed.get(tableId);
            if (osh == sh) {
                longestAgoAccessed.remove(tableId);
                wakeUp(null, osh);
                return true;
            } else {
                return false;
            }
        }
    }

    static void addLongestAgoAccessed(int tableId, AbstractSnapshot sh) {
        instance.addLongestAgoAccessed1(tableId, sh);
    }

    static boolean removeLongestAgoAccessed(int tableId, AbstractSnapshot sh) {
        return false;
    }

    /**
     * Single worker started from its own constructor. It computes the time until the oldest
     * snapshot expires, waits that long unless woken, then deletes that snapshot if it has really
     * expired.
     */
    private class RemoveThread implements Runnable {
        /**
         * Current candidate; getNextDeleteTime writes it under the longestAgoAccessed lock, and
         * wakeUp clears it.
         */
        private AbstractSnapshot sh;
        private boolean woken;
        /**
         * The thread's daemon flag is matched to SOThreadFactory's default before the thread
         * starts.
         */
        RemoveThread() {
            Thread t = new Thread(this, "Remove Chache");
            boolean daemon = SOThreadFactory.isDefaultDaemon();
            if (t.isDaemon() != daemon) {
                t.setDaemon(daemon);
            }
            t.start();
        }
        private void checkDiskSpace() {
        }
        /**
         * Picks the candidate and returns the milliseconds until it passes the idle delay.
         * Example: last access 12:00:00, idle delay 60000, now 12:00:45 gives 15000; zero or less
         * means it has already expired. With no candidate, Long.MAX_VALUE makes the thread wait
         * until woken.
         */
        private long getNextDeleteTime() {
            synchronized (longestAgoAccessed) {
                sh = getLongestAgoAccessed();
                if (sh == null) {
                    return Long.MAX_VALUE;
                }
                Date access = sh.getLastAccessed();
                long ctime = System.currentTimeMillis();
                return access.getTime() + getIdleDelay() - ctime;
            }
        }
        /**
         * Recomputes the remaining time because the wait can end early through a notification, a
         * spurious return or an interrupt, and because the candidate's access date may have been
         * refreshed meanwhile. removeSnapshot is called outside the longestAgoAccessed lock.
         */
        private void tryToDeleteNext() {
            AbstractSnapshot sh;
            synchronized (longestAgoAccessed) {
                sh = this.sh;
            }
            if (sh != null) {
                long ctime = System.currentTimeMillis();
                Date access = sh.getLastAccessed();
                long time = access.getTime() + getIdleDelay() - ctime;
                if (time <= 0L) {
                    sh.getTable().removeSnapshot(sh);
                }
            }
        }
        @Override
        public void run() {
            for (;;) {
                checkDiskSpace();
                long sTime = getNextDeleteTime();
                // The guard also matters because wait(0) would block with no timeout at all; an
                // already expired candidate goes straight to tryToDeleteNext.
                if (sTime > 0L) {
                    synchronized (this) {
                        try {
                            if (!woken) {
                                wait(sTime);
                            }
                        } catch (InterruptedException ex) {
                        }
                        // Reset after every wait, so one notification causes only one early pass.
                        woken = false;
                    }
                }
                tryToDeleteNext();
            }
        }
    }
}

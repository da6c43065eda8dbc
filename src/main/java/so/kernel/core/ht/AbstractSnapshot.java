/*
 * Holds one snapshot of a table for a date interval, with busy flags that gate its removal.
 * loading and checking are changed through setters that notify the snapshot's monitor, and
 * waitForLoading and waitForChecking block on that monitor until the flag clears. remove refuses
 * while either flag is set or the subclass reports use, and runs remove1 at most once.
 * setAccessedTime restamps the access date and queues the owning table on AbstractHTable.SAVER.
 */
package so.kernel.core.ht;

import java.util.Date;

/**
 * Base class of a table snapshot that keeps track of
 * its loading, checking and removal state.
 */
public abstract class AbstractSnapshot {
    // links
    private final AbstractHTable table;

    // own state
    private final DateInterval interval;
    private Date lastAccessed;
    private boolean loading = false;
    private boolean loaded = false;
    private boolean checked = false;
    private boolean checking = false;
    private boolean removed = false;

    protected AbstractSnapshot(AbstractHTable table, DateInterval interval, Date lastAccessed) {
        this.table = table;
        this.interval = interval;
        this.lastAccessed = lastAccessed;
    }

    protected abstract void remove1();

    protected abstract boolean isUsing1();

    /**
     * Returns false while busy, so the caller can retry later. Returns true when the snapshot is
     * now removed or already was. removed is never cleared, so remove1 runs at most once.
     */
    public final boolean remove() {
        synchronized (this) {
            if (!removed) {
                if (loading || checking || isUsing1()) {
                    return false;
                }
                removed = true;
                remove1();
            }
            return true;
        }
    }

    public boolean isUsing() {
        synchronized (this) {
            return loading || checking || isUsing1();
        }
    }

    public final boolean isRemoved() {
        synchronized (this) {
            return removed;
        }
    }

    public DateInterval getInterval() {
        return interval;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public void setAccessedTime() {
        lastAccessed = new Date();
        AbstractHTable.SAVER.addSave(getTable());
    }

    public boolean isLoaded() {
        return loaded;
    }

    protected void setLoaded(boolean loaded) {
        // Guarded by the table's monitor rather than the snapshot's own.
        synchronized (table) {
            this.loaded = loaded;
        }
    }

    protected void setLoading(boolean loading) {
        synchronized (this) {
            this.loading = loading;
            notifyAll();
        }
    }

    public boolean isLoading() {
        synchronized (this) {
            return loading;
        }
    }

    /**
     * Interrupts are swallowed and the wait continues. The result is the loaded flag once loading
     * has ended.
     */
    public boolean waitForLoading() {
        synchronized (this) {
            while (loading) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
            return loaded;
        }
    }

    protected AbstractHTable getTable() {
        return table;
    }

    public boolean isChecked() {
        return checked;
    }

    public void check() {
        checked = true;
    }

    public boolean isChecking() {
        return checking;
    }

    protected void setChecking(boolean checking) {
        synchronized (this) {
            this.checking = checking;
            notifyAll();
        }
    }

    /**
     * True only when checking ended with the snapshot both checked and loaded.
     */
    public boolean waitForChecking() {
        synchronized (this) {
            while (checking) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
            return checked && loaded;
        }
    }
}

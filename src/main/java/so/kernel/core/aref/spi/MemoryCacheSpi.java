package so.kernel.core.aref.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import so.aref.AbstractArefObject;
import so.aref.ArefFactory;
import so.aref.ArefObject;
import so.aref.DateInterval;
import so.aref.SortArefObject;
import so.aref.msg.RefreshContent;
import so.aref.msg.RequestContent;
import so.aref.msg.RequestTableInfo;
import so.aref.msg.ResponseContent;
import so.aref.msg.ResponseTableInfo;
import so.kernel.core.aref.RefreshListener;

/**
 * The client's store of the aref tables it received from the server, kept in memory for the life of
 * the process: per table id its column names, whether it is historized, and its snapshots (one for a
 * plain table, one per validity interval for a historized one) with their rows. A table is kept only
 * once its definition came from the server, so every table kept is checked. A snapshot is correct
 * from the time its content arrives until the server tells that its table changed; a stale one is
 * still read until new content replaces it. Set the system property
 * {@code so.kernel.core.aref.cache.spi} to this class's name.
 */
public class MemoryCacheSpi implements CacheSpi {

    /** Asks the server for the definition of a table. */
    public static class TableInfoRequest extends RequestTableInfo {
        private static final long serialVersionUID = 1L;
        /**
         * The historized flag is not sent; the answer's own flag is compared in
         * setTableInfoResponseSpi.
         */
        private final Number id;

        public TableInfoRequest(Number id) {
            this.id = id;
        }

        public Number getId() {
            return id;
        }
    }

    /** The definition of a table: its column names and whether it is historized. */
    public static class TableInfoResponse extends ResponseTableInfo {
        private static final long serialVersionUID = 1L;
        /**
         * Read directly by the cache, which is the enclosing class.
         */
        private final boolean historized;
        private final String[] columns;

        public TableInfoResponse(boolean historized, String[] columns) {
            this.historized = historized;
            this.columns = columns;
        }
    }

    /** Asks for the rows of a table; for a historized one, those of the snapshot that holds the time. */
    public static class ContentRequest extends RequestContent {
        private static final long serialVersionUID = 1L;
        private final Number id;
        private final Date time;

        public ContentRequest(Number id, Date time) {
            this.id = id;
            this.time = time;
        }

        public Number getId() {
            return id;
        }

        public Date getTime() {
            return time;
        }
    }

    /** The rows of a table and, for a historized one, the interval of their snapshot. */
    public static class ContentResponse extends ResponseContent {
        private static final long serialVersionUID = 1L;
        /**
         * Null for a plain table; a historized table's answer without one is not kept.
         */
        private final DateInterval interval;
        private final Object[][] rows;

        public ContentResponse(DateInterval interval, Object[][] rows) {
            this.interval = interval;
            this.rows = rows;
        }
    }

    private static final class Snapshot {
        /** Null for a plain table. */
        final DateInterval interval;
        final Rows rows;
        /**
         * Sorted views of the rows, one per sort column, built on first request. They go away with
         * the snapshot when it is replaced.
         */
        final Map<Integer, ArefObject> sorted = new HashMap<Integer, ArefObject>();
        /**
         * Cleared by refreshSpi and set again by markSnapshotCorrectSpi; new content starts
         * correct.
         */
        boolean correct = true;

        Snapshot(DateInterval interval, Rows rows) {
            this.interval = interval;
            this.rows = rows;
        }
    }

    private static final class Table implements ArefFactory {
        final boolean historized;
        final String[] columns;
        final List<Snapshot> snapshots = new ArrayList<Snapshot>();
        /** Snapshot objects, held weakly. */
        final Set<RefreshListener> listeners = Collections.newSetFromMap(new WeakHashMap<RefreshListener, Boolean>());

        Table(boolean historized, String[] columns) {
            this.historized = historized;
            this.columns = columns;
        }

        /** The snapshot that holds the time; a plain table's only one. */
        Snapshot find(Date time) {
            for (Snapshot s : snapshots) {
                // A snapshot without an interval matches every time; the first match in list order
                // wins.
                if (s.interval == null || s.interval.equals(time)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** The rows of one snapshot, in the server's order. */
    private static final class Rows extends AbstractArefObject {
        private final String[] columns;
        private final Object[][] rows;

        Rows(String[] columns, Object[][] rows) {
            this.columns = columns;
            this.rows = rows;
        }

        public int getSortedColumn() {
            // The rows stay in the server's order, so no column counts as sorted.
            return -1;
        }

        public boolean supportSort(int column) {
            return column >= 0 && column < columns.length;
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        public int getRowCount() {
            return rows.length;
        }

        public Object getValueAt(int row, int column) {
            return rows[row][column];
        }

        protected int indexOfImpl(Object value, int column) {
            return firstIndexOfImpl(value, column, 0);
        }

        protected int firstIndexOfImpl(Object value, int column, int from) {
            // A negative start is read as 0. Gives -1 when no row from there on holds the value;
            // null matches null.
            for (int row = Math.max(from, 0); row < rows.length; row++) {
                if (Objects.equals(rows[row][column], value)) {
                    return row;
                }
            }
            return -1;
        }

        /** Unsorted rows have no place to keep an order in. */
        protected int whereInsertImpl(Object value, int column) {
            return -1;
        }

        protected boolean isReady() {
            return true;
        }

        protected void addTask(Runnable task) {
            // All rows are present, so a task runs at once on the caller's thread.
            task.run();
        }
    }

    /**
     * Keyed by the int value of the id: a Long 4294967297 and an Integer 1 find the same table,
     * since the high bits are dropped.
     */
    private final Map<Integer, Table> tables = new HashMap<Integer, Table>();

    private Table table(Number tableId) {
        return tables.get(tableId.intValue());
    }

    private Snapshot snapshot(Number tableId, Date time) {
        Table t = table(tableId);
        return t != null ? t.find(time) : null;
    }

    /**
     * Gives the same answer as checkedSpi, since a table is kept only once its definition has
     * come.
     */
    public synchronized boolean existsSpi(Number tableId) {
        return table(tableId) != null;
    }

    public synchronized boolean checkedSpi(Number tableId) {
        return table(tableId) != null;
    }

    /**
     * Marks the table's snapshots stale and tells its listeners, which read the table again and so
     * load its new content.
     */
    public void refreshSpi(RefreshContent content, TransportSpi transport) {
        List<RefreshListener> toCall;
        synchronized (this) {
            Table t = table(content.getId());
            // An unknown table has nothing to mark and no one to tell.
            if (t == null) {
                return;
            }
            for (Snapshot s : t.snapshots) {
                s.correct = false;
            }
            // Copied under the lock and called outside it, since listeners read the table back
            // through the synchronized methods.
            toCall = new ArrayList<RefreshListener>(t.listeners);
        }
        for (RefreshListener l : toCall) {
            l.refresh();
        }
    }

    public synchronized ArefFactory getArefFactory(Number tableId) {
        return table(tableId);
    }

    public RequestTableInfo getTableInfoRequestSpi(Number tableId, boolean historized) {
        return new TableInfoRequest(tableId);
    }

    /** Rejects a definition of the other kind of table than the one asked for. */
    public synchronized boolean setTableInfoResponseSpi(Number tableId, boolean historized, ResponseTableInfo response) {
        // A response of any other type is rejected as well.
        if (!(response instanceof TableInfoResponse) || ((TableInfoResponse) response).historized != historized) {
            return false;
        }
        // A new Table replaces any earlier one, dropping its snapshots, sorted views and
        // listeners.
        tables.put(tableId.intValue(), new Table(historized, ((TableInfoResponse) response).columns));
        return true;
    }

    public synchronized void removeSpi(Number tableId) {
        // Also drops the table's listeners; they must be added again once a new definition
        // arrives.
        tables.remove(tableId.intValue());
    }

    public synchronized DateInterval getIntervalSpi(Number tableId, Date date) {
        Snapshot s = snapshot(tableId, date);
        // Null both when no snapshot holds the time and for a plain table, whose snapshot has no
        // interval.
        return s != null ? s.interval : null;
    }

    public synchronized boolean isCorrectSnapshotSpi(Number tableId, Date snapshot) {
        Snapshot s = snapshot(tableId, snapshot);
        return s != null && s.correct;
    }

    public RequestContent getContentRequest(Number tableId, Date snapshot) {
        return new ContentRequest(tableId, snapshot);
    }

    /**
     * Keeps the content as the snapshot it belongs to, in place of the snapshots it overlaps; a
     * historized table's content without an interval (no snapshot holds the time) is not kept.
     */
    public synchronized boolean setContentResponse(Number tableId, boolean historized, Date snapshot, ResponseContent response) {
        Table t = table(tableId);
        if (t == null || !(response instanceof ContentResponse)) {
            return false;
        }
        ContentResponse c = (ContentResponse) response;
        // Nothing stored is touched when the content is rejected.
        if (t.historized && c.interval == null) {
            return false;
        }
        // Runs backwards so that removing an entry does not skip the next one.
        for (int i = t.snapshots.size() - 1; i >= 0; i--) {
            DateInterval old = t.snapshots.get(i).interval;
            // A snapshot without an interval is always dropped. Otherwise two intervals overlap
            // exactly when one holds the other's start.
            if (old == null || old.equals(c.interval.getStart()) || c.interval.equals(old.getStart())) {
                t.snapshots.remove(i);
            }
        }
        // The fresh snapshot is correct and has no sorted views yet.
        t.snapshots.add(new Snapshot(c.interval, new Rows(t.columns, c.rows)));
        return true;
    }

    /** A sort column below zero gives the rows unsorted. */
    public synchronized ArefObject getObjectSpi(Number tableId, Date snapshot, int sortColumn, boolean historized) {
        final Snapshot s = snapshot(tableId, snapshot);
        if (s == null || sortColumn < 0) {
            // Null when no snapshot holds the time.
            return s != null ? s.rows : null;
        }
        ArefObject sorted = s.sorted.get(sortColumn);
        if (sorted == null) {
            // Built once per snapshot and column; later calls get the same instance until the
            // snapshot is replaced.
            sorted = new SortArefObject(s.rows, sortColumn, true);
            s.sorted.put(sortColumn, sorted);
        }
        return sorted;
    }

    public synchronized void markSnapshotCorrectSpi(Number tableId, Date snapshot) {
        Snapshot s = snapshot(tableId, snapshot);
        // Nothing happens when no snapshot holds the time.
        if (s != null) {
            s.correct = true;
        }
    }

    public synchronized void addSnapshotRefreshListener(Number tableId, RefreshListener listener) {
        Table t = table(tableId);
        // A listener for a table not yet defined is not kept, so register only after the
        // definition has arrived.
        if (t != null) {
            t.listeners.add(listener);
        }
    }

    public synchronized void removeSnapshotRefreshListener(Number tableId, RefreshListener listener) {
        Table t = table(tableId);
        if (t != null) {
            t.listeners.remove(listener);
        }
    }
}

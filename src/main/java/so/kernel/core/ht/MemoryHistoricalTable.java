/*
 * Keeps, per historical table id, the column names, the info hash, a checked flag and the
 * snapshots keyed by validity interval, each with its hash, rows and a correctness flag. The
 * ClientHistoricalTable overrides find the snapshot that holds a time and build a RowsHTObject
 * over a copy of its rows, sorted on request. When an answer arrives, setData replaces the stored
 * snapshots that overlap it. A later updateTableInfo drops every snapshot stored before it. All
 * state sits in one map, guarded by this object's lock.
 */
package so.kernel.core.ht;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import so.kernel.core.ClientHistoricalTable;
import so.kernel.core.ReferenceObject;

/**
 * The client's local store of historical tables, kept in memory for the session.
 * <p>
 * The table info the server sends with a GET_TABLE_INFO answer is the serialized array of the
 * column names, which also serves as the info hash sent back to check it. A GET_DATA answer carries
 * the snapshot's interval and hash, and its rows as a {@link ReferenceObject} in the serial form
 * (column names, types, then the cells row by row).
 */
public class MemoryHistoricalTable extends ClientHistoricalTable {

    /**
     * Entries are created on demand by table() and removed only by remove.
     */
    private final Map<Integer, Table> tables = new HashMap<Integer, Table>();

    private static final class Table {
        byte[] infoHash;
        String[] columns;
        boolean checked;
        /**
         * Ordered by DateInterval's own ordering; setData drops overlapping keys before it adds a
         * new one.
         */
        final TreeMap<DateInterval, Snapshot> snapshots = new TreeMap<DateInterval, Snapshot>();
    }

    private static final class Snapshot {
        final DateInterval interval;
        final byte[] hash;
        final List<Object[]> rows;
        boolean correct = true;

        Snapshot(DateInterval interval, byte[] hash, List<Object[]> rows) {
            this.interval = interval;
            this.hash = hash;
            this.rows = rows;
        }
    }

    /**
     * Creates an empty entry for an unknown id, so methods that only read use tables.get instead.
     * An entry without columns still counts as absent for existsHT.
     */
    private synchronized Table table(Integer htId) {
        Table t = tables.get(htId);
        if (t == null) {
            t = new Table();
            tables.put(htId, t);
        }
        return t;
    }

    /** The snapshot that holds the time, a null time meaning now. */
    private synchronized Snapshot snapshot(Integer htId, Date time) {
        Table t = tables.get(htId);
        if (t == null) {
            return null;
        }
        // A linear scan in interval order; the first snapshot that holds the moment wins.
        Date at = time != null ? time : new Date();
        for (Snapshot sh : t.snapshots.values()) {
            if (sh.interval.equals(at)) {
                return sh;
            }
        }
        return null;
    }

    private synchronized HTObject object(Integer htId, Snapshot sh, int sortColumn) {
        if (sh == null) {
            return null;
        }
        // Works on a copy, so sorting never reorders the stored snapshot's rows, which earlier
        // HTObjects built from it still read.
        List<Object[]> rows = new ArrayList<Object[]>(sh.rows);
        if (sortColumn >= 0) {
            @SuppressWarnings("unchecked")
            final Comparator<Object> comp = (Comparator<Object>) HTObject.COMP;
            final int column = sortColumn;
            // List.sort is stable, so rows with equal values keep the server's order.
            rows.sort((a, b) -> comp.compare(a[column], b[column]));
        }
        return new RowsHTObject(tables.get(htId).columns, rows, sortColumn);
    }

    @Override
    protected HTObject getNowHTObject(Integer htId, int sortColumn) {
        return object(htId, snapshot(htId, null), sortColumn);
    }

    @Override
    protected HTObject getHTObject(Integer htId, Date time, int sortColumn) {
        return object(htId, snapshot(htId, time), sortColumn);
    }

    @Override
    protected HTObject getHTObject(Integer htId, Date time, int sortColumn, byte[] hash) {
        Snapshot sh = snapshot(htId, time);
        // Arrays.equals counts two null hashes as equal. A differing hash gives null, as if no
        // snapshot were stored.
        return sh != null && Arrays.equals(sh.hash, hash) ? object(htId, sh, sortColumn) : null;
    }

    @Override
    protected byte[] getHash(Integer htId, Date time) {
        Snapshot sh = snapshot(htId, time);
        return sh != null ? sh.hash : null;
    }

    @Override
    protected DateInterval getInterval(Integer htId, Date time) {
        Snapshot sh = snapshot(htId, time);
        return sh != null ? sh.interval : null;
    }

    @Override
    protected synchronized Iterator<DateInterval> getIntervals(Integer htId) {
        // The keys are copied, so the iterator stays valid after the lock is released and after
        // later setData calls. Asking for an unknown id also creates an empty entry.
        return new ArrayList<DateInterval>(table(htId).snapshots.keySet()).iterator();
    }

    @Override
    protected synchronized Iterator<DateInterval> getIntervals(Integer htId, DateInterval interval) {
        List<DateInterval> list = new ArrayList<DateInterval>();
        for (DateInterval di : table(htId).snapshots.keySet()) {
            // Keeps each stored interval that holds the given one's start, or whose start the
            // given one holds, so overlaps are found from either side.
            if (di.equals(interval.getStart()) || interval.equals(di.getStart())) {
                list.add(di);
            }
        }
        return list.iterator();
    }

    @Override
    protected synchronized void markSnapshotCorrect(Integer htId, Date time) {
        Snapshot sh = snapshot(htId, time);
        if (sh != null) {
            sh.correct = true;
        }
    }

    @Override
    protected synchronized void removeSnapshot(Integer htId, Date time) {
        Snapshot sh = snapshot(htId, time);
        if (sh != null) {
            // Removes by the stored interval key, not by the time that was asked for.
            tables.get(htId).snapshots.remove(sh.interval);
        }
    }

    @Override
    protected boolean isCorrectSnapshot(Integer htId, Date time) {
        Snapshot sh = snapshot(htId, time);
        return sh != null && sh.correct;
    }

    /** Keeps the snapshot of the answer, in place of the stored ones it overlaps. */
    @Override
    protected synchronized void setData(Integer htId, HTResponse response) {
        DateInterval interval = response.getInterval();
        // An answer without an interval, or without rows of the expected type, leaves the table
        // unchanged.
        if (interval == null || !(response.getWildCard() instanceof ReferenceObject)) {
            return;
        }
        // These one-element arrays are out-parameters that getData fills with the column types and
        // names.
        int[][] types = new int[1][];
        String[][] names = new String[1][];
        Iterator<Object[]> data = ((ReferenceObject) response.getWildCard()).getData(types, names);
        if (data == null) {
            return;
        }
        // All rows are read before the table is touched, so a failure while reading leaves the
        // stored snapshots as they were.
        List<Object[]> rows = new ArrayList<Object[]>();
        while (data.hasNext()) {
            rows.add(data.next());
        }
        Table t = table(htId);
        // The answer's column names replace those taken from the table info.
        t.columns = names[0];
        for (Iterator<DateInterval> i = t.snapshots.keySet().iterator(); i.hasNext();) {
            DateInterval di = i.next();
            // Any stored interval that is equal to, inside, around or interweaving with the new
            // one is dropped. For example, a stored interval from t1 to t3 and a new one from t2
            // to t4 interweave, so only the new snapshot remains for that span.
            if (di.equals(interval) || di.isSubinterval(interval) || interval.isSubinterval(di) || di.isInterweaving(interval)) {
                i.remove();
            }
        }
        // The new snapshot starts out correct and keeps the answer's hash for later comparison.
        t.snapshots.put(interval, new Snapshot(interval, response.getHash(), rows));
    }

    @Override
    protected synchronized boolean existsHT(Integer htId) {
        Table t = tables.get(htId);
        // A table counts as existing only once its column names are known, whether from table info
        // or from data.
        return t != null && t.columns != null;
    }

    @Override
    protected synchronized boolean checked(Integer htId) {
        Table t = tables.get(htId);
        return t != null && t.checked;
    }

    @Override
    protected synchronized void check(Integer htId) {
        // Creates the entry if it is missing.
        table(htId).checked = true;
    }

    @Override
    protected synchronized byte[] getInfoHash(Integer htId) {
        Table t = tables.get(htId);
        return t != null ? t.infoHash : null;
    }

    /** New table info: the stored snapshots belong to the old one and are dropped. */
    @Override
    protected synchronized void updateTableInfo(Integer htId, byte[] hash) {
        // Created if absent. Its snapshots are cleared first, since they belong to the previous
        // info.
        Table t = table(htId);
        t.snapshots.clear();
        t.infoHash = hash;
        t.columns = null;
        if (hash != null) {
            // The info hash is the serialized column array itself, so it is read back to get the
            // names.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(hash))) {
                t.columns = (String[]) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // With unreadable info, or a null hash, the hash and the columns both end up null
                // and checked becomes false. existsHT and getTableInfo then report no table.
                t.infoHash = null;
            }
        }
        t.checked = t.columns != null;
    }

    @Override
    protected synchronized TableInfo getTableInfo(Integer htId) {
        Table t = tables.get(htId);
        return t != null && t.columns != null ? new TableInfo(t.columns) : null;
    }

    @Override
    protected synchronized void remove(Integer htId) {
        tables.remove(htId);
    }

    /** A snapshot's rows, sorted on the sort column when there is one. */
    private static final class RowsHTObject extends HTObject {
        private final String[] columns;
        private final List<Object[]> rows;
        private final int sortColumn;

        RowsHTObject(String[] columns, List<Object[]> rows, int sortColumn) {
            this.columns = columns;
            this.rows = rows;
            this.sortColumn = sortColumn;
        }

        @Override
        public int getSortedColumn() {
            return sortColumn;
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }

        @Override
        protected int indexOfImpl(Object value, int column) {
            for (int i = 0; i < rows.size(); i++) {
                // Equality that treats null as a value: returns the first matching row, or -1 when
                // none matches.
                if (value == null ? rows.get(i)[column] == null : value.equals(rows.get(i)[column])) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected int whereInsertImpl(Object value, int column) {
            Comparator<Object> comp = (Comparator<Object>) COMP;
            int i = 0;
            // The insertion point comes after every value that compares equal. For column values
            // 1, 3, 3, 5 and a value of 3 it returns 3. The result is meaningful only when the
            // rows are sorted on that column.
            while (i < rows.size() && comp.compare(rows.get(i)[column], value) <= 0) {
                i++;
            }
            return i;
        }

        @Override
        protected boolean isReady() {
            // All rows are in memory, so the object is always ready and every task runs at once on
            // the caller's thread.
            return true;
        }

        @Override
        protected void addTask(Runnable task) {
            task.run();
        }

        @Override
        public void runReaderTask(Runnable task) {
            task.run();
        }

        @Override
        public boolean addReaderTask(Runnable task) {
            task.run();
            return true;
        }
    }
}

/*
 * Keeps a table of snapshot records, one row per snapshot with the columns FROM, SID, TO,
 * TIMESTAMP and USED, and turns those rows into FSSnapshot objects. The rows live in files whose
 * names are the table id plus ".SH" and a suffix. Insert, update and delete need an open
 * transaction. Each of them writes through the row data, row id, row index and sorted-index
 * accessors of the base view in a fixed order. Deleted sids are collected in removingSid, and
 * their data tables are removed only after a successful commit. Data table views for single
 * snapshots come from a cache keyed by sid that holds them through weak references.
 */
package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.DateInterval;
import so.aref.Row;
import so.aref.TableDef;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.util.AbstractCache;
import so.util.AbstractRef;
import so.util.CachePair;
import so.util.WeakRef;

/**
 * Store snapshots and provide view of symmetric with data table.
 */
public class ArefFSSnapshotsTableView extends AbstractArefFSTableView<ArefFSSnapshotsTableView.SnapshotTableInfo>implements FSSnapshotsTableViewSpi {
    /**
     * Column positions are fixed: 0 FROM, 1 SID, 2 TO, 3 TIMESTAMP, 4 USED. Every row read and
     * write uses these positions, and the SID lookups go through getSIndexAccessor(1).
     */
    private static String[] CN = new String[]{"FROM", "SID", "TO", "TIMESTAMP", "USED"};
    /**
     * Set only at the end of the constructor; check() treats null as "not built yet".
     */
    private TableDef tableDefDB;

    public ArefFSSnapshotsTableView(ArefFSTable fsTable) {
        super(fsTable, new SnapshotTableInfo());
        final TableDef tableDef = fsTable.getTableDef();
        int diType = tableDef.getDIType();
        // FROM and TO take the data table's date-interval type, SID has type 2, and TIMESTAMP and
        // USED have type 12, the same code that getSnapshots maps to DATETIME.
        final int[] type = new int[]{diType, 2, diType, 12, 12};
        tableDefDB = new TableDef() {

            @Override
            public boolean isSortable(int column) {
                // Only FROM (0) and SID (1) report as sortable; updateTimestamp depends on
                // TIMESTAMP (3) not being sortable.
                return column < 2;
            }

            @Override
            public String getColumnName(int column) {
                return CN[column];
            }

            @Override
            public int getKeysCount() {
                return 1;
            }

            @Override
            public int getColumnCount() {
                return CN.length;
            }

            @Override
            public int getColumnType(int column) {
                return type[column];
            }

            @Override
            public boolean isHistorized() {
                return false;
            }

            @Override
            public int getDIType() {
                return diType;
            }
        };
        // Runs the real check now that tableDefDB exists.
        check();
    }

    @Override
    protected void check() {
        // If check() runs before the constructor has assigned tableDefDB, it does nothing; the
        // constructor calls it again at its end.
        if (tableDefDB == null) {
            return;
        }
        super.check();
    }

    @Override
    protected SnapshotTableInfo cloneTableInfo(SnapshotTableInfo info) {
        // SnapshotTableInfo holds no state, so the copy is just a new empty instance.
        return new SnapshotTableInfo(info);
    }

    @Override
    protected boolean syncTableInfo(SnapshotTableInfo transactionInfo, SnapshotTableInfo info) {
        // There is no state to merge between transaction and table info, so this always reports
        // success.
        return true;
    }


    @Override
    public String getId() {
        return fsTable.getId();
    }

    @Override
    public String getTableInfoName() {
        // For table id "T" this gives "T.SH.ifo"; the sorted index for column 1 is "T.SH.1.ix".
        // The ".SH" part keeps these files apart from the data table's own files.
        return fsTable.getId() + ".SH" + ".ifo";
    }

    @Override
    public String getSIndex(int scolumn) {
        return fsTable.getId() + ".SH" + "." + scolumn + ".ix";
    }

    @Override
    public String getRowIndexName() {
        return fsTable.getId() + ".SH" + ".rix";
    }

    @Override
    public String getRowIdName() {
        return fsTable.getId() + ".SH" + ".rid";
    }

    @Override
    public String getRowDataName() {
        return fsTable.getId() + ".SH" + ".dat";
    }

    @Override
    public TableDef getTableDefDB() {
        return tableDefDB;
    }

    @Override
    public int convertToColumnIndexDB(int index) {
        // Column indexes map one to one, here and in convertColumnIndexDB.
        return index;
    }

    @Override
    public int convertColumnIndexDB(int column) {
        return column;
    }

    /**
     * Reads every row id in row-index order and maps the ids to file positions in one batch. It
     * then reads each row and builds a snapshot from it. The interval type comes from the DI type:
     * 12 gives DATETIME, 11 gives DATE and anything else gives TIME. An ArefIOException resets
     * this view through the factory, and other IO errors are logged. In both cases the snapshots
     * built so far are returned.
     */
    public List<Snapshot> getSnapshots() {
        Logger logger = Logger.getLogger(ArefFSSnapshotsTableView.class.getName());
        List<Snapshot> rval = new ArrayList();
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            int[] ids = ri.get(0, ri.size());
            long[] pos = rid.get(ids);
            // One row buffer is reused for every record; its fields are copied into the snapshot
            // before the next getRow overwrites them.
            Row row = new MemRow(5);
            DateInterval.Type type = tableDefDB.getDIType() == 12 ? DateInterval.Type.DATETIME : (tableDefDB.getDIType() == 11 ? DateInterval.Type.DATE : DateInterval.Type.TIME);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "GetSnapshot ids=" + Arrays.toString(ids));
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "GetSnapshot pos=" + Arrays.toString(pos));
            }
            for (int i = 0; i < pos.length; i++) {
                rd.getRow(pos[i], row);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "GetSnapshot id=" + ids[i] + " sid=" + row.get(1) + " di=" + row.get(0) + " -> " + row.get(2));
                }
                DateInterval di = new DateInterval(type, (Date) row.get(0), (Date) row.get(2));
                FSSnapshot sh = new FSSnapshot((Integer) row.get(1), di);
                sh.setTimestamp((Date) row.get(3));
                sh.setUsedTime((Date) row.get(4));
                rval.add(sh);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "GetSnapshot id=" + ids[i] + " sid=" + sh.getId() + " di=" + sh.getInterval());
                }
            }
        } catch (ArefIOException ex) {
            ArefIOFactory.getInstance().reset(this);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return rval;
    }

    /**
     * Finds sid in the SID sorted index, then follows index position to row id, row id to file
     * position, and file position to row. It returns null for an unknown sid and wraps an IO error
     * in IllegalStateException.
     */
    public Snapshot getSnapshot(int sid) {
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sindex = getSIndexAccessor(1);
            int spos = sindex.indexOf(sid);
            if (spos == -1) {
                return null;
            }
            int id = sindex.get(spos);
            long pos = rid.get(id);
            Row row = new MemRow(5);
            rd.getRow(pos, row);
            DateInterval.Type type = tableDefDB.getDIType() == 12 ? DateInterval.Type.DATETIME : (tableDefDB.getDIType() == 11 ? DateInterval.Type.DATE : DateInterval.Type.TIME);
            DateInterval di = new DateInterval(type, (Date) row.get(0), (Date) row.get(2));
            FSSnapshot sh = new FSSnapshot((Integer) row.get(1), di);
            sh.setTimestamp((Date) row.get(3));
            sh.setUsedTime((Date) row.get(4));
            return sh;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSSnapshotsTableView.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }
    /**
     * Data table views keyed by sid and held weakly, so an unused view can be dropped and built
     * again later.
     */
    private final FSDataTableViewSpiCache cache = new FSDataTableViewSpiCache();

    /**
     * On a miss, the sid is registered and looked up again. RefImpl.reconstitute builds a view for
     * a sid and yields null for an unknown one. In that case the entry is removed, so no empty
     * entry stays, and null is returned.
     */
    public FSDataTableViewSpi getSnapshotTable(int sid) {
        FSDataTableViewSpi rval = cache.get(sid);
        if (rval == null) {
            cache.register(sid);
            rval = cache.get(sid);
            if (rval == null) {
                cache.remove(sid);
            }
        }
        return rval;
    }

    /**
     * Returns null outside a transaction or on an IO error. The transaction cache is flushed
     * first, if needed, before the snapshot files are written.
     */
    public Snapshot insertSnapshot(DateInterval interval, Date timestamp) {
        Logger logger = Logger.getLogger(ArefFSSnapshotsTableView.class.getName());
        if (!isTransaction()) {
            return null;
        }
        try {
            TransactionFSTable transaction = getTransaction();
            transaction.flushCacheIfNeeds();
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sidIndexAccessor = getSIndexAccessor(1);
            int size = sidIndexAccessor.size();
            // The new id is the first one from the number of entries in the SID index up that no
            // snapshot has and no snapshot deleted in this transaction had (its data table goes
            // at commit). With 3 snapshots the new id is 3; with 0 deleted from 0 and 1, it is 2.
            int sid = 0;
            if (size > 0) {
                sid = size;
            }
            while (sidIndexAccessor.indexOf(sid) != -1 || removingSid.contains(sid)) {
                sid++;
            }
            Row row = new MemRow(CN.length);
            row.set(0, interval.getStart());
            row.set(1, sid);
            row.set(2, interval.getEnd());
            row.set(3, timestamp);
            // The same Date goes into the USED column and into the returned snapshot, so the two
            // agree.
            Date used = new Date();
            row.set(4, used);
            // Write order: the data row gives a file position, rid.add maps it to a new row id,
            // ri.add puts that id in row order, and then every sorted index, the SID index
            // included, receives the row.
            long fpos = rd.addRow(row);

            int rowId = rid.add(fpos);

            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            ri.add(rowId);

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "InsertSnapshot " + sid + " " + interval);
            }
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                sindex.add(row, rowId);
            }
            FSSnapshot sh = new FSSnapshot(sid, interval);
            sh.setTimestamp(timestamp);
            sh.setUsedTime(used);
            return sh;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Returns false outside a transaction, for an unknown sid or on an IO error. The old row is
     * read first because updateRow and the sorted-index updates both need the old values.
     */
    public boolean updateSnapshot(int sid, DateInterval interval, Date timestamp) {
        Logger logger = Logger.getLogger(ArefFSSnapshotsTableView.class.getName());
        if (!isTransaction()) {
            return false;
        }
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sidIndexAccessor = getSIndexAccessor(1);
            int spos = sidIndexAccessor.indexOf(sid);
            if (spos == -1) {
                return false;
            }

            int rowId = sidIndexAccessor.get(spos);
            long oldPos = rid.get(rowId);
            // read old row
            Row tmpRow = new MemRow(CN.length);
            rd.getRow(oldPos, tmpRow);
            // store new row
            Row newRow = new MemRow(CN.length);
            newRow.set(0, interval.getStart());
            newRow.set(1, sid);
            newRow.set(2, interval.getEnd());
            newRow.set(3, timestamp);
            newRow.set(4, new Date());
            // The row can move, so the returned position replaces the old one in the row id map.
            long newPos = rd.updateRow(oldPos, newRow, tmpRow);
            // update rid
            rid.update(rowId, newPos);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "UpdateSnapshot " + sid + " " + interval + " pos=" + oldPos + " newpos=" + newPos);
            }
            // update additional index
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                int scolumn = sindex.getSortColumn();
                // SID is the same in the old and the new row, so its index entry stays valid and
                // is skipped.
                if (scolumn != 1) {
                    Object nval = newRow.get(scolumn);
                    Object oval = tmpRow.get(scolumn);
                    sindex.update(rowId, oval, nval);
                }
            }
            return true;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }

    }

    /**
     * Sids deleted in the current transaction. Their data tables are removed at commit, and
     * insertSnapshot will not hand these ids out again before then.
     */
    private List<Integer> removingSid = new LinkedList();

    @Override
    public boolean commitTransaction() {
        try {
            boolean rval = super.commitTransaction();
            if (rval) {
                for (Integer sid : removingSid) {
                    FSSnapshot sh = new FSSnapshot(sid, null);
                    ArefFSDataTableViewSpi tableView = new ArefFSDataTableViewSpi(this, sh);
                    tableView.remove();
                }
            }
            return rval;
        } finally {
            removingSid.clear();
        }
    }

    @Override
    public void rollbackTransaction() {
        // Forgets the pending deletions, so the data tables of sids deleted in this transaction
        // are kept.
        removingSid.clear();
        super.rollbackTransaction();
    }

    /**
     * Returns false outside a transaction, for an unknown sid or on an IO error. It deletes the
     * data row, the row-index entry and the row's entry in each sorted index. It then queues the
     * sid for data-table removal at commit and clears the view cache, so no view of the deleted
     * snapshot is served.
     */
    public boolean deleteSnapshot(int sid) {
        Logger logger = Logger.getLogger(ArefFSSnapshotsTableView.class.getName());
        if (!isTransaction()) {
            return false;
        }
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sidIndexAccessor = getSIndexAccessor(1);
            int spos = sidIndexAccessor.indexOf(sid);
            if (spos == -1) {
                return false;
            }

            int rowId = sidIndexAccessor.get(spos);
            long pos = rid.get(rowId);
            rd.delete(pos);
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            // The row index is deleted by position, so the row id is first turned into its
            // position there.
            ri.delete(ri.indexOf(rowId));

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "DeleteSnapshot " + sid + " " + pos);
            }
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                sindex.delete(rowId);
            }
            removingSid.add(sid);
            cache.clear();
            return true;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }

    }

    @Override
    public void reset() {
        List<Snapshot> snapshots = getSnapshots();
        for (Snapshot sh : snapshots) {
            ArefFSDataTableViewSpi tableView = (ArefFSDataTableViewSpi) cache.get(sh.getId());
            if (tableView != null) {
                tableView.reset();
            }
        }
        cache.clear();
        super.reset();
    }

    @Override
    public void remove() {
        // Removal delegates entirely to reset.
        reset();
    }

    /**
     * Rewrites only the TIMESTAMP column and needs no transaction. It moves the row id mapping
     * only when the row's position changes. No sorted index needs updating because column 3 is not
     * sortable. An unknown sid is ignored and IO errors are only logged.
     */
    void updateTimestamp(FSSnapshot sh, Date timestamp) {
        try {
            int sid = sh.getId();
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefSIndexAccessor sidIndexAccessor = getSIndexAccessor(1);
            int spos = sidIndexAccessor.indexOf(sid);
            if (spos == -1) {
                return;
            }

            int rowId = sidIndexAccessor.get(spos);
            long oldPos = rid.get(rowId);
            long newPos = rd.updateColumn(oldPos, 3, timestamp);
            if (newPos != oldPos) {
                rid.update(rowId, newPos);
            }
        } catch (IOException ex) {
            Logger.getLogger(ArefFSSnapshotsTableView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cache whose references hold views weakly and rebuild them from the stored snapshot row when
     * needed.
     */
    private class FSDataTableViewSpiCache extends AbstractCache<Integer, FSDataTableViewSpi> {

        @Override
        protected AbstractRef<FSDataTableViewSpi> createReference(Integer key, FSDataTableViewSpi value) {
            return new RefImpl(key, value);
        }

        @Override
        protected AbstractRef<FSDataTableViewSpi> createReference(Integer key) {
            return new RefImpl(key);
        }

        /**
         * Weak reference to one snapshot's data table view, keyed by its sid.
         */
        private class RefImpl extends WeakRef<FSDataTableViewSpi> implements CachePair<Integer, FSDataTableViewSpi> {

            private Integer sid;

            RefImpl(Integer sid) {
                this.sid = sid;
            }

            RefImpl(Integer sid, FSDataTableViewSpi tableView) {
                super(tableView);
                this.sid = sid;
            }

            @Override
            public Integer getKey() {
                return sid;
            }

            @Override
            public void setKey(Integer key) {
                // flush() runs while the reference still belongs to the old sid, before the key
                // changes.
                flush();
                sid = key;
            }

            @Override
            public void upload(FSDataTableViewSpi value) {
            }

            @Override
            protected FSDataTableViewSpi reconstitute() {
                // prepare snapshot
                FSSnapshot sh = (FSSnapshot) getSnapshot(sid);
                if (sh == null) {
                    return null;
                }
                return new ArefFSDataTableViewSpi(ArefFSSnapshotsTableView.this, sh);
            }
        }
    }

    /**
     * Carries no data: the copy constructor, read and write do nothing, so this class puts no
     * fields into the info file.
     */
    public static class SnapshotTableInfo implements TableInfo {

        SnapshotTableInfo() {
        }

        SnapshotTableInfo(SnapshotTableInfo src) {
        }

        @Override
        public void read(DataInput in) throws IOException {
        }

        @Override
        public void write(DataOutput out) throws IOException {
        }
    }
}

/*
 * Keeps a data table's on-disk rows, row-id map, row-order index and per-column sorted indices
 * consistent while rows are inserted, updated and deleted inside a transaction. Each write stores
 * the row data first, maps the resulting file position to a row id, then registers that id with
 * the row index and with every sorted-index accessor. The row count and timestamp live in a
 * DataTableInfo. During a transaction that info is a copy, which syncTableInfo copies back to the
 * live info. The insert, update and delete methods also add their elapsed milliseconds to instance
 * counters, and commitTransaction logs those counters at FINEST level.
 */
package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.IOUtil;
import so.aref.Row;
import so.aref.TableDef;
import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class ArefFSDataTableView extends AbstractArefFSTableView<ArefFSDataTableView.DataTableInfo>
        implements FSDataTableViewSpi {

    public ArefFSDataTableView(FSTableAccessable fsTable) {
        super(fsTable, new DataTableInfo(fsTable.getFSTable()));
    }

    @Override
    protected DataTableInfo cloneTableInfo(DataTableInfo info) {
        return new DataTableInfo(info);
    }

    /**
     * Only rows and timestamp are carried from the transaction copy into the live info, and the
     * method always reports success.
     */
    @Override
    protected boolean syncTableInfo(DataTableInfo transactionInfo, DataTableInfo info) {
        info.rows = transactionInfo.rows;
        info.timestamp = transactionInfo.timestamp;
        return true;
    }

    @Override
    public String getId() {
        return fsTable.getId();
    }

    @Override
    public String getTableInfoName() {
        return getFSTable().getTableInfoName();
    }

    public int getRowCount() {
        return getTableInfo().rows;
    }

    public Date getTimestamp() {
        return getTableInfo().timestamp;
    }

    public FSIndex sortBy(int sortedColumn) {
        return new ArefFSIndex(this, sortedColumn);
    }

    public FSLoader loader(FSIndex index) {
        return new ArefFSLoader(this, index);
    }

    /**
     * These totals accumulate across calls, and commitTransaction resets only insertTime.
     */
    private long insertTime = 0;
    private long insertIndexTime = 0;

    /**
     * Returns false rather than throwing when no transaction is open, when the row's TableDef
     * differs from the table's, or when an IOException occurs. The row count rises only after
     * every accessor has accepted the row.
     */
    public boolean insertRow(TableRow row) {
        if (!isTransaction()) {
            return false;
        }
        if (!fsTable.getFSTable().getTableDef().equals(row.getTableDef())) {
            return false;
        }

        long stime = System.currentTimeMillis();
        try {
            TransactionFSTable transaction = getTransaction();

            // Gives the transaction a chance to flush its cache, when full, before more rows are
            // added to it.
            transaction.flushCacheIfNeeds();

            ArefRowsDataAccessor rd = getRowsDataAccessor();

            // addRow returns the row's file position, rid.add turns that position into a new row
            // id, and the id is then appended to the row index. Later steps depend on earlier
            // results, so this order must hold.
            long fpos = rd.addRow(row);

            ArefRowsIdAccessor rid = getRowsIdAccessor();

            int rowId = rid.add(fpos);

            ArefRowsIndexAccessor ri = getRowsIndexAccessor();

            ri.add(rowId);

            // Each sorted index receives the whole row, so it can read its own column, together
            // with the new row id.
            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();
            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                long stime1 = System.currentTimeMillis();
                sindex.add(row, rowId);
                insertIndexTime += (System.currentTimeMillis() - stime1);
            }
            getTableInfo().rows++;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            insertTime += (System.currentTimeMillis() - stime);
        }
    }

    /**
     * Timing is measured around the superclass commit and is logged even when that commit fails or
     * throws.
     */
    @Override
    public boolean commitTransaction() {
        Logger logger = Logger.getLogger(ArefFSDataTableView.class.getName());

        long stime = System.currentTimeMillis();
        try {
            return super.commitTransaction();
        } finally {
            long etime = System.currentTimeMillis();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Insert time = " + insertTime);
                logger.log(Level.FINEST, "Insert index time = " + insertIndexTime);

                logger.log(Level.FINEST, "Update time = " + updateTime);
                logger.log(Level.FINEST, "Update index time = " + updateIndexTime);

                logger.log(Level.FINEST, "Delete time = " + deleteTime);
                logger.log(Level.FINEST, "Delete index time = " + deleteIndexTime);

                logger.log(Level.FINEST, "Commit time = " + (etime - stime));
            }
            insertTime = 0;
        }
    }

    /**
     * A null-aware equality check in which two nulls count as equal.
     */
    private boolean eq(Object a, Object b) {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Compares columns from inclusive to exclusive. With from 1 and to 3, it checks columns 1 and
     * 2 only.
     */
    private boolean eq(Row row, TableRow trow, int from, int to) {
        for (int i = from; i < to; i++) {
            Object a = row.get(i);
            Object b = trow.get(i);
            if (!this.eq(a, b)) {
                return false;
            }
        }
        return true;
    }
    private long updateTime = 0;
    private long updateIndexTime = 0;

    /**
     * index0 is a position in column-0 order, not a row id. The row keeps its row id, and only its
     * stored position and its index entries change, so the row count stays the same. The method
     * fails when the table has no key columns.
     */
    public boolean updateRow(TableRow row, int index0) {
        TableDef tableDef = fsTable.getFSTable().getTableDef();
        if (!isTransaction()) {
            return false;
        }
        if (!tableDef.equals(row.getTableDef())) {
            return false;
        }
        long stime = System.currentTimeMillis();
        try {
            int keysCount = tableDef.getKeysCount();
            if (keysCount == 0) {
                return false;
            }

            int realRow;
            // If column 0 is sortable, the position is looked up in its sorted index. Otherwise it
            // is looked up in the row index. deleteRow uses the same mapping.
            if (tableDef.isSortable(0)) {
                ArefSIndexAccessor sia = getSIndexAccessor(0, false);
                realRow = sia.get(index0);
            } else {
                ArefRowsIndexAccessor ri = getRowsIndexAccessor(false);
                realRow = ri.get(index0);
            }

            // The old row is read through the accessors fetched with a false argument. The
            // no-argument accessors are then fetched for the writes that follow.
            ArefRowsDataAccessor rd = getRowsDataAccessor(false);
            ArefRowsIdAccessor rid = getRowsIdAccessor(false);

            Row tmpRow = new MemRow(tableDef.getColumnCount());
            long oldPos = rid.get(realRow);
            rd.getRow(oldPos, tmpRow);

            rd = getRowsDataAccessor();
            rid = getRowsIdAccessor();
            getRowsIndexAccessor();

            Row newRow = new TRow(row);

            // updateRow receives the old position and the old row, and it may return a different
            // position. The id map is therefore repointed so the same row id finds the new data.
            long pos = rd.updateRow(oldPos, newRow, tmpRow);

            rid.update(realRow, pos);

            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();

            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                int scolumn = sindex.getSortColumn();
                Object nval = row.get(scolumn);
                Object oval = tmpRow.get(scolumn);
                long stime1 = System.currentTimeMillis();
                // Each sorted index gets the old and new values of only its own column, read from
                // the row loaded earlier and from the caller's row.
                sindex.update(realRow, oval, nval);
                updateIndexTime += (System.currentTimeMillis() - stime1);
            }
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            updateTime += (System.currentTimeMillis()-stime);
        }
    }
    private long deleteTime = 0;
    private long deleteIndexTime = 0;

    /**
     * The row is found either by position index0, using the same column-0 mapping as updateRow, or
     * when index0 is -1 by searching for its key values. The method returns false if no stored row
     * matches every key column.
     */
    public boolean deleteRow(TableRow row, int index0) {
        TableDef tableDef = fsTable.getFSTable().getTableDef();
        if (!isTransaction()) {
            return false;
        }
        if (!tableDef.equals(row.getTableDef())) {
            return false;
        }
        long stime = System.currentTimeMillis();
        try {
            int keysCount = tableDef.getKeysCount();
            if (keysCount == 0) {
                return false;
            }

            int rowId;
            if (index0 != -1) {
                if (tableDef.isSortable(0)) {
                    ArefSIndexAccessor sia = getSIndexAccessor(0, false);
                    rowId = sia.get(index0);
                } else {
                    ArefRowsIndexAccessor ri = getRowsIndexAccessor(false);
                    rowId = ri.get(index0);
                }
            } else {
                // Runs a key search over the column-0 index. firstIndexOf finds the first position
                // holding row.get(0), and the rows after it are scanned while their column 0 stays
                // equal.
                FSIndex fsIndex = sortBy(0);

                int frow = fsIndex.firstIndexOf(row.get(0), 0);
                if (frow == -1) {
                    return false;
                }
                FSLoader loader = loader(fsIndex);

                Row tmpRow = new MemRow(tableDef.getColumnCount());
                loader.loadRow(fsIndex.getRowId(frow), tmpRow);

                DataTableInfo info = getTableInfo();
                // Example with keysCount 3: if positions 5, 6 and 7 hold the wanted column-0
                // value, the row at 5 is loaded and its columns 1 and 2 are compared. On a
                // mismatch, the loop tries positions 6 and 7, stopping at the first full match or
                // at the first row whose column 0 differs.
                if (keysCount > 1 && (!eq(tmpRow, row, 1, keysCount))) {
                    boolean found = false;
                    for (++frow; frow < info.rows; frow++) {
                        loader.loadRow(fsIndex.getRowId(frow), tmpRow);
                        if (!eq(tmpRow, row, 0, 1)) {
                            break;
                        }
                        if (eq(tmpRow, row, 1, keysCount)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
                // frow now points at the matching position. With a single key column it is simply
                // the first position found.
                rowId = fsIndex.getRowId(frow);
            }
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();

            long pos = rid.get(rowId);
            rd.delete(pos);

            // The row index is searched for the row id's position, because delete takes a position
            // rather than an id.
            ri.delete(ri.indexOf(rowId));

            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();

            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                long stime1 = System.currentTimeMillis();
                sindex.delete(rowId);
                deleteIndexTime += (System.currentTimeMillis() - stime1);
            }
            getTableInfo().rows--;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            deleteTime += (System.currentTimeMillis() - stime);
        }
    }

    /**
     * Empties all four kinds of storage and sets the count to zero. The timestamp is left
     * unchanged, and no timing is recorded.
     */
    public boolean deleteAll() {
        if (!isTransaction()) {
            return false;
        }
        try {
            ArefRowsDataAccessor rd = getRowsDataAccessor();
            ArefRowsIdAccessor rid = getRowsIdAccessor();
            ArefRowsIndexAccessor ri = getRowsIndexAccessor();

            rd.reset();
            rid.reset();
            ri.reset();

            Iterator<ArefSIndexAccessor> it = getSIndexAccessors();

            while (it.hasNext()) {
                ArefSIndexAccessor sindex = it.next();
                sindex.reset();
            }
            getTableInfo().rows = 0;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSDataTableView.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Unlike the row operations, this throws instead of returning false when no transaction is
     * open.
     */
    public void updateTimestamp(Date timestamp) {
        if (!isTransaction()) {
            throw new IllegalStateException("Cannot invoke out of transaction");
        }
        getTableInfo().timestamp = timestamp;
    }

    public int convertColumnIndexDB(int column) {
        return fsTable.convertColumnIndexDB(column);
    }

    public int convertToColumnIndexDB(int index) {
        return fsTable.convertToColumnIndexDB(index);
    }

    public TableDef getTableDefDB() {
        return fsTable.getTableDefDB();
    }

    public String getSIndex(int scolumn) {
        return fsTable.getSIndex(scolumn);
    }

    public String getRowIndexName() {
        return fsTable.getRowIndexName();
    }

    public String getRowIdName() {
        return fsTable.getRowIdName();
    }

    public String getRowDataName() {
        return fsTable.getRowDataName();
    }

    /**
     * Holds the row count and last timestamp that are persisted in the table-info resource.
     */
    public static class DataTableInfo implements TableInfo {

        private int rows;
        private Date timestamp;
        // only set for non-historized tables, whose own info is stored alongside
        private ArefFSTable fsTable;

        /**
         * fsTable is kept only when the table is not historized. Only then do write and read
         * include that table's own info ahead of the counters.
         */
        private DataTableInfo(ArefFSTable fsTable) {
            if (!fsTable.isHistorized()) {
                this.fsTable = fsTable;
            }
        }

        /**
         * Copies only rows and timestamp, so a clone has a null fsTable and its write/read skip
         * the table's own info. A null source leaves zero rows and a null timestamp.
         */
        private DataTableInfo(DataTableInfo info) {
            if (info != null) {
                this.rows = info.rows;
                this.timestamp = info.timestamp;
            }
        }

        public Date getTimestamp() {
            return timestamp;
        }

        /**
         * The layout is the optional table info, then an int row count, then a boolean presence
         * flag, then the timestamp if present. read must consume the fields in exactly this order.
         */
        public void write(DataOutput out) throws IOException {
            if (fsTable != null) {
                fsTable.info.write(out);
            }
            out.writeInt(rows);
            if (timestamp != null) {
                out.writeBoolean(true);
                IOUtil.writeObject(out, 12, timestamp);
            } else {
                out.writeBoolean(false);
            }
        }

        public void read(DataInput in) throws IOException {
            if (fsTable != null) {
                fsTable.info.read(in);
            }
            rows = in.readInt();
            if (in.readBoolean()) {
                timestamp = (Date) IOUtil.readObject(in, 12);
            } else {
                timestamp = null;
            }
        }
    }

    /**
     * A read-only adapter that lets a TableRow be passed where a Row is expected. It always
     * reports itself as loaded, and any attempt to set a value throws.
     */
    private static class TRow implements Row {

        private final TableRow row;

        private TRow(TableRow row) {
            this.row = row;
        }

        public boolean isLoaded() {
            return true;
        }

        public Object get(int column) {
            return row.get(column);
        }

        public void set(int column, Object value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

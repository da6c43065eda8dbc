/*
 * Buffers a transaction's table changes in memory. It holds in-memory accessors for row data, row
 * ids, the row index and table info, plus sorted-index accessors created lazily for each column.
 * flush pushes the buffered data, ids and index into the backing table's accessors, and commit
 * also flushes the in-memory sorted indices. Flushing can also happen earlier, when the data
 * buffer reports that it is full.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import so.aref.TableDef;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

public class ArefFSMemTable<T extends FSTableAccessable> {

    private final FSTableAccessable table;
    /**
     * This flag is only stored and returned here, and no method in this class reads it.
     */
    private boolean used = false;
    private final TableData tdata = new TableData();
    private final MemArefTableInfoAccessor infoAccessor;
    private final Map<Integer, ArefSIndexAccessor> sIndexAccessor = new HashMap<>();
    private final MemArefRowsIndexAccessor indexAccessor;
    private final MemArefRowsIdAccessor idAccessor;
    private final MemArefRowsDataAccessor dataAccessor;

    public ArefFSMemTable(FSTableAccessable table) {
        this.table = table;
        this.dataAccessor = new MemArefRowsDataAccessor(table);
        this.infoAccessor = new MemArefTableInfoAccessor(table);
        this.indexAccessor = new MemArefRowsIndexAccessor(table);
        this.idAccessor = new MemArefRowsIdAccessor(table);
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public FSTableAccessable getTable() {
        return table;
    }

    TableData getTableData() {
        return tdata;
    }

    ArefTableInfoAccessor getTableInfoAccessor() {
        return infoAccessor;
    }

    /**
     * Creates the accessor for a column on first request and returns the same instance afterwards.
     * The map lock keeps concurrent first requests from creating two accessors.
     */
    public ArefSIndexAccessor getSIndexAccessor(int scolumn) throws IOException {
        ArefSIndexAccessor siAccessor;
        synchronized (sIndexAccessor) {
            siAccessor = sIndexAccessor.get(scolumn);
            if (siAccessor == null) {
                // Each sorted-index accessor shares this buffer's data and id accessors, so it can
                // see rows that have not been flushed yet.
                siAccessor = new MemArefSIndexAccessor(table, scolumn, dataAccessor, idAccessor);
                sIndexAccessor.put(scolumn, siAccessor);
            }
        }
        return siAccessor;
    }

    public ArefRowsIndexAccessor getRowsIndexAccessor() {
        return indexAccessor;
    }

    public ArefRowsIdAccessor getRowIdAccessor() {
        return idAccessor;
    }

    public ArefRowsDataAccessor getRowsDataAccessor() {
        return dataAccessor;
    }

    public boolean isFull() {
        return dataAccessor.isFull();
    }

    private void flushSort() throws IOException {
        TableDef tableDefDB = table.getTableDefDB();
        for (int i = 0; i < tableDefDB.getColumnCount(); i++) {
            if (tableDefDB.isSortable(i)) {
                int scolumn = i;
                // A column never requested in this transaction has no accessor and nothing to flush.
                MemArefSIndexAccessor si = (MemArefSIndexAccessor) sIndexAccessor.get(scolumn);
                if (si != null) si.flushMem();
            }
        }
    }

    /**
     * Returns one accessor for each sortable column of the DB table definition, creating any that
     * are missing.
     */
    Iterator<ArefSIndexAccessor> getSIndexAccessors() throws IOException {
        TableDef tableDefDB = table.getTableDefDB();
        List<ArefSIndexAccessor> rval = new ArrayList<>();
        for (int i = 0; i < tableDefDB.getColumnCount(); i++) {
            if (tableDefDB.isSortable(i)) {
                rval.add(getSIndexAccessor(i));
            }
        }
        return rval.iterator();
    }

    /* package */void flushCacheIfNeeds() throws IOException {
        if (dataAccessor.isFull()) {
            flush();
        }
    }

    void flush() throws IOException {
        ArefRowsDataAccessor rd = getTable().getRowsDataAccessor(false);
        ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
        ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);

        // The data flush returns the written positions, which the id flush needs. That is why data
        // must be flushed before ids, with the row index last.
        long[][] pos = dataAccessor.flush(rd);
        idAccessor.flush(rid, pos);
        indexAccessor.flush(ri);
    }

    /*package*/ void commit() throws IOException {
        // Rows and ids are flushed before the sorted indices.
        flush();
        flushSort();
    }

    /**
     * Holds a row count that is only stored and returned through its accessors.
     */
    private static class TableData {

        private int rowCount;

        int getRowCount() {
            return rowCount;
        }

        void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }
    }
}

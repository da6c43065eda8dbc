/*
 * Stages a transaction's changes on top of another table accessor and writes them into that table
 * on commit. Each accessor request with mem true goes to an in-memory table, and each other
 * request goes to transaction accessors that are built around this object. The "uncommitted"
 * getters ask ArefIOFactory for storage keyed by this wrapper, and the "real" getters ask for the
 * wrapped table's storage. Every storage name is the wrapped table's name plus a per-instance
 * suffix. The factory is reset for this wrapper at construction, and commit calls free in its
 * finally block, which resets it again.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;
import so.util.HashMapInt;

public class TransactionFSTable implements FSTableAccessable {

    /**
     * Shared by all instances, and each constructor takes the next value, so no two wrappers
     * created in one process get the same suffix.
     */
    private final static AtomicLong ID = new AtomicLong();
    private final FSTableAccessable table;
    private final String name;
    /**
     * Answers every accessor request made with mem true, and its commit is the first step of
     * commit below.
     */
    private final ArefFSMemTable<TransactionFSTable> memTable = new ArefFSMemTable(this);
    private TransactionArefRowsDataAccessor dataAccessor = new TransactionArefRowsDataAccessor(this);
    private TransactionArefRowsIndexAccessor indexAccessor = new TransactionArefRowsIndexAccessor(this);
    private TransactionArefRowsIdAccessor idAccessor = new TransactionArefRowsIdAccessor(this);
    /**
     * Secondary index accessors, created lazily per column by getSIndexAccessor; commit flushes
     * only the columns that were requested before it ran.
     */
    private Map<Integer, TransactionArefSIndexAccessor> sIndexAccessor = new HashMap<>();
    private TransactionArefTableInfoAccessor tiAccessor = new TransactionArefTableInfoAccessor(this);

    public TransactionFSTable(FSTableAccessable table) {
        this.table = table;
        // The counter is written in base 36; for example, a counter value of 37 is 1*36+1, which
        // gives the suffix ".t11".
        this.name = ".t" + Long.toString(ID.getAndIncrement(), 36);
        // The factory reset happens before any accessor is handed out, and free makes the same
        // call at the end.
        ArefIOFactory.getInstance().reset(this);
    }

    public FSTableAccessable getTable() {
        return table;
    }

    /**
     * The buffer size and the temporary map both come from the in-memory data accessor, not from
     * dataAccessor.
     */
    int getBufferSize() {
        return memTable.getRowsDataAccessor().getBufferSize();
    }

    HashMapInt<Integer> getTmpMap() {
        return memTable.getRowsDataAccessor().getTmpMap();
    }

    @Override
    public ArefTableInfoAccessor getTableInfoAccessor(boolean mem) throws IOException {
        // The mem flag is ignored, so both values return the same transaction table-info accessor.
        return tiAccessor;
    }

    @Override
    public ArefRowsDataAccessor getRowsDataAccessor(boolean mem) throws IOException {
        if (mem) {
            return memTable.getRowsDataAccessor();
        }
        return dataAccessor;
    }

    /**
     * Factory storage keyed by this wrapper, as opposed to the wrapped table's storage returned by
     * getRealRowsDataAccessor.
     */
    ArefRowsDataAccessor getUncommittedRowsDataAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsDataAccessor(this);
    }

    ArefRowsDataAccessor getRealRowsDataAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsDataAccessor(table);
    }

    @Override
    public ArefRowsIndexAccessor getRowsIndexAccessor(boolean mem) throws IOException {
        if (mem) {
            return memTable.getRowsIndexAccessor();
        }
        return indexAccessor;
    }

    ArefRowsIndexAccessor getUncommittedRowsIndexAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIndexAccessor(this);
    }

    ArefRowsIndexAccessor getRealRowsIndexAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIndexAccessor(table);
    }

    @Override
    public ArefRowsIdAccessor getRowsIdAccessor(boolean mem) throws IOException {
        if (mem) {
            return memTable.getRowIdAccessor();
        }
        return idAccessor;
    }

    ArefRowsIdAccessor getUncommittedRowIdAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIdAccessor(this);
    }

    ArefRowsIdAccessor getRealRowIdAccessor() throws IOException {
        return ArefIOFactory.getInstance().getRowsIdAccessor(table);
    }

    @Override
    public ArefSIndexAccessor getSIndexAccessor(int column, boolean mem) throws IOException {
        if (mem) {
            return memTable.getSIndexAccessor(column);
        }
        // The map is locked for the lookup and insert, so concurrent callers asking for the same
        // column share one accessor.
        synchronized (sIndexAccessor) {
            TransactionArefSIndexAccessor sIndex = sIndexAccessor.get(column);
            if (sIndex == null) {
                sIndex = new TransactionArefSIndexAccessor(this, column);
                sIndexAccessor.put(column, sIndex);
            }
            return sIndex;
        }
    }

    ArefSIndexAccessor getUncommittedSIndexAccessor(int column) throws IOException {
        return ArefIOFactory.getInstance().getSIndexAccessor(this, column);
    }

    ArefSIndexAccessor getRealSIndexAccessor(int column) throws IOException {
        return ArefIOFactory.getInstance().getSIndexAccessor(table, column);
    }

    @Override
    public void reset() {
        // Both reset and remove throw, so this wrapper is released only through free or commit.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArefFSTable getFSTable() {
        return table.getFSTable();
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getTableInfoName() {
        // Each name-style getter appends the suffix to the wrapped table's name; for example,
        // "info" for the first instance becomes "info.t0".
        return table.getTableInfoName() + name;
    }

    @Override
    public String getSIndex(int column) {
        return table.getSIndex(column) + name;
    }

    @Override
    public String getRowIndexName() {
        return table.getRowIndexName() + name;
    }

    @Override
    public String getRowDataName() {
        return table.getRowDataName() + name;
    }

    @Override
    public String getRowIdName() {
        return table.getRowIdName() + name;
    }

    @Override
    public TableDef getTableDefDB() {
        return table.getTableDefDB();
    }

    /**
     * Column index conversions and the table definition are taken unchanged from the wrapped
     * table.
     */
    @Override
    public int convertToColumnIndexDB(int column) {
        return table.convertToColumnIndexDB(column);
    }

    @Override
    public int convertColumnIndexDB(int column) {
        return table.convertColumnIndexDB(column);
    }

    ArefTableInfoAccessor getTableInfoAccessor() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * For mem false, the current accessors are copied into a new list, so puts made during
     * iteration do not reach the returned iterator.
     */
    Iterator<ArefSIndexAccessor> getSIndexAccessors(boolean mem) throws IOException {
        if (mem) {
            return memTable.getSIndexAccessors();
        }
        List<ArefSIndexAccessor> v = new ArrayList<>();
        for (TransactionArefSIndexAccessor sindex : sIndexAccessor.values()) {
            v.add(sindex);
        }
        return v.iterator();
    }

    void flushCacheIfNeeds() throws IOException {
        memTable.flushCacheIfNeeds();
    }

    public void free() {
        ArefIOFactory.getInstance().reset(this);
    }

    /**
     * Returns true once one flush path finishes, and false after an IOException is logged; free
     * runs in the finally block either way.
     */
    public boolean commit() {
        try {

            try {
                // The in-memory table commits before the index size is read and before any flush
                // below.
                memTable.commit();

                // The row index size and its reset and only-add flags choose one of four flush
                // paths.
                int size = indexAccessor.size();
                // No rows remain, so every accessor, including each secondary index of this
                // transaction, is flushed as empty.
                if (size == 0) {
                    dataAccessor.flushEmpty();
                    idAccessor.flushEmpty();
                    indexAccessor.flushEmpty();
                    Iterator<ArefSIndexAccessor> it = getSIndexAccessors(false);
                    while (it.hasNext()) {
                        TransactionArefSIndexAccessor sindex = (TransactionArefSIndexAccessor) it.next();
                        sindex.flushEmpty();
                    }
                } else if (indexAccessor.isReseted()) {
                    int frid = indexAccessor.flushAfterReset();
                    dataAccessor.flushAfterReset();
                    idAccessor.flushAfterReset(size);
                    Iterator<ArefSIndexAccessor> it = getSIndexAccessors(false);
                    while (it.hasNext()) {
                        TransactionArefSIndexAccessor sindex = (TransactionArefSIndexAccessor) it.next();
                        sindex.flushAfterReset(frid, size);
                    }
                } else if (indexAccessor.isOnlyAdd() && idAccessor.hasUpdated() == false) {
                    // The first uncommitted row id is read before the index flush, which takes it
                    // as an argument.
                    int frowid = idAccessor.getFirstUncommittedRowId();
                    indexAccessor.flushOnlyAdded(frowid);
                    // The data flush has to run before the id flush, because the id flush receives
                    // the long that the data flush returns.
                    long pad = dataAccessor.flushOnlyAdded();
                    idAccessor.flushOnlyAdded(pad);
                    // This path reads the map directly rather than going through
                    // getSIndexAccessors, and the last path does the same.
                    Iterator<TransactionArefSIndexAccessor> it2 = sIndexAccessor.values().iterator();
                    while (it2.hasNext()) {
                        TransactionArefSIndexAccessor sindex = it2.next();
                        sindex.flushOnlyAdded();
                    }
                } else {
                    // For mixed changes, updated ids are flushed before added ones, and the
                    // data-then-id order matches the add-only path.
                    int frowid = idAccessor.getFirstUncommittedRowId();
                    indexAccessor.flushAfterUpdate(frowid);
                    idAccessor.flushOnlyUpdated();
                    long pad = dataAccessor.flushOnlyAdded();
                    idAccessor.flushOnlyAdded(pad);
                    Iterator<TransactionArefSIndexAccessor> it2 = sIndexAccessor.values().iterator();
                    while (it2.hasNext()) {
                        TransactionArefSIndexAccessor sindex = it2.next();
                        sindex.flushOnlyAdded();
                    }
                }
                return true;
            } catch (IOException ex) {
                Logger.getLogger(TransactionFSTable.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        } finally {
            free();
        }

    }
}

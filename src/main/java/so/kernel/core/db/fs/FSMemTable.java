/*
 * Buffers a table's rows in memory on top of its FSTable, with one in-memory accessor each for
 * table info, the row index and row data, plus one per sort column created on demand. A child
 * shares the rows data accessor of its parent, so a root and all its descendants buffer into one
 * store, and the used flag is kept only on the root. While the root is not used, info is read from
 * and written to the FSTable's info accessor; while it is used, the row count comes from memory.
 * flush always starts at the root: it writes row data, then the row index, info and sort indexes,
 * then does the last three for each child using the same data positions.
 */
package so.kernel.core.db.fs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;

public class FSMemTable {

    private final FSTable table;
    private final FSMemTable parent;

    private boolean used=false;
    private final TableData tdata = new TableData();

    private final MemTableInfoAccessor tiAccessor;
    private final Map<Integer,SIndexAccessor> siAccessors = new HashMap<Integer, SIndexAccessor>();
    private final MemRowsIndexAccessor riAccessor;
    private final MemRowsDataAccessor rdAccessor;

    public FSMemTable(FSTable table) {
        this.table = table;
        FSTable parent = table.getParent();
        if(parent!=null) {
            // Sharing the parent's rows data accessor puts this child's rows into the same buffer
            // as the root's.
            this.parent=parent.getMemTable();
            rdAccessor = this.parent.rdAccessor;
        } else {
            this.parent=null;
            rdAccessor = new MemRowsDataAccessor(this);
        }

        tiAccessor = new MemTableInfoAccessor(this);
        riAccessor = new MemRowsIndexAccessor(this);
    }

    public boolean isUsed() {
        // Walks up to the root, since only the root's flag is ever read or written.
        FSMemTable fsmt = this;
        while(fsmt.parent!=null) fsmt=fsmt.parent;
        return fsmt.used;
    }

    public void setUsed(boolean used) {
        FSMemTable fsmt = this;
        while(fsmt.parent!=null) fsmt=fsmt.parent;
        fsmt.used=used;
    }

    public FSTable getTable() {
        return table;
    }

    public FSMemTable getParent() {
        return parent;
    }

    TableData getTableData() {
        return tdata;
    }

    TableInfoAccessor getTableInfoAccessor() {
        return tiAccessor;
    }

    public SIndexAccessor getSIndexAccessor(int scolumn) {
        SIndexAccessor siAccessor;
        synchronized (siAccessors) {
            siAccessor = siAccessors.get(scolumn);
            // Created lazily, one per sort column, under the map's lock so concurrent callers end
            // up with the same accessor.
            if(siAccessor==null){
               siAccessor = new MemSIndexAccessor(this,scolumn);
               siAccessors.put(scolumn, siAccessor);
            }
        }
        return siAccessor;
    }

    public RowsIndexAccessor getRowsIndexAccessor() {
        return riAccessor;
    }

    public RowsDataAccessor getRowsDataAccessor() {
        return rdAccessor;
    }

    void saveInfo(FSTable.TableInfo info) throws IOException {        
        tdata.setRowCount(info.getRowsCount());
        if(!isUsed()) {
            getTable().getTableInfoAccessor(false).saveInfo(info);
        }
    }

    void loadInfo(FSTable.TableInfo info) throws IOException {
        if(!isUsed()) {
            getTable().getTableInfoAccessor(false).loadInfo(info);
            tdata.setRowCount(info.getRowsCount());
        }else {
            info.setRowsCount(tdata.getRowCount());
        }
    }

    int getRowsCount() {
        return tdata.getRowCount();
    }

    public boolean isFull() {
        return rdAccessor.isFull();
    }

    /**
     * A sort column with no accessor yet had no buffered row, so there is nothing to flush.
     */
    private void flushSort(FSTable.TableInfo info,int[] rIndex) throws IOException {
        // Without sort support there are no sort indexes to write.
        if(!table.isSupportSort()) return;
        int len= info.getScolumnsCount();
        for(int i=0;i<len;i++){
            int scolumn = info.getScolumn(i);
            MemSIndexAccessor si = (MemSIndexAccessor)siAccessors.get(scolumn);
            if(si != null) si.flushMem(rIndex, info.getRowsCount());
        }
    }

    /**
     * Each child buffered the same rows: its row index and sort indexes get the final positions.
     */
    void flushChildren(RowsDataAccessor rd,int[][] pos) throws IOException {
        Iterator<FSTable> iter = FSTableManager.getChildren(table);
        while(iter.hasNext()) {
            FSTable child = iter.next();
            FSMemTable cmt = child.getMemTable();
            int[] rIndex = cmt.riAccessor.flush(child.getRowsIndexAccessor(false), pos);
            child.getTableInfoAccessor(false).saveInfo(child.info);
            cmt.flushSort(child.info, rIndex);
            cmt.flushChildren(rd, pos);
        }
    }

    protected void flushImpl(FSTable.TableInfo info) throws IOException {        
        RowsIndexAccessor ri=getTable().getRowsIndexAccessor(false);
        RowsDataAccessor rd=getTable().getRowsDataAccessor(false);
        // pos comes from writing the buffered rows to storage; the row index and every child,
        // which buffered into the same store, use it to learn where their rows ended up.
        int[][] pos = rdAccessor.flush(rd);
        int[] rIndex = riAccessor.flush(ri,pos);
        getTable().getTableInfoAccessor(false).saveInfo(info);
        flushSort(info, rIndex);
        flushChildren(rd, pos);
    }

    public void flush(FSTable.TableInfo info) throws IOException {
        FSMemTable table = this;
        while(table.parent!=null) table=table.parent;
        table.flushImpl(info);
        // Reached only if flushImpl completes; an IOException leaves the root marked used.
        setUsed(false);
    }

    /**
     * The in-memory row count that stands in for the stored one while the table is used.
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

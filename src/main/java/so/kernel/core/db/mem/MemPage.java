/*
 * Holds the rows of one window of a connection, keyed by absolute row index and stamped with the
 * connection's revision at creation. setRowImpl keeps MemRow link counts balanced: a replaced row
 * is unlinked, and the new one is linked and marked loaded. Every index outside the window is
 * rejected. clear unlinks all held rows before emptying the map, and the page reports more to load
 * until each slot in the window is filled.
 */
package so.kernel.core.db.mem;

import java.util.Iterator;

import so.kernel.core.db.Page;
import so.kernel.core.db.Row;
import so.kernel.core.db.TableDef;
import so.util.HashMapInt;

public class MemPage extends Page {
    
    private HashMapInt<Row> rows = new HashMapInt<Row>();
    private final MemTableConnection con;
    private final int revision;
    
    MemPage(MemTableConnection con) {
        this.con = con;
        revision = con.getRevision();
    }
    
    @Override
    public synchronized int getRevision() {
        return revision;
    }
    
    void setPageInfo(int scolumn, int start, int len) {
        int max = con.getSize();
        // With 250 rows, start 200 and len 50 pass, while len 51 throws.
        if ((start >= 0) && (len >= 0) && (start + len <= max)) {
            TableDef def = con.getTable().getTableDef();
            use(def, scolumn, start, len);
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    protected void setRowImpl(Row row, int rIndex) {
        int start = getStartRow();
        int count = getRowCount();
        if ((rIndex < start) || (rIndex >= start + count)) {
            throw new ArrayIndexOutOfBoundsException(
                    "MemRow.setRow: rIndex="+ rIndex + " [" + start + "," + (start + count) + ")");
        }
        
        Row old = rows.get(rIndex);
        // Setting the same row object again changes nothing, so its link count is not raised
        // twice.
        if ((old != null ) && (old != row)) {
            ((MemRow)old).unlink();
        }
        if (old != row) {
            ((MemRow)row).link();
            ((MemRow)row).setLoaded();
            rows.put(rIndex, row);
        }
    }

    @Override
    public boolean isLoadedRow(int rIndex) {
        int start = getStartRow();
        int count = getRowCount();
        if ((rIndex < start) || (rIndex >= start + count)) {
            throw new ArrayIndexOutOfBoundsException(
                    "MemRow.isLoadedRow: rIndex="+ rIndex + " [" + start + "," + (start + count) + ")");
        }
        
        Row row = rows.get(rIndex);
        return (row != null) && row.isLoaded();
    }

    @Override
    protected boolean hasPageToLoad() {
        // Compares the number of stored rows with the window length; a page of 100 rows holding 99
        // still has rows to load.
        return rows.size() != getRowCount();
    }

    @Override
    protected synchronized void clear() {
        Iterator<Row> iter = rows.values().iterator();
        while(iter.hasNext()) {
            MemRow row = (MemRow) iter.next();
            row.unlink();
        }
        rows.clear();
        super.clear();
    }

    @Override
    public boolean isNeededPage() {
        return false;
    }

    @Override
    public Row getGlobalRow(int pos) {
        return con.getGlobalRow(pos);
    }

    @Override
    public synchronized Row getRow(int rIndex) {
        int start = getStartRow();
        int count = getRowCount();
        if ((rIndex < start) || (rIndex >= start + count)) {
            throw new ArrayIndexOutOfBoundsException(
                    "MemRow.getRow: rIndex="+ rIndex + " [" + start + "," + (start + count) + ")");
        }
        // Returns null for a slot in the window that has not been set yet; getRow in the
        // connection then loads the page.
        return rows.get(rIndex);
    }
}

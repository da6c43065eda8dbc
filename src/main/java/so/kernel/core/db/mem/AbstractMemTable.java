/*
 * Caches one in-memory connection per sort column over a file-backed table and keeps the table's
 * revision in step with that table. getConnection drops slots whose connections were
 * garbage-collected, then reuses a live connection or creates one, which also registers the column
 * with the file table. reset re-reads the revision, resets every live connection and registers its
 * sort column again. Subclasses supply the row pool that getGlobalRow reads.
 */
package so.kernel.core.db.mem;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import so.kernel.core.db.Table;
import so.kernel.core.db.TableConnection;
import so.kernel.core.db.fs.FSTable;
import so.util.HashMapInt;

public abstract class AbstractMemTable extends Table {
    
    /**
     * Weak cache slot keyed by sort column; the column is kept here so the slot can still be found
     * in the map after its connection is collected.
     */
    private static class Entry extends WeakReference<MemTableConnection> {
        
        private final int sortedColumn;
        
        Entry(int sortedColumn, MemTableConnection con, ReferenceQueue<Object> rQueue) {
            super(con, rQueue);
            this.sortedColumn = sortedColumn;
        }
        
        int getSortedColumn() {
            return sortedColumn;
        }
        
        MemTableConnection getConnection() {
            return get();
        }

        
        /**
         * Equality and hash use only the sort column, so two slots for one column are equal even
         * if they hold different connections.
         */
        @Override
        public int hashCode() {
            return sortedColumn;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry other = (Entry) o;
                return this.sortedColumn == other.sortedColumn;
            }
            return false;
        }
    }
    
    private final ReferenceQueue<Object> rQueue = new ReferenceQueue<Object>();
    private final HashMapInt<Entry> connections = new HashMapInt<Entry>();
    private final FSTable fsTable;
    private int revision;
    
    protected AbstractMemTable(FSTable fsTable) {
        this.fsTable = fsTable;
        this.revision = fsTable.getRevision();
    }
    
    public int getRevision() {
        return revision;
    }
    
    protected abstract RowsInTablePool getRowsPool();

    
    private void expungeStaleTC() {
        for(Object r = rQueue.poll(); r != null; r = rQueue.poll()) {
            Entry e = (Entry) r;
            // Removes the slot only if the map still holds this exact one, so a newer slot put for
            // the same column is kept.
            if (connections.get(e.getSortedColumn()) == e)
                connections.remove(e.getSortedColumn());
        }
    }
    
    private MemTableConnection get(int scolumn) {
        Entry e = connections.get(scolumn);
        // May still be null when the connection was collected but not yet drained; getConnection
        // then creates a new one.
        if (e != null)
            return e.getConnection();
        return null;
    }
    
    private void put(int scolumn, MemTableConnection con) {
        connections.put(scolumn, new Entry(scolumn, con, rQueue));
    }
    
    @Override
    public synchronized void reset() {

        revision = fsTable.getRevision();

        Iterator<Entry> it = connections.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            MemTableConnection con = entry.getConnection();
            if (con != null) {
                con.reset();
                // Column -1 is not sent back to the file table as a sort column.
                if (entry.getSortedColumn() != -1) {
                    fsTable.setSortColumn(entry.getSortedColumn(), this);
                }
            }
        }
    }
    
    public FSTable getFSTable() {
        return fsTable;
    }
    
    protected MemTableConnection createConnection(int scolumn) {
        fsTable.setSortColumn(scolumn, this);
        return new MemTableConnection(this, scolumn);
    }
    
    MemRow getGlobalRow(int pos) {
        RowsInTablePool pool = getRowsPool();
        return pool.getRow(pos);
    }
    
    @Override
    public synchronized TableConnection getConnection(int sortedColumn) {
        // Drained first so the lookup below is less likely to find a slot whose connection is
        // gone.
        expungeStaleTC();
        MemTableConnection con = get(sortedColumn);
        if (con == null) {
            con = createConnection(sortedColumn);
            put(sortedColumn, con);
        }
        return con;
    }
}

/*
 * Top-level in-memory table that owns the row pool and takes its column layout from the file
 * table; reset resets the connections first and then the pool, both under the table's lock.
 */
package so.kernel.core.db.mem;

import so.kernel.core.db.TableDef;
import so.kernel.core.db.fs.FSTable;

public class MemRootTable extends AbstractMemTable {
    
    private final RowsInTablePool rowsPool = new RowsInTablePool(this);
    
    public MemRootTable(FSTable fsTable) {
        super(fsTable);
    }

    public TableDef getTableDef() {
        return getFSTable().getTableDef();
    }
    
    @Override
    protected RowsInTablePool getRowsPool() {
        return rowsPool;
    }
    
    public void reset() {
        synchronized(this) {
            super.reset();
            rowsPool.reset();
        }
    }
}

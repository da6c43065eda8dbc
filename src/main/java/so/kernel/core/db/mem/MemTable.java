/*
 * In-memory table over its own file table that borrows its column layout and row pool from a
 * parent table, so its rows come from that parent's pool.
 */
package so.kernel.core.db.mem;

import so.kernel.core.db.TableDef;
import so.kernel.core.db.fs.FSTable;

public class MemTable extends AbstractMemTable {
    
    private final AbstractMemTable parent;
    
    public MemTable(FSTable fsTable, AbstractMemTable parent) {
        super(fsTable);
        this.parent = parent;
    }

    @Override
    public TableDef getTableDef() {
        return parent.getTableDef();
    }
    
    @Override
    protected RowsInTablePool getRowsPool() {
        return parent.getRowsPool();
    }
}

/*
 * Table-info accessor for an in-memory table that hands the info object straight to the saveInfo
 * and loadInfo of the table returned by getTable().
 */
package so.kernel.core.db.fs;

import java.io.IOException;

import so.kernel.core.db.fs.io.TableInfoAccessor;

public class MemTableInfoAccessor extends AbstractMemIOAccessor implements TableInfoAccessor  {

    MemTableInfoAccessor(FSMemTable table) {
        super(table);
    }

    @Override
    public void saveInfo(FSTable.TableInfo info) throws IOException {
        this.getTable().saveInfo(info);
    }

    @Override
    public void loadInfo(FSTable.TableInfo info) throws IOException {
        this.getTable().loadInfo(info);
    }



}

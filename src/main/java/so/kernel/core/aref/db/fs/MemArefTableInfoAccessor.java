/*
 * Table-info accessor for the in-memory layer. It holds nothing beyond the table passed to its
 * base class, and both saving and loading info throw UnsupportedOperationException.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;

import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

public class MemArefTableInfoAccessor extends AbstractArefMemIOAccessor implements ArefTableInfoAccessor {

    MemArefTableInfoAccessor(FSTableAccessable table) {
        super(table);
    }

    @Override
    public void saveInfo(TableInfo info) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void loadInfo(TableInfo info) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

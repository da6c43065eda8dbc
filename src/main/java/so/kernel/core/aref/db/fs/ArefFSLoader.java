/*
 * Loads rows of a data table view by row id. Each row id is resolved to a file position through
 * the row-id accessor, and that position is then read through the row-data accessor. The index is
 * kept for getIndex and getRowCount only; loadRow never consults it, so callers must first convert
 * positions with index.getRowId.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.Row;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;

public class ArefFSLoader implements FSLoader {

    private final FSIndex index;
    private final ArefFSDataTableView table;

    public ArefFSLoader(ArefFSDataTableView table, FSIndex index) {
        this.index = index;
        this.table = table;
    }

    public FSIndex getIndex() {
        return index;
    }

    public int getRowCount() {
        return index.getRowCount();
    }

    /**
     * Fills the caller's row in place. It returns false, after logging, if either lookup throws an
     * IOException.
     */
    public boolean loadRow(int rowId, Row row) {
        try {
            ArefRowsIdAccessor ri = table.getRowsIdAccessor();
            long fp = ri.get(rowId);
            ArefRowsDataAccessor rd = table.getRowsDataAccessor();
            rd.getRow(fp, row);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ArefFSLoader.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
}

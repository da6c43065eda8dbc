/*
 * Maps positions in a sort order to row ids for a data table view. When a sorted column is given,
 * positions and value lookups go through that column's sorted-index accessor. With column -1,
 * positions follow the plain row index and value lookups throw UnsupportedOperationException.
 * IOExceptions are logged and reported as -1.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.db.FSIndex;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class ArefFSIndex implements FSIndex {

    private final int sortedColumn;
    private final String sortedColumnName;
    private final ArefFSDataTableView tableView;

    public ArefFSIndex(ArefFSDataTableView tableView, int columnIndex) {
        this.sortedColumn = columnIndex;
        this.tableView = tableView;
        // The column name is resolved once here, and is null for the unsorted (-1) case.
        this.sortedColumnName = sortedColumn != -1 ? tableView.getTableDef().getColumnName(sortedColumn) : null;
    }

    public int getSortedColumn() {
        return sortedColumn;
    }

    public String getSortedColumnName() {
        return sortedColumnName;
    }

    public int getRowCount() {
        return tableView.getRowCount();
    }

    public int getRowId(int pos) {
        try {
            // For a sorted column, pos means rank in that column's order. Otherwise it means
            // position in the row index.
            if (sortedColumn != -1) {
                ArefSIndexAccessor si = tableView.getSIndexAccessor(sortedColumn);
                return si.get(pos);
            }
            ArefRowsIndexAccessor ri = tableView.getRowsIndexAccessor();
            return ri.get(pos);
        } catch (IOException ex) {
            Logger.getLogger(ArefFSIndex.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    public int indexOf(Object value) {
        try {
            if (sortedColumn != -1) {
                ArefSIndexAccessor si = tableView.getSIndexAccessor(sortedColumn);
                return si.indexOf(value);
            } else {
                // Only IOException is caught, so this exception reaches the caller.
                throw new UnsupportedOperationException();
            }
        } catch (IOException ex) {
            Logger.getLogger(ArefFSIndex.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    public int firstIndexOf(Object value, int from) {
        try {
            if (sortedColumn != -1) {
                ArefSIndexAccessor si = tableView.getSIndexAccessor(sortedColumn);
                return si.firstIndexOf(value, from);
            } else {
                throw new UnsupportedOperationException();
            }
        } catch (IOException ex) {
            Logger.getLogger(ArefFSIndex.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Delegates to ceiling, so the result is the position of the first value greater than or equal
     * to the argument.
     */
    public int findGE(Object value) {
        try {
            if (sortedColumn != -1) {
                ArefSIndexAccessor si = tableView.getSIndexAccessor(sortedColumn);
                return si.ceiling(value);
            } else {
                throw new UnsupportedOperationException();
            }
        } catch (IOException ex) {
            Logger.getLogger(ArefFSIndex.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Delegates to floor, so the result is the position of the last value less than or equal to
     * the argument.
     */
    public int findLE(Object value) {
        try {
            if (sortedColumn != -1) {
                ArefSIndexAccessor si = tableView.getSIndexAccessor(sortedColumn);
                return si.floor(value);
            } else {
                throw new UnsupportedOperationException();
            }
        } catch (IOException ex) {
            Logger.getLogger(ArefFSIndex.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }
}

/*
 * Describes a table as the file-system IO layer sees it. It gives the table's id and definition,
 * the storage names of its table info, its per-column sort indexes, its row index, row ids and row
 * data, and getters for the matching accessors. ArefIOFactory takes this type when it asks the
 * provider for accessors.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;

import so.aref.TableDef;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

public interface FSTableAccessable {
    //==========================================================================
    // Get Info for table structure
    public ArefFSTable getFSTable();

    public String getId();
    //==========================================================================

    public String getTableInfoName();

    /**
     * Takes a column number and returns the storage name of that column's sort index.
     */
    public String getSIndex(int column);

    public String getRowIndexName();

    public String getRowIdName();

    public String getRowDataName();

    public TableDef getTableDefDB();

    public int convertToColumnIndexDB(int index);

    public int convertColumnIndexDB(int columnIndex);

    //====================Accessors=============================================
    public ArefTableInfoAccessor getTableInfoAccessor(boolean reuse) throws IOException;

    public ArefRowsDataAccessor getRowsDataAccessor(boolean reuse) throws IOException;

    public ArefRowsIndexAccessor getRowsIndexAccessor(boolean reuse) throws IOException;

    public ArefRowsIdAccessor getRowsIdAccessor(boolean reuse) throws IOException;

    public ArefSIndexAccessor getSIndexAccessor(int scolumn, boolean reuse) throws IOException;
    //==========================================================================

    public void reset();

    public void remove();
}

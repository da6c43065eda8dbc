/*
 * Defines the operations a storage provider supplies to ArefIOFactory: the file listing the
 * tables, streams that read and write a table definition, and accessors for table info, row data,
 * row ids, the row index and sort indexes. Subclasses are created reflectively by ArefIOFactory,
 * so they need a no-argument constructor that it can call.
 */
package so.kernel.core.aref.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

/**
 * Abstract service provider class for IOFactory.
 */
public abstract class ArefIOFactorySpi {
    protected ArefIOFactorySpi() {}

    protected abstract File engineTablesFile() throws IOException;

    protected abstract InputStream engineTableDefInput(ArefFSTable table) throws IOException;

    protected abstract OutputStream engineTableDefOutput(ArefFSTable table) throws IOException;

    protected abstract ArefTableInfoAccessor engineTableInfoAccessor(FSTableAccessable table) throws IOException;

    protected abstract ArefRowsDataAccessor engineRowsDataAccessor(FSTableAccessable table) throws IOException;

    protected abstract ArefRowsIdAccessor engineRowsIdAccessor(FSTableAccessable table) throws IOException;

    protected abstract ArefRowsIndexAccessor engineRowsIndexAccessor(FSTableAccessable table) throws IOException;

    /**
     * Receives the rows data and rows id accessors that ArefIOFactory has already opened for the
     * same table. The factory opens the returned accessor afterwards.
     */
    protected abstract ArefSIndexAccessor engineSIndexAccessor(FSTableAccessable table, int scolumn,
            ArefRowsDataAccessor rowsDataAccessor, ArefRowsIdAccessor rowsIdAccessor) throws IOException;

    protected abstract Iterator<ArefSIndexAccessor> engineSIndexAccessors(FSTableAccessable table,
            ArefRowsDataAccessor rowsDataAccessor, ArefRowsIdAccessor rowsIdAccessor) throws IOException;

    /**
     * Declares no IOException, and the factory does not open its result.
     */
    protected abstract ArefSIndexAccessor engineCreatedSIndexAccessor(FSTableAccessable table, int scolumn);

    protected abstract void reinitImpl();

    protected abstract void reset(FSTableAccessable table);
}

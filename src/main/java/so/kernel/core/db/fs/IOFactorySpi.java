/*
 * Service class that IOFactory creates by reflection and delegates to: an implementation supplies
 * the tables file, table definition streams and the four kinds of accessor for a given FSTable,
 * and removes a table's storage. IOFactory opens accessors itself after the engine methods return
 * them, and builds the implementation with newInstance, so it needs a reachable no-argument
 * constructor.
 */
package so.kernel.core.db.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;

public abstract class IOFactorySpi {

    protected IOFactorySpi() {
    }

    protected abstract File engineTablesFile() throws IOException;

    protected abstract InputStream engineTableDefInput(FSTable table) throws IOException;

    protected abstract OutputStream engineTableDefOutput(FSTable table) throws IOException;

    protected abstract TableInfoAccessor engineTableInfoAccessor(FSTable table) throws IOException;

    protected abstract SIndexAccessor engineSIndexAccessor(FSTable table, int scolumn) throws IOException;

    protected abstract RowsIndexAccessor engineRowsIndexAccessor(FSTable table) throws IOException;

    protected abstract RowsDataAccessor engineRowsDataAccessor(FSTable table) throws IOException;

    protected abstract void removeTable(FSTable fsTable) throws IOException;

    protected abstract void reinitImpl();
}

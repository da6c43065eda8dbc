/*
 * Stores and restores table metadata; both calls take the TableInfo as an argument and return
 * nothing.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;

import so.kernel.core.aref.db.fs.TableInfo;
import so.kernel.core.db.fs.io.IOAccessor;

public interface ArefTableInfoAccessor extends IOAccessor {

    public void saveInfo(TableInfo info) throws IOException;

    public void loadInfo(TableInfo info) throws IOException;
}

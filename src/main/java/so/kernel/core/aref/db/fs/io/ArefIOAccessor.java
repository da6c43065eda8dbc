/*
 * Base contract for the aref accessors, adding a size and a reset to IOAccessor.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;

import so.kernel.core.db.fs.io.IOAccessor;

public interface ArefIOAccessor extends IOAccessor {

    public int size() throws IOException;

    public void reset() throws IOException;
}

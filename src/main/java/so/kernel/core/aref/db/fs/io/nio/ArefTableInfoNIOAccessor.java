/*
 * Loads and saves a table's TableInfo as a single record at offset 0 of its own file, which is
 * named by the table and placed in the given directory. Both calls first check that the accessor
 * is open, and TableInfo performs its own reading and writing through the NIO stream handed to it.
 */
package so.kernel.core.aref.db.fs.io.nio;

import java.io.File;
import java.io.IOException;

import so.kernel.core.aref.db.fs.FSTableAccessable;
import so.kernel.core.aref.db.fs.TableInfo;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;
import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.kernel.core.db.fs.io.nio.NOStream;

public class ArefTableInfoNIOAccessor extends AbstractNIOAccessor implements
        ArefTableInfoAccessor {

    public ArefTableInfoNIOAccessor(File dir, FSTableAccessable table) {
        super(new File(dir, table.getTableInfoName()));
    }

    @Override
    public void loadInfo(TableInfo info) throws IOException {
        checkOpen();
        NIStream in = new NIStream(getChannel(), 0);
        info.read(in);
    }

    @Override
    public void saveInfo(TableInfo info) throws IOException {
        checkOpen();
        // Saving always starts at offset 0, and the stream is closed once TableInfo has written to
        // it.
        NOStream out = new NOStream(getChannel(), 0l);
        info.write(out);
        out.close();
    }
}

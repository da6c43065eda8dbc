/*
 * Reads and writes a table's info file from offset 0 as big-endian-free plain ints: the row count,
 * the number of indexed columns, then that many column numbers.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;

import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.TableInfoAccessor;

public class TableInfoNIOAccessor extends AbstractNIOAccessor implements TableInfoAccessor {

    public TableInfoNIOAccessor(File dir, FSTable table){
        super(new File(dir, table.getTableInfoName()));
    }
    
    @Override
    public void loadInfo(FSTable.TableInfo info) throws IOException{
        checkOpen();
        NIStream in = new NIStream(getChannel(), 0);
        info.setRowsCount(in.getInt());
        int len = in.getInt();
        int[] scolumns = null;
        // A count of zero or less leaves scolumns null rather than an empty array.
        if (len > 0) {
            scolumns = new int[len];
            for (int i = 0; i < len; i++) {
                scolumns[i] = in.getInt();
            }
        }
        info.setScolumns(scolumns);
    }

    @Override
    public void saveInfo(FSTable.TableInfo info) throws IOException{
        checkOpen();
        // Writing restarts at offset 0, overwriting the start of the file.
        NOStream out = new NOStream(getChannel(), 0L);
        out.putInt(info.getRowsCount());
        int len = info.getScolumnsCount();
        out.putInt(len);
        for (int i = 0; i < len; i++) {
            out.putInt(info.getScolumn(i));
        }
        out.close();
    }
    
}

/*
 * Locates a table's definition file in a directory by FSTable.getTableDefName and opens new
 * streams on it. The output stream replaces the file's contents rather than appending.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import so.kernel.core.db.fs.FSTable;

public class TableDefNIO {

    private final File file;

    public TableDefNIO(File dir, FSTable table){
        file = new File(dir, table.getTableDefName());
    }

    InputStream getInputStream() throws IOException{
        return new FileInputStream(file);
    }

    OutputStream getOutputStream() throws IOException{
        return new FileOutputStream(file);
    }
}

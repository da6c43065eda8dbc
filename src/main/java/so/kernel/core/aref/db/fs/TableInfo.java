/*
 * Table metadata that serializes itself: read fills it from DataInput, and write emits it to
 * DataOutput.
 */
package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface TableInfo {

    public void read(DataInput dis) throws IOException;

    public void write(DataOutput dos) throws IOException;

}

/*
 * Base for IOAccessor implementations bound to an FSMemTable: open, close and remove do nothing
 * and isOpen always reports true, so subclasses supply only the data operations.
 */
package so.kernel.core.db.fs;

import java.io.IOException;

import so.kernel.core.db.fs.io.IOAccessor;

public abstract class AbstractMemIOAccessor implements IOAccessor {

    private final FSMemTable table;

    protected AbstractMemIOAccessor(FSMemTable table) {
        this.table = table;
    }

    protected FSMemTable getTable() {
        return table;
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public boolean isOpen() throws IOException {
        return true;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void remove() throws IOException {
    }
}

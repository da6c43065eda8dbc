/*
 * Base for in-memory IOAccessor implementations that holds the table it serves for subclasses via
 * getTable; open, close and remove do nothing, and isOpen always reports true.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;

import so.kernel.core.db.fs.io.IOAccessor;

public class AbstractArefMemIOAccessor implements IOAccessor {

  private final FSTableAccessable table;

  protected AbstractArefMemIOAccessor(FSTableAccessable table) {
    this.table = table;
  }

  protected FSTableAccessable getTable() {
    return this.table;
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

/*
 * Presents one table to callers and chooses, per call, between shared accessors from ArefIOFactory
 * and in-memory accessors owned by a per-thread TransactionFSTable. startTransaction flips a
 * view-wide flag, so at most one transaction runs at a time, and stores the transaction plus a
 * clone of the table info in the calling thread's locals. While that thread is in a transaction,
 * getTableInfo and the parameterless accessor getters route to the clone and the transaction
 * unless the thread context turns this off. commitTransaction commits the transaction, copies the
 * clone back into the shared info and saves it; commit and rollback both clear the thread locals
 * and the flag.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.aref.db.spi.FSTableViewSpi;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;
import so.util.Context;

public abstract class AbstractArefFSTableView<TI extends TableInfo> implements FSTableViewSpi, FSTableAccessable {

  protected final FSTableAccessable fsTable;
  protected final TI info;

  /**
   * View-wide, not per thread: while it is set, startTransaction from any thread returns false.
   */
  private final AtomicBoolean transaction = new AtomicBoolean(false);
  private final ThreadLocal<TransactionFSTable> tlTransaction = new ThreadLocal<TransactionFSTable>();
  /**
   * Per-thread copy of info made at startTransaction; getTableInfo hands this copy out during a
   * transaction, and commit syncs it back into info.
   */
  private final ThreadLocal<TI> tlTableInfo = new ThreadLocal<TI>();

  protected AbstractArefFSTableView(FSTableAccessable fsTable, TI info) {
    this.fsTable = fsTable;
    this.info = info;
    // Opens each accessor kind once through the factory; an IOException is logged and the factory
    // state for this view is reset rather than thrown, so construction still succeeds.
    this.check();
  }

  protected abstract TI cloneTableInfo(TI source);

  protected abstract boolean syncTableInfo(TI source, TI target);

  protected void check() {
    try {
      ArefIOFactory.getInstance().getRowsDataAccessor(this);
      ArefIOFactory.getInstance().getRowsIdAccessor(this);
      ArefIOFactory.getInstance().getRowsIndexAccessor(this);
      ArefIOFactory.getInstance().getSIndexAccessors(this);
    } catch (IOException ex) {
      Logger.getLogger(AbstractArefFSTableView.class.getName()).log(Level.SEVERE, null, ex);
      ArefIOFactory.getInstance().reset(this);
    }
  }

  @Override
  public ArefFSTable getFSTable() {
    return this.fsTable.getFSTable();
  }

  @Override
  public void reset() {
    ArefIOFactory.getInstance().reset(this);
  }

  @Override
  public void remove() {
    ArefIOFactory.getInstance().reset(this);
  }

  protected boolean isTransaction() {
    // Both checks are needed: the flag alone is true for every thread while another thread holds
    // the transaction, but only the starting thread has a thread-local transaction.
    return transaction.get() && tlTransaction.get() != null;
  }

  protected TransactionFSTable getTransaction() {
    if (this.isTransaction()) {
      return tlTransaction.get();
    }
    return null;
  }

  final protected TI getTableInfo() {
    // The clone is handed out only when the context allows transactional access; otherwise even
    // the transaction's own thread sees the shared info.
    if (this.isTransaction() && usesTransaction()) {
      return tlTableInfo.get();
    }
    return info;
  }

  public boolean startTransaction() {
    if (transaction.compareAndSet(false, true)) {
      TransactionFSTable tran = new TransactionFSTable(this);
      tlTransaction.set(tran);
      tlTableInfo.set(cloneTableInfo(info));
      return true;
    }
    return false;
  }

  public boolean commitTransaction() {
    if (transaction.get()) {
      TransactionFSTable tran = tlTransaction.get();
      // The cleanup below runs whether commit, sync or save fails, so a failed commit still ends
      // the transaction and returns false.
      boolean rval = tran.commit();
      if (rval) {
        TI tableInfo = tlTableInfo.get();
        rval = syncTableInfo(tableInfo, info);
        if (rval) {
          try {
            // saveTableInfo writes the shared info through the factory accessor, not the
            // transaction's in-memory one.
            saveTableInfo();
          } catch (IOException ex) {
            Logger.getLogger(AbstractArefFSTableView.class.getName()).log(Level.SEVERE, null, ex);
            rval = false;
          }
        }
      }
      tlTableInfo.remove();
      tlTransaction.remove();
      transaction.set(false);
      return rval;
    }
    return false;
  }

  public void rollbackTransaction() {
    if (transaction.get()) {
      TransactionFSTable tran = tlTransaction.get();
      tran.free();
      tlTableInfo.remove();
      tlTransaction.remove();
      transaction.set(false);
    }
  }

  // Transactional accessors are used unless the thread context explicitly disables them.
  private boolean usesTransaction() {
    Context ctx = Context.getThreadContext();
    // Only an explicit Boolean.FALSE disables it; a missing or null value counts as enabled, since
    // equals on null returns false.
    return !Boolean.FALSE.equals(ctx.get("AREF.TRAN.CON", Boolean.class));
  }

  public ArefTableInfoAccessor getTableInfoAccessor()
          throws IOException {
    return getTableInfoAccessor(this.usesTransaction());
  }

  @Override
  public ArefTableInfoAccessor getTableInfoAccessor(boolean mem)
          throws IOException {
    if (mem) {
      // This reads the thread local directly, without the view-wide flag; the other mem overloads
      // below follow the same pattern, falling back to the factory accessor when the thread has no
      // transaction.
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getTableInfoAccessor();
      }
    }
    return ArefIOFactory.getInstance().getTableInfoAccessor(this);
  }

  public ArefSIndexAccessor getSIndexAccessor(int scolumn)
          throws IOException {
    return getSIndexAccessor(scolumn, this.usesTransaction());
  }

  protected Iterator<ArefSIndexAccessor> getSIndexAccessors()
          throws IOException {
    return getSIndexAccessors(this.usesTransaction());
  }

  protected Iterator<ArefSIndexAccessor> getSIndexAccessors(boolean mem)
          throws IOException {
    if (mem) {
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getSIndexAccessors(mem);
      }
    }
    return ArefIOFactory.getInstance().getSIndexAccessors(this);
  }

  @Override
  public ArefSIndexAccessor getSIndexAccessor(int scolumn, boolean mem)
          throws IOException {
    if (mem) {
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getSIndexAccessor(scolumn, mem);
      }
    }
    return ArefIOFactory.getInstance().getSIndexAccessor(this, scolumn);
  }

  public ArefRowsIndexAccessor getRowsIndexAccessor()
          throws IOException {
    return getRowsIndexAccessor(this.usesTransaction());
  }

  @Override
  public ArefRowsIndexAccessor getRowsIndexAccessor(boolean mem)
          throws IOException {
    if (mem) {
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getRowsIndexAccessor(mem);
      }
    }
    return ArefIOFactory.getInstance().getRowsIndexAccessor(this);
  }

  public ArefRowsIdAccessor getRowsIdAccessor()
          throws IOException {
    return getRowsIdAccessor(this.usesTransaction());
  }

  @Override
  public ArefRowsIdAccessor getRowsIdAccessor(boolean mem)
          throws IOException {
    if (mem) {
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getRowsIdAccessor(mem);
      }
    }
    return ArefIOFactory.getInstance().getRowsIdAccessor(this);
  }

  public ArefRowsDataAccessor getRowsDataAccessor()
          throws IOException {
    return getRowsDataAccessor(this.usesTransaction());
  }

  @Override
  public ArefRowsDataAccessor getRowsDataAccessor(boolean mem)
          throws IOException {
    if (mem) {
      TransactionFSTable tran = tlTransaction.get();
      if (tran != null) {
        return tran.getRowsDataAccessor(mem);
      }
    }
    return ArefIOFactory.getInstance().getRowsDataAccessor(this);
  }

  public TableDef getTableDef() {
    return this.fsTable.getTableDefDB();
  }

  protected void loadTableInfo() throws IOException {
    ArefTableInfoAccessor accessor = getTableInfoAccessor();
    // Loads into the shared info even when the accessor comes from the current thread's
    // transaction.
    accessor.loadInfo(info);
  }

  protected void saveTableInfo() throws IOException {
    // Passes false so the save always goes to the factory accessor, even inside a transaction.
    ArefTableInfoAccessor accessor = getTableInfoAccessor(false);
    accessor.saveInfo(info);
  }
}

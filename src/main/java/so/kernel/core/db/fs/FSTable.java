/*
 * Stores a table on disk as a column definition, an info record (row count and the columns whose
 * sort index is finished), row data, a row index, and one sort index file per sorted column.
 * Inserts run under a reader-writer mutex. An insert converts the values, writes the data, index,
 * info and sort indexes through accessors that go to the in-memory FSMemTable or to IOFactory
 * files, then repeats the index steps in every child table. A child shares its root's definition,
 * row data and mutex but keeps its own info, row index and sort indexes. Sort indexes are built on
 * pool threads. The revision counter, bumped by block, makes a build in progress discard its
 * result and stop its queued tasks.
 */
package so.kernel.core.db.fs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.db.Page;
import so.kernel.core.db.Row;
import so.kernel.core.db.Table;
import so.kernel.core.db.TableConnection;
import so.kernel.core.db.TableDef;
import so.kernel.core.db.Types;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;
import so.util.Mutex;
import so.util.ThreadPool;

public class FSTable {

  private static final Logger logger = Logger.getLogger("so.debug");
  /**
   * Orders null after every non-null value, as the sort index accessors do. Non-null values must
   * be mutually Comparable, or compare throws ClassCastException.
   */
  private static final Comparator<Object> COMP = new Comparator<Object>() {
    public int compare(Object o1, Object o2) {
      if (o1 == null) {
        return o2 == null ? 0 : 1;
      }
      if (o2 == null) {
        return -1;
      }
      return ((Comparable) o1).compareTo(o2);
    }
  };
  private static final String TABLE_DEF = ".def";
  private static final String ROW_DATA = ".dat";
  private static final String ROW_INDEX = ".rix";
  private static final String SINDEX = ".ix";
  private static final String TABLE_INFO = ".ifo";
  private final String name;
  private final TableDef def;
  /**
   * Maps storage position to column index, with fixed-size type columns placed before the rest;
   * convertColumnIndex is its inverse.
   */
  private final int substitute[];
  /**
   * Null for a root table. A child forwards inserts, forse calls and file names for the definition
   * and row data to it.
   */
  private final FSTable parent;
  private final FSMemTable memTable;
  /**
   * Holds the row count and the columns whose sort index is finished; written through a
   * TableInfoAccessor by saveTableInfo.
   */
  protected final TableInfo info = new TableInfo();
  /**
   * Only open and close change it; getTableInfoAccessor uses it to pick between the memory table
   * and the files.
   */
  private boolean opened = false;
  /**
   * Cleared for good by setUnsort, after which inserts no longer update any sort index.
   */
  private boolean supportSortIndex = true;
  /**
   * Columns with a background sort in progress, so startSorting never starts a second build for
   * the same column.
   */
  private final BitSet sortingColumns = new BitSet();
  /**
   * Tasks waiting for a column's sort index, run by the sorting worker once that index is
   * finished.
   */
  private final Map<Integer, List<Runnable>> tasks = new HashMap<>();//scol - run
  /**
   * Tasks for column -1 that addTask queued while loaded was false.
   */
  private final List<Runnable> loadedTask = new ArrayList<>();
  /**
   * Reader-writer lock; a child uses its parent's instance, so one writer lock covers a root and
   * all its children.
   */
  private final Mutex mutex;
  /**
   * Set once the info has been created, loaded or decompacted; isReady(-1) depends on it.
   */
  private boolean loaded = false;
  /**
   * Increased by each block call; a sort build captures it at start and drops its work if it has
   * changed.
   */
  private int revision = Integer.MIN_VALUE;

  /**
   * Builds a table with no name and no files; the def's sortable columns count as already sorted,
   * and loaded stays false.
   */
  FSTable(TableDef def) {
    this.def = def;
    this.name = null;
    this.parent = null;
    this.mutex = new Mutex();
    substitute = initSubstitute();
    info.scolumns = initSColumns(def);
    memTable = new FSMemTable(this);
  }

  /**
   * Creates a new table: writes the definition file, starts with zero rows and treats the def's
   * sortable columns as sorted.
   */
  protected FSTable(String name, TableDef def) throws IOException {
    this.name = name;
    this.parent = null;
    this.def = def;
    this.mutex = new Mutex();
    substitute = initSubstitute();
    info.scolumns = initSColumns(def);
    memTable = new FSMemTable(this);
    saveTableDef();
    loaded = true;
  }

  /**
   * Opens an existing table; the definition must be read before initSubstitute, which needs the
   * column types.
   */
  protected FSTable(String name) throws IOException {
    this.name = name;
    this.parent = null;
    this.def = loadTableDef();
    this.mutex = new Mutex();
    substitute = initSubstitute();
    memTable = new FSMemTable(this);
    loadTableInfo();
    loaded = true;
  }

  /**
   * Builds a child over its parent's definition and row data. If the info cannot be loaded, the
   * error is logged and loaded stays false, so isReady(-1) reports false.
   */
  protected FSTable(String name, FSTable parent) {
    this.name = name;
    this.parent = parent;
    this.def = parent.def;
    this.mutex = parent.mutex;
    substitute = parent.substitute;
    memTable = new FSMemTable(this);
    try {
      loadTableInfo();
      loaded = true;
    } catch (IOException ex) {
      Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public int getRevision() {
    try {
      mutex.enterReader();
      return revision;
    } finally {
      mutex.leaveReader();
    }
  }

  /**
   * Takes the writer lock and keeps it until unblock, so every call must be paired with unblock in
   * the same thread.
   */
  public void block() {
    mutex.enterWriter();
    // Bumping the revision here makes any running sort discard its index and stops its queued
    // tasks.
    revision++;
  }

  public void unblock() {
    mutex.leaveWriter();
  }

  // columns with a type below 32 come first, the rest follow
  private int[] initSubstitute() {
    int[] retval = new int[def.getColumnCount()];
    int index = 0;
    for (int i = 0; i < retval.length; i++) {
      if (def.getColumnType(i) < Types.MIN_VAR_SIZEOF) {
        retval[index++] = i;
      }
    }
    for (int i = 0; index < retval.length && i < retval.length; i++) {
      if (def.getColumnType(i) >= Types.MIN_VAR_SIZEOF) {
        retval[index++] = i;
      }
    }
    return retval;
  }

  /**
   * Returns the indices of the columns the def marks sortable, or null when there are none. For
   * sortable flags {false, true, true} it returns {1, 2}.
   */
  private int[] initSColumns(TableDef def) {
    int[] all = new int[def.getColumnCount()];
    int count = 0;
    for (int i = 0; i < all.length; i++) {
      if (def.isSortable(i)) {
        all[count++] = i;
      }
    }
    if (count > 0) {
      int[] retval = new int[count];
      System.arraycopy(all, 0, retval, 0, count);
      return retval;
    }
    return null;
  }

  /**
   * True only once the column's sort index is finished and listed in info, not while it is being
   * built.
   */
  private boolean isSortable(int scolumn) {
    return info.isSortable(scolumn);
  }

  /**
   * The caller must hold the writer lock, as setSortColumn does, because sortingColumns and
   * revision are read and changed here.
   */
  private void startSorting(final int scolumn, final Table table) {
    if (!sortingColumns.get(scolumn)) {
      final int rev = revision;
      sortingColumns.set(scolumn, true);
      Runnable task = new Runnable() {
        @Override
        public void run() {
          boolean done = false;
          try {
            sorting(scolumn, table, rev);
            done = true;
          } catch (IllegalStateException ex) {
            Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
          }
          Integer iscolumn = scolumn;
          List<Runnable> list;
          FSTable.this.mutex.enterWriter();
          try {
            // On a failed build or a changed revision, only the in-progress flag is cleared, so a
            // later setSortColumn can start the build again.
            if (!done || rev != FSTable.this.revision) {
              FSTable.this.sortingColumns.clear(scolumn);
              return;
            }
            // Appends the column to the finished list by copying into an array one longer, then
            // saves info so the list persists.
            int len = FSTable.this.info.scolumns != null ? FSTable.this.info.scolumns.length : 0;
            int[] scolumns = new int[len + 1];
            if (len > 0) {
              System.arraycopy(FSTable.this.info.scolumns, 0, scolumns, 0, len);
            }
            scolumns[len] = scolumn;
            FSTable.this.info.scolumns = scolumns;
            try {
              FSTable.this.saveTableInfo();
            } catch (IOException ex) {
              Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
            }
            FSTable.this.sortingColumns.clear(scolumn);
            // The waiting tasks are read under the same writer lock that addTask uses to queue
            // them. A task is either queued before this read or sees the column as finished and
            // runs at once.
            list = FSTable.this.tasks.get(iscolumn);
          } finally {
            FSTable.this.mutex.leaveWriter();
          }
          // Tasks run without the lock held, so they can take it themselves; the loop stops as
          // soon as the revision changes.
          if (list != null) {
            for (Runnable task : list) {
              try {
                if (rev == FSTable.this.getRevision()) {
                  task.run();
                } else {
                  return;
                }
              } catch (Throwable t) {
                Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, t);
              }
            }
            FSTable.this.mutex.enterWriter();
            try {
              FSTable.this.tasks.remove(iscolumn);
            } finally {
              FSTable.this.mutex.leaveWriter();
            }
          }
        }
      };
      ThreadPool.startThread(6, task);
    }
  }

  /**
   * Builds the sort index in two passes. First, each distinct value of the column is mapped to the
   * row numbers that hold it, ordered by COMP with nulls last. Second, the row numbers are
   * written to the index file in that order. The pass stops early when the revision changes or a
   * read fails.
   */
  private void sorting(int scolumn, Table table, int rev) {
    // A read failure is rethrown as IllegalStateException so that the worker in startSorting logs
    // it and treats the build as failed.
    TableConnection con = table.getConnection(-1);
    long stime = System.currentTimeMillis();
    SortedMap<Object, Index> sorted = new TreeMap<>(FSTable.COMP);
    for (int i = 0; i < info.rows; i++) {
      try {
        // A returned call counts as completed in startSorting, but the revision there no longer
        // matches, so the index is not recorded.
        if (rev != getRevision()) {
          return;
        }
        Object val = con.getValue(i, scolumn);
        if (logger.isLoggable(Level.FINEST)) {
          logger.finest(Thread.currentThread() + " " + scolumn + " " + i + " - " + val);
        }
        // Rows are scanned in ascending order, so the first row of a value becomes the Index start
        // and every later row is larger, as Index.set requires.
        Index index = sorted.get(val);
        if (index == null) {
          index = new Index(i);
          sorted.put(val, index);
        } else {
          index.set(i);
        }
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
    }
    long etime = System.currentTimeMillis();
    if (logger.isLoggable(Level.INFO)) {
      logger.info("sorted " + scolumn + " " + (etime - stime) + " ms");
    }
    stime = etime;
    SIndexAccessor si = null;
    try {
      si = getSIndexAccessor(false, scolumn);
      si.init(info.rows);
      Visitor v = new Visitor();
      // For example, values B, A, B, null in rows 0 to 3 give groups A:{1}, B:{0,2}, null:{3},
      // written as 1, 0, 2, 3.
      for (Index index : sorted.values()) {
        v.init();
        while (index.has(v)) {
          int val = index.get(v);
          si.add(val);
        }
      }
      si.flush();
      etime = System.currentTimeMillis();
      if (logger.isLoggable(Level.INFO)) {
        logger.info("saved " + scolumn + " " + (etime - stime) + " ms");
      }
    } catch (IOException ex) {
      // Write errors are only logged, and the finally block flushes the accessor again.
      Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      if (si != null) {
        try {
          si.flush();
        } catch (IOException ex) {
          Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
  }

  /**
   * Column -1 means no sort column and needs no index. Otherwise a build starts only if the index
   * is not yet finished, and startSorting skips a column already being built.
   */
  public void setSortColumn(int scolumn, Table table) {
    if (scolumn == -1) {
      return;
    }
    mutex.enterWriter();
    try {
      if (!isSortable(scolumn)) {
        startSorting(scolumn, table);
      }
    } finally {
      mutex.leaveWriter();
    }
  }

  /**
   * Linear search of substitute. If column 0 has a type at or above Types.MIN_VAR_SIZEOF and
   * columns 1 and 2 are below it, substitute is {1, 2, 0} and convertColumnIndex(0) returns 2.
   */
  public int convertColumnIndex(int columnIndex) {
    for (int i = 0; i < substitute.length; i++) {
      if (substitute[i] == columnIndex) {
        return i;
      }
    }
    throw new java.lang.IllegalArgumentException("Cannot find column index. " + columnIndex);
  }

  public int convertToColumnIndex(int index) {
    return substitute[index];
  }

  void enterReader() {
    mutex.enterReader();
  }

  void leaveReader() {
    mutex.leaveReader();
  }

  void enterWriter() {
    mutex.enterWriter();
  }

  void leaveWriter() {
    mutex.leaveWriter();
  }

  public FSMemTable getMemTable() {
    return memTable;
  }

  public String getTableDefName() {
    if (parent != null) {
      return parent.getTableDefName();
    }
    return name + TABLE_DEF;
  }

  /**
   * Uses the real name, so each child has its own info, row index and sort index files.
   */
  public String getTableInfoName() {
    return getRealName() + TABLE_INFO;
  }

  public String getRowDataName() {
    if (parent != null) {
      return parent.getRowDataName();
    }
    return name + ROW_DATA;
  }

  public String getRowIndexName() {
    return getRealName() + ROW_INDEX;
  }

  /**
   * For real name a$b and column 3 the name is a$b.ix3.
   */
  public String getSIndex(int column) {
    return getRealName() + SINDEX + column;
  }

  /**
   * Reads the layout saveTableDef writes: a column count, then for each column its type, sortable
   * flag and name. Counts from 1 to 32 are accepted.
   */
  private TableDef loadTableDef() throws IOException {
    DataInputStream in = null;
    try {
      in = new DataInputStream(IOFactory.getTableDefInput(this));
      int len = in.readInt();
      if (len <= 0 || len > 32) {
        throw new java.lang.IllegalArgumentException("The column count must be positive and not bigger than 16");
      }
      String[] cnames = new String[len];
      int[] ctypes = new int[len];
      boolean[] sortable = new boolean[len];
      for (int i = 0; i < len; i++) {
        ctypes[i] = in.readInt();
        sortable[i] = in.readBoolean();
        cnames[i] = in.readUTF();
      }
      return new TableDef(cnames, ctypes, sortable);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  private void saveTableDef() throws IOException {
    OutputStream os = null;
    try {
      os = IOFactory.getTableDefOutput(this);
      DataOutputStream out = new DataOutputStream(os);
      int len = def.getColumnCount();
      out.writeInt(len);
      for (int i = 0; i < len; i++) {
        out.writeInt(def.getColumnType(i));
        out.writeBoolean(def.isSortable(i));
        out.writeUTF(def.getColumnName(i));
      }
      // Closing the data stream also closes os; the finally block closes os again for the case
      // where a write throws.
      out.close();
    } finally {
      if (os != null) {
        os.close();
      }
    }
  }

  /**
   * True routes to the memory table, false to the files from IOFactory; the no-argument overloads
   * choose by state.
   */
  protected TableInfoAccessor getTableInfoAccessor(boolean mem) throws IOException {
    if (mem) {
      return memTable.getTableInfoAccessor();
    }
    return IOFactory.getTableInfoAccessor(this);
  }

  protected TableInfoAccessor getTableInfoAccessor() throws IOException {
    // While the table is not opened the memory table is always used; once opened, only while it is
    // marked used.
    return getTableInfoAccessor(opened ? memTable.isUsed() : true);
  }

  protected SIndexAccessor getSIndexAccessor(boolean mem, int scolumn) throws IOException {
    if (mem) {
      return memTable.getSIndexAccessor(scolumn);
    }
    return IOFactory.getSIndexAccessor(this, scolumn);
  }

  protected SIndexAccessor getSIndexAccessor(int scolumn) throws IOException {
    return getSIndexAccessor(memTable.isUsed(), scolumn);
  }

  protected RowsIndexAccessor getRowsIndexAccessor(boolean mem) throws IOException {
    if (mem) {
      return memTable.getRowsIndexAccessor();
    }
    return IOFactory.getRowsIndexAccessor(this);
  }

  protected RowsIndexAccessor getRowsIndexAccessor() throws IOException {
    return getRowsIndexAccessor(memTable.isUsed());
  }

  protected RowsDataAccessor getRowsDataAccessor(boolean mem) throws IOException {
    if (mem) {
      return memTable.getRowsDataAccessor();
    }
    return IOFactory.getRowsDataAccessor(this);
  }

  protected RowsDataAccessor getRowsDataAccessor() throws IOException {
    return getRowsDataAccessor(memTable.isUsed());
  }

  /**
   * Reads under the reader lock into the shared info object.
   */
  private void loadTableInfo() throws IOException {
    enterReader();
    try {
      TableInfoAccessor accessor = getTableInfoAccessor();
      accessor.loadInfo(info);
    } finally {
      leaveReader();
    }
  }

  /**
   * Takes no lock itself. Callers here hold the writer lock, or for decompact the table monitor.
   */
  private void saveTableInfo() throws IOException {
    TableInfoAccessor accessor = getTableInfoAccessor();
    accessor.saveInfo(info);
  }

  public boolean isOpen() {
    return opened;
  }

  public void open() throws IOException {
    if (opened) {
      throw new java.io.IOException("Try to open FSTable again.");
    }
    opened = true;
  }

  public void close() throws IOException {
    if (!opened) {
      // Closing an unopened table is reported as EOFException, not as a state error.
      throw new EOFException("Trying to close FSTable that is not opened.");
    }
    opened = false;
  }

  /**
   * Loads only when tryLoadingWait grants this thread the load; leaveLoading runs even if the load
   * throws.
   */
  private void loadWholePage(Page page) throws IOException {
    if (page.tryLoadingWait()) {
      try {
        Loader.loadWholePage(this, page);
      } finally {
        page.leaveLoading();
      }
    }
  }

  /**
   * Under the page monitor, loops until this thread either claims the page load or forseLoading
   * accepts the row. Only when the load is claimed is the single row read, outside the monitor.
   */
  private void loadNeededRow(Page page, int neededRow) throws IOException {
    //tries to load page
    boolean loading = false;
    int row = neededRow;
    synchronized (page) {
      if (!page.isLoaded() && !page.isLoadedRow(row)) {
        do {
          if (page.tryLoading()) {
            loading = true;
            break;
          }
        } while (!page.forseLoading(row));
      }
    }
    if (loading) {
      try {
        Loader.loadRow(this, page, row);
      } finally {
        page.leaveLoading();
      }
    }
  }

  /**
   * Hands the rest of the page to LoadThread unless it is already fully loaded.
   */
  private void atLoading(Page page) {
    if (page.isLoaded()) {
      return;
    }
    LoadThread.addToLoad(this, page);
  }

  /**
   * Serialised on the table monitor. The page's needs are read under its own monitor, and the
   * page's sort column must be ready or an EOFException reports the sorted and sorting state.
   */
  public void loadPage(Page page) throws IOException {
    synchronized (this) {
      boolean neededWhole;
      int neededRow;
      synchronized (page) {
        neededWhole = page.isNeededPage();
        neededRow = page.getNeededRow();
      }
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(Thread.currentThread() + " " + page.getStartRow() + "," + page.getRowCount() + "," + page.getSortColumn() + "," + neededRow);
      }
      if (!isReady(page.getSortColumn())) {
        int scolumn = page.getSortColumn();
        StringBuilder sb = new StringBuilder();
        sb.append("The column is not sorted or sorting: ").append(scolumn).append(" -- ").append(isSortable(scolumn)).append("  ").append(scolumn >= 0 && sortingColumns.get(scolumn));
        throw new EOFException(sb.toString());
      }
      if (neededWhole) {
        loadWholePage(page);
      } else {
        // A single needed row is loaded at once and the rest of the page is queued, so the caller
        // gets that row first.
        if (neededRow != -1) {
          loadNeededRow(page, neededRow);
          atLoading(page);
        } else {
          atLoading(page);
        }
      }
    }
  }

  /**
   * Passes the current row count, which callers have already increased for the new row.
   */
  private void insertIntoSort(RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int rIndex, int scolumn) throws IOException {
    SIndexAccessor si = getSIndexAccessor(scolumn);
    si.insertRow(this, rd, ri, row, rIndex, info.getRowsCount());
  }

  private void insertIntoSort(RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rIndex, int scolumn) throws IOException {
    SIndexAccessor si = getSIndexAccessor(scolumn);
    si.insertRow(this, rd, ri, values, rIndex, info.getRowsCount());
  }

  /**
   * Updates only the finished sort indexes listed in info, not those still being built.
   */
  private void insertIntoSort(RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int rIndex) throws IOException {
    int len = info.getScolumnsCount();
    for (int i = 0; i < len; i++) {
      int scolumn = info.getScolumn(i);
      insertIntoSort(rd, ri, row, rIndex, scolumn);
    }
  }

  private void insertIntoSort(RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rIndex) throws IOException {
    int len = info.getScolumnsCount();
    for (int i = 0; i < len; i++) {
      int scolumn = info.getScolumn(i);
      insertIntoSort(rd, ri, values, rIndex, scolumn);
    }
  }

  /**
   * Each child receives the same data position, since row data is shared; it updates its own
   * indexes and then its own children in turn.
   */
  private void insertIntoChildren(RowsDataAccessor rd, Row row, int pos) throws IOException {
    Iterator<FSTable> iter = FSTableManager.getChildren(this);
    while (iter.hasNext()) {
      FSTable child = iter.next();
      child.insertRow(rd, row, pos);
    }
  }

  private void insertIntoChildren(RowsDataAccessor rd, Object[] values, int pos) throws IOException {
    Iterator<FSTable> iter = FSTableManager.getChildren(this);
    while (iter.hasNext()) {
      FSTable child = iter.next();
      child.insertRow(rd, values, pos);
    }
  }

  /**
   * Used for a child: no data is written because the root already wrote it, and no lock is taken
   * because the root's writer lock covers the shared mutex.
   */
  private void insertRow(RowsDataAccessor rd, Row row, int pos) throws IOException {
    RowsIndexAccessor ri = getRowsIndexAccessor();
    int rIndex = ri.insertRow(pos);
    info.setRowsCount(info.getRowsCount() + 1);
    saveTableInfo();

    if (supportSortIndex) {
      insertIntoSort(rd, ri, row, rIndex);
    }
    insertIntoChildren(rd, row, pos);
  }

  private void insertRow(RowsDataAccessor rd, Object[] values, int pos) throws IOException {
    RowsIndexAccessor ri = getRowsIndexAccessor();
    int rIndex = ri.insertRow(pos);
    info.setRowsCount(info.getRowsCount() + 1);
    saveTableInfo();

    if (supportSortIndex) {
      insertIntoSort(rd, ri, values, rIndex);
    }
    insertIntoChildren(rd, values, pos);
  }

  /**
   * A child forwards to the root, which alone writes row data. Values are converted in place, so
   * the caller's row is changed.
   */
  public void insertRow(Row row) throws IOException {
    if (parent != null) {
      parent.insertRow(row);
      return;
    }
    for (int i = 0; i < def.getColumnCount(); i++) {
      row.set(i, FSTableManager.convert(def.getColumnType(i), row.get(i)));
    }
    try {
      enterWriter();
      memTable.setUsed(true);
      RowsIndexAccessor riAccessor = getRowsIndexAccessor();
      RowsDataAccessor rdAccessor = getRowsDataAccessor();
      // When the memory table is full it is written out, then marked used again so the new row
      // still goes to memory.
      if (memTable.isFull()) {
        flush();
        memTable.setUsed(true);
      }
      // Order matters: the data position is needed for the row index, and the row count must
      // include the new row before the sort indexes are updated.
      int pos = rdAccessor.insertRow(this, row);
      int rIndex = riAccessor.insertRow(pos);
      info.setRowsCount(info.getRowsCount() + 1);
      saveTableInfo();
      if (supportSortIndex) {
        insertIntoSort(rdAccessor, riAccessor, row, rIndex);
      }
      insertIntoChildren(rdAccessor, row, pos);
    } finally {
      leaveWriter();
    }
  }

  public void insert(Object[] values) throws IOException {
    if (parent != null) {
      parent.insert(values);
      return;
    }
    // Cloned so that converting the values leaves the caller's array unchanged.
    values = values.clone();
    for (int i = 0; i < def.getColumnCount(); i++) {
      values[i] = FSTableManager.convert(def.getColumnType(i), values[i]);
    }
    try {
      enterWriter();
      memTable.setUsed(true);
      RowsIndexAccessor ri = getRowsIndexAccessor();
      RowsDataAccessor rd = getRowsDataAccessor();
      if (memTable.isFull()) {
        flush();
        memTable.setUsed(true);
      }
      int pos = rd.insert(this, values);
      int rIndex = ri.insertRow(pos);
      info.setRowsCount(info.getRowsCount() + 1);
      saveTableInfo();

      if (supportSortIndex) {
        insertIntoSort(rd, ri, values, rIndex);
      }
      insertIntoChildren(rd, values, pos);
    } finally {
      leaveWriter();
    }
  }

  /**
   * Writes the memory table to disk under the writer lock; a child forwards to its root.
   */
  public void forse() throws IOException {
    if (parent != null) {
      parent.forse();
      return;
    }
    enterWriter();
    try {
      flush();
    } finally {
      leaveWriter();
    }
  }

  private void flush() throws IOException {
    memTable.flush(info);
  }

  public void setUnsort() {
    supportSortIndex = false;
  }

  public boolean isSupportSort() {
    return supportSortIndex;
  }

  /**
   * Writes the uncompressed info header, then the rows gzipped, to toFile. The header stream's
   * close only flushes, so the digest stream stays open for the rows. The returned MD5 covers the
   * compressed bytes followed by the header's own MD5.
   */
  public byte[] compact(File toFile) throws IOException {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      DigestOutputStream dout = new DigestOutputStream(new FileOutputStream(toFile), md5);
      DataOutputStream out = new DataOutputStream(dout) {
        @Override
        public void close() throws IOException {
          super.flush();
        }
      };
      info.compact(out);
      out.close();
      byte[] firstHash = md5.digest();
      md5.reset();
      BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(dout));
      out = new DataOutputStream(bos);
      // Reads go to the disk files, not the memory table, while compacting.
      memTable.setUsed(false);
      RowsIndexAccessor ri = getRowsIndexAccessor();
      RowsDataAccessor rd = getRowsDataAccessor();
      rd.compact(this, ri, out);
      out.flush();
      out.close();
      md5.update(firstHash);
      byte[] secondHash = md5.digest();
      return secondHash;
    } catch (NoSuchAlgorithmException ex) {
      Logger.getLogger(FSTable.class.getName()).log(Level.SEVERE, null, ex);
      throw new java.io.IOException("NoSuchAlgorithmException was thrown", ex);
    }
  }

  /**
   * Reads compact's layout: the header through a stream whose close does nothing, leaving is open,
   * then the gunzipped rows. The header's column list is skipped, so afterwards no sort index
   * counts as finished until setSortColumn rebuilds it.
   */
  public void decompact(InputStream is) throws IOException {
    synchronized (this) {
      DataInputStream in = new DataInputStream(is) {
        @Override
        public void close() {
        }
      };
      info.decompact(in);
      in.close();
      in = new DataInputStream(new GZIPInputStream(is));
      memTable.setUsed(false);
      RowsIndexAccessor ri = getRowsIndexAccessor();
      RowsDataAccessor rd = getRowsDataAccessor();
      rd.decompact(this, ri, in);
      saveTableInfo();
      loaded = true;
    }
  }

  public TableDef getTableDef() {
    return def;
  }

  /**
   * A child's files are named parent$child (a$b$c for a grandchild). The def and row data use only
   * the root's name.
   */
  public String getRealName() {
    if (parent != null) {
      return parent.getRealName() + '$' + name;
    }
    return name;
  }

  public String getName() {
    return name;
  }

  public FSTable getParent() {
    return parent;
  }

  public int getRowsCount() {
    return info.rows;
  }

  /**
   * Column -1 is ready once loaded; any other column only when its sort index is finished.
   */
  public boolean isReady(int scolumn) {
    boolean ready = true;
    mutex.enterReader();
    try {
      ready = (scolumn == -1 && loaded) || isSortable(scolumn);
    } finally {
      mutex.leaveReader();
    }
    return ready;
  }

  /**
   * Runs the task at once in the calling thread when the column is ready. Otherwise it queues the
   * task: column -1 in loadedTask, a sort column for the sorting worker. It does not start a
   * build; setSortColumn does.
   */
  public void addTask(int scolumn, Runnable task) {
    if (task == null) {
      return;
    }
    if (scolumn == -1 && loaded) {
      task.run();
      return;
    }
    boolean toRun = true;
    mutex.enterWriter();
    try {
      if (scolumn == -1) {
        if (!loaded) {
          toRun = false;
          loadedTask.add(task);
        }
      } else if (!isSortable(scolumn)) {
        toRun = false;
        Integer i = scolumn;
        List<Runnable> list = tasks.get(i);
        if (list == null) {
          list = new LinkedList<>();
          tasks.put(i, list);
        }
        list.add(task);
      }
    } finally {
      mutex.leaveWriter();
    }
    if (toRun) {
      task.run();
    }
  }

  /**
   * Deletes the info file, each sort index, the row index and (not for a child, which shares it)
   * the row data on disk, then drops the table from IOFactory.
   */
  void remove() throws IOException {
    // Always goes to the files, not the memory table.
    TableInfoAccessor ti = getTableInfoAccessor(false);
    ti.remove();
    int len = info.getScolumnsCount();
    for (int i = 0; i < len; i++) {
      int scolumn = info.getScolumn(i);
      SIndexAccessor si = getSIndexAccessor(false, scolumn);
      si.remove();
    }
    RowsIndexAccessor ri = getRowsIndexAccessor(false);
    ri.remove();
    if (parent == null) {
      RowsDataAccessor rd = getRowsDataAccessor(false);
      rd.remove();
    }
    IOFactory.removeTable(this);
  }

  public static class TableInfo {

    private int rows;
    //sorted columns
    private int[] scolumns;

    TableInfo() {
    }

    public void setRowsCount(int rows) {
      this.rows = rows;
    }

    public int getRowsCount() {
      return rows;
    }

    /**
     * Keeps a copy, so later changes to the caller's array do not reach the info.
     */
    public void setScolumns(int[] scolumns) {
      this.scolumns = scolumns != null ? scolumns.clone() : null;
    }

    public int getScolumnsCount() {
      return scolumns != null ? scolumns.length : 0;
    }

    public int getScolumn(int index) {
      return scolumns[index];
    }

    /**
     * Layout: row count, column count, then each finished sort column.
     */
    void compact(DataOutputStream out) throws IOException {
      out.writeInt(rows);
      out.writeInt(getScolumnsCount());
      for (int i = 0; i < getScolumnsCount(); i++) {
        out.writeInt(scolumns[i]);
      }
    }

    /**
     * Reads the layout compact writes but drops the column numbers and leaves the finished list
     * empty.
     */
    void decompact(DataInputStream in) throws IOException {
      rows = in.readInt();
      scolumns = new int[0];
      int len = in.readInt();
      for (int i = 0; i < len; i++) {
        in.readInt();
      }
    }

    boolean isSortable(int scolumn) {
      if (scolumns == null) {
        return false;
      }
      for (int i = 0; i < scolumns.length; i++) {
        if (scolumns[i] == scolumn) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * One group of equal values: the first row is kept in startFrom and each later row as bit (row -
   * startFrom - 1). Rows 4, 6 and 9 give startFrom 4 and bits 1 and 4.
   */
  private static class Index {

    private final int startFrom;
    private final BitSet bits = new BitSet();

    Index(int value) {
      startFrom = value;
    }

    /**
     * Throws for any value not greater than startFrom, including startFrom itself.
     */
    void set(int value) {
      int r = value - startFrom - 1;
      if (r < 0) {
        throw new java.lang.IllegalArgumentException("value (" + value + "must be bigger than " + startFrom);
      }
      bits.set(r, true);
    }

    /**
     * Index NONE means startFrom has not been returned yet. A value of 0 or more is where the next
     * bit search starts and is valid below bits.length(), after which the visitor is marked
     * OUT_OF_RANGE.
     */
    boolean has(Visitor v) {
      boolean result = true;
      int index = v.getIndex();
      if (index > -1) {
        if (index >= bits.length()) {
          result = false;
          v.setIndex(Visitor.OUT_OF_RANGE);
        }
      } else if (index < -1) {
        result = false;
      }
      return result;
    }

    /**
     * For rows 4, 6, 9: NONE returns 4 and sets index 0; nextSetBit(0) is 1, giving 6 and index 2;
     * nextSetBit(2) is 4, giving 9 and index 5, which equals bits.length(), so has then returns
     * false.
     */
    int get(Visitor v) {
      if (!has(v)) {
        throw new IndexOutOfBoundsException("Visitor is out of range");
      }
      int index = v.getIndex();
      int result = index;
      if (index > -1) {
        result = bits.nextSetBit(index);
      }
      v.setIndex(result + 1);
      return startFrom + 1 + result;
    }
  }

  /**
   * Cursor over one Index; init resets it so one visitor can walk each group in turn.
   */
  private static class Visitor {

    private int index;
    private static final int NONE = -1;
    private static final int OUT_OF_RANGE = -2;

    Visitor() {
      index = -1;
    }

    void init() {
      index = NONE;
    }

    int getIndex() {
      return index;
    }

    void setIndex(int index) {
      this.index = index;
    }
  }
}

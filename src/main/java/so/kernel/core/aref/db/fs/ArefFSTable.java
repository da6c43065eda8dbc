/*
 * Implements a table stored on the file system. It keeps the table definition, a storage order
 * that puts fixed-size columns before variable-size ones, and table info made of a timestamp, a
 * hash and the sortable column indexes. One constructor creates a table and writes its definition
 * file; the other reads the definition and info back. Row storage goes to a snapshot view when the
 * definition is historized and to a plain data view otherwise. Definition and info changes run
 * under the writer side of a reentrant reader/writer lock that other code in the package can also
 * take.
 */
package so.kernel.core.aref.db.fs;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.AbstractTableDef;
import so.aref.IOUtil;
import so.aref.TableDef;
import so.aref.db.spi.FSTableSpi;
import so.aref.db.spi.FSTableViewSpi;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

public class ArefFSTable implements FSTableSpi, FSTableAccessable {

	// Orders nulls first, everything else by its natural order
	static final Comparator<Object> COMP = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			if(o1 ==  null) return o2 == null ? 0 : -1;
			if(o2 == null) return 1;

			// Non-null values must be Comparable and comparable with each other, or the cast or
			// compareTo throws ClassCastException.
			return ((Comparable)o1).compareTo(o2);
		}
	};

	/**
	 * Suffixes appended to the table name to form per-table file names: table "t" uses "t.def",
	 * "t.dat" and so on, and a sort index for column 3 is "t.3.ix".
	 */
	static final String TABLE_DEF = ".def";
	static final String ROW_DATA = ".dat";
	static final String ROWID_INDEX = ".rid";
	static final String ROW_INDEX = ".rix";
	static final String SINDEX = ".ix";
	static final String TABLE_INFO = ".ifo";

	private final String name;
	private TableDef def;
	/**
	 * Maps storage position to definition column index (see initSubstitute); it is rebuilt
	 * whenever def changes.
	 */
	private int[] substitute;
	protected final TableInfoImpl info = new TableInfoImpl();
	private boolean opened = false;

	private boolean supportSortIndex = true;
	private final BitSet sortingColumns = new BitSet();
	private final Map<Integer, List<Runnable>> tasks = new HashMap<Integer, List<Runnable>>();
	private final List<Runnable> loadedTask = new ArrayList<Runnable>();

	private final Mutex mutex;
	private boolean loaded = false;

	/**
	 * Incremented on every block() call, so it grows with each writer entry and wraps around as an
	 * int.
	 */
	private int revision = Integer.MIN_VALUE;

	private AbstractArefFSTableView tableView;

	/**
	 * this.def is set before initSubstitute, which reads it. The definition file is written before
	 * the view is chosen, and loaded stays false.
	 */
	protected ArefFSTable(String name, TableDef def) throws IOException {
		this.name = name;
		this.def = def;

		this.mutex = new Mutex();
		this.substitute = initSubstitute();
		this.info.scolumns = initSColumns(def);

		saveTableDef();
		if(isHistorized()) {
			this.tableView = new ArefFSSnapshotsTableView(this);
		} else {
			this.tableView = new ArefFSDataTableView(this);
		}
	}

	/**
	 * The definition must be read first, because initSubstitute and isHistorized both depend on
	 * it. A historized view loads its own info here, and loadTableInfo then fills this.info
	 * through the accessor.
	 */
	protected ArefFSTable(String name) throws IOException {
		this.name = name;

		def = loadTableDef();
		this.mutex = new Mutex();
		this.substitute = initSubstitute();
		if(isHistorized()) {
			this.tableView = new ArefFSSnapshotsTableView(this);
			this.tableView.loadTableInfo();
		} else {
			this.tableView = new ArefFSDataTableView(this);
		}

		loadTableInfo();
		this.loaded = true;
	}

	public boolean nativeSearch() {
		return true;
	}

	public boolean isHistorized() {
		return def.isHistorized();
	}

	public TableDef getTableDef() {
		return def;
	}

	public Date getTimestamp() {
		return info.timestamp;
	}

	public byte[] getHash() {
		return info.hash;
	}

	public FSTableViewSpi getTableView() {
		return tableView;
	}

	public void setTableDef(Date timestamp, TableDef tableDef) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * A historized flag that disagrees with the definition throws IllegalArgumentException before
	 * the lock is taken. IOExceptions during saving are logged, not passed to the caller.
	 */
	public void writeTableInfo(boolean historized, TableDef tableDef, Date timestamp, byte[] hash) {
		if(historized != tableDef.isHistorized()) {
			throw new IllegalArgumentException("historized and tableDef.isHistorized are different");
		}

		block();

		try {
			boolean modTableDef = (!tableDef.equals(def));

			info.timestamp = timestamp;
			info.hash = hash;
			if(modTableDef) {
				 // resetTable resets the current view while the old definition is still in place.
				 // The new view must be built after it, so that isHistorized reflects the new
				 // definition.
				 resetTable(tableDef);

				if(isHistorized()) {
					this.tableView = new ArefFSSnapshotsTableView(this);
				} else {
					this.tableView = new ArefFSDataTableView(this);
				}
				saveTableDef();
			}
			saveTableInfo(); 
		} catch(IOException ex) {
			Logger.getLogger(ArefFSTable.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			// Runs even on a runtime exception, so the writer lock is never left held by this
			// call.
			unblock();
		}
	}

	public ArefFSTable getFSTable() {
		return this;
	}

	public String getId() {
		return name;
	}

	public String getTableDefName() {
		return name + TABLE_DEF;
	}

	public String getTableInfoName() {
		return name + TABLE_INFO;
	}

	public String getRowDataName() {
		return name + ROW_DATA;
	}

	public String getRowIndexName() {
		return name + ROW_INDEX;
	}

	public String getRowIdName() {
		return name + ROWID_INDEX;
	}

	public String getSIndex(int column) {
		return name + "." + column + SINDEX;
	}

	public TableDef getTableDefDB() {
		return def;
	}

	/**
	 * Reverse of convertToColumnIndexDB, found by linear search. For column types [var, fixed,
	 * fixed], substitute is {1,2,0}, so definition column 0 maps to storage position 2.
	 */
	public int convertColumnIndexDB(int columnIndex) {
		for(int i=0;i<substitute.length;i++) {
			if(substitute[i] == columnIndex) return i;
		}
		//XXX not found
		throw new IllegalArgumentException("Cannot find column index. " + columnIndex);
	}

	/**
	 * With the same example, position 2 gives column 0; a position outside the column count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int convertToColumnIndexDB(int index) {
		return substitute[index];
	}

	public ArefTableInfoAccessor getTableInfoAccessor(boolean mem) throws IOException {
		return ArefIOFactory.getInstance().getTableInfoAccessor(this);
	}

	public ArefRowsDataAccessor getRowsDataAccessor(boolean mem) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
		
	}

	public ArefRowsIndexAccessor getRowsIndexAccessor(boolean mem) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ArefRowsIdAccessor getRowsIdAccessor(boolean mem) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ArefSIndexAccessor getSIndexAccessor(int column, boolean mem) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void reset() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void remove() {
		((FSTableAccessable)tableView).remove();
	}

	/**
	 * The view is reset before the definition changes, then the storage order and sortable columns
	 * are recomputed from the new definition.
	 */
	private void resetTable(TableDef def) {
		((FSTableAccessable)tableView).reset();

		this.def = def;
		substitute = initSubstitute();
		info.scolumns = initSColumns(def);
	}

	/**
	 * Takes the writer lock reentrantly; each call must be matched by unblock() on the same
	 * thread.
	 */
	public void block() {
		mutex.enterWriter();

		revision++;
	}

	public void unblock() {
		mutex.leaveWriter();
	}

	/**
	 * Two passes keep the definition order within each group. For types [var, fixed, var, fixed]
	 * the result is {1,3,0,2}; the second loop stops once every slot is filled.
	 */
	private int[] initSubstitute() {
		int[] retval = new int[def.getColumnCount()];

		int index = 0;

		//Not VarSize Column first
		for(int i=0;i<retval.length;i++) {
			if(Types.isVarSize(def.getColumnType(i)) == false) {
				retval[index++] = i;
			}
		}

		for(int i=0;(index < retval.length) && (i < retval.length);i++) {
			if(Types.isVarSize(def.getColumnType(i))) {
				retval[index++] = i;
			}
		}

		return retval;
	}

	/**
	 * Returns null rather than an empty array when no column is sortable. With columns 0 and 2 of
	 * 4 sortable, the result is {0,2}.
	 */
	private int[] initSColumns(TableDef def) {
		int[] columns = new int[def.getColumnCount()];

		int sortCount = 0;
		for(int i=0;i<columns.length;i++) {
			if(def.isSortable(i)) {
				columns[sortCount++] = i;
			}
		}

		if(sortCount > 0) {
			int[] retval = new int[sortCount];
			System.arraycopy(columns, 0, retval, 0, sortCount);

			return retval;
		} else {
			return null;
		}
	}

	private boolean isSortable(int scolumn) {
		return info.isSortable(scolumn);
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

	/**
	 * Header layout: a 4-byte magic int, then one version byte that must be 0, then the serialized
	 * definition. DataInputStream does no buffering, so reading the definition from the raw stream
	 * continues right after the header.
	 */
	private TableDef loadTableDef() throws IOException {
		InputStream is = null;
		try {

			is = ArefIOFactory.getInstance().getTableDefInput(this);

			DataInputStream in = new DataInputStream(is);
			int magic = in.readInt();
			if(1397686528 != magic) {
				throw new IOException("Wrong file magic");
			}

			int version = in.read();
			if(0 != version) {
				throw new IOException("Wr0ng version of table def file");
			}

			AbstractTableDef def = AbstractTableDef.getInstance(is);
			if(def == null) {
				throw new IOException("Cannot load table def");
			}

			return (TableDef)def;

		} finally {
			// The stream is closed even when the header or the definition is rejected.
			if(is != null) is.close();
		}
	}

	/**
	 * Writes the same header that loadTableDef checks. The definition must be an AbstractTableDef,
	 * or the cast throws ClassCastException.
	 */
	private void saveTableDef() throws IOException {
		OutputStream os = null;
		try {

			os = ArefIOFactory.getInstance().getTableDefOutput(this);
			DataOutputStream out = new DataOutputStream(os);


			out.writeInt(1397686528);
			out.write(0);
			
			byte[] b = ((AbstractTableDef)def).writeObject();
			out.write(b);
			out.flush();

				} finally {
			if(os != null) os.close();
		}
	}

	/**
	 * Historized tables keep their info through the table-info accessor; otherwise the data view
	 * loads it.
	 */
	private void loadTableInfo() throws IOException {
		enterReader();
		try {
			if(isHistorized() == false) {
				tableView.loadTableInfo();
			} else {
				ArefTableInfoAccessor accessor = getTableInfoAccessor(false);
				accessor.loadInfo(info);
			}

		} finally {
			leaveReader();
		}
	}

	/**
	 * Takes no lock itself; writeTableInfo calls it while holding the writer lock.
	 */
	private void saveTableInfo() throws IOException {
		if(isHistorized() == false) {
			tableView.saveTableInfo();
		} else {
			ArefTableInfoAccessor accessor = getTableInfoAccessor(false);
			accessor.saveInfo(info);
		}
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * A plain flag with no synchronization: opening twice throws IOException, and closing while
	 * not open throws EOFException.
	 */
	public void open() throws IOException {
		if(opened) throw new IOException("Try to open FSTable again.");
		opened = true;
	}

	public void close() throws IOException {
		if(opened == false) throw new EOFException("Trying to close FSTable that is not opened.");
		opened = false;
	}

	/**
	 * Serialized layout: a presence flag and object for the timestamp, the same for the hash, then
	 * the count of sortable columns and each index. A count of -1 stands for null, which keeps
	 * null apart from an empty array.
	 */
	public static class TableInfoImpl implements TableInfo {

		private Date timestamp;
		private byte[] hash;
		private int[] scolumns;

		private TableInfoImpl() {}

		public void setScolumns(int[] scolumns) {
			// Clones the array so later changes to the caller's array do not alter the stored
			// columns.
			this.scolumns = (scolumns != null ? scolumns.clone() : null);
		}

		public int getScolumnsCount() {
			return scolumns != null ? scolumns.length : 0;
		}

		public int getScolumn(int index) {
			// Throws NullPointerException when scolumns is null; callers check getScolumnsCount
			// first.
			return scolumns[index];
		}

		public void write(DataOutput out) throws IOException {
			if(timestamp != null) {
				out.writeBoolean(true);
				IOUtil.writeObject(out, 12, timestamp);
			} else {
				out.writeBoolean(false);
			}

			if(hash != null) {
				out.writeBoolean(true);
				IOUtil.writeObject(out, 13, hash);
			} else {
				out.writeBoolean(false);
			}

			if(scolumns != null) {
				out.writeInt(scolumns.length);
				for(int i=0;i<scolumns.length;i++) {
					out.writeInt(scolumns[i]);
				}
			} else {
				out.writeInt(-1);
			}
		}

		/**
		 * Must read fields in exactly the order write() emits them; any negative count gives null
		 * scolumns.
		 */
		public void read(DataInput in) throws IOException {
			if(in.readBoolean()) {
				timestamp = (Date)IOUtil.readObject(in, 12);
			} else {
				timestamp = null;
			}

			if(in.readBoolean()) {
				hash = (byte[])IOUtil.readObject(in, 13);
			} else {
				hash = null;
			}

			int len = in.readInt();
			if(len >= 0) {
				scolumns = new int[len];
				for(int i=0;i<len;i++) {
					scolumns[i] = in.readInt();
				}
			} else {
				scolumns = null;
			}
		}

		boolean isSortable(int scolumn) {
			if(scolumns != null) {
				for(int i=0;i<scolumns.length;i++) {
					if(scolumns[i] == scolumn) return true;
				}
			}

			return false;
		}
	}

	/**
	 * Stores only values above startFrom, with value startFrom+1+k at bit k. With startFrom 10,
	 * set(11) sets bit 0 and set(10) throws IllegalArgumentException.
	 */
	private static class Index {
		private final int startFrom;
		private final BitSet bits = new BitSet();

		Index(int value) {
			this.startFrom = value;
		}

		void set(int value) {
			int r = value - startFrom - 1;
			if(r < 0) {
				throw new IllegalArgumentException("value (" + value + "must be bigger than " + startFrom);
			}
			bits.set(r, true);
		}

		/**
		 * Visitor index -1 means not started, 0 or more is the next bit to search from, and -2
		 * means exhausted. An index past the highest set bit is switched to -2.
		 */
		boolean has(Visitor v) {
			boolean rval =true;

			int index = v.getIndex();
			if(index > -1) {
				if(index >= bits.length()) {
					rval = false;
					v.setIndex(-2);
				}
			} else if(index < -1) {
				rval = false;
			}
			return rval;
		}

		/**
		 * Trace with startFrom 10 and bits {0,2}: starting from -1 it returns 10 and moves to 0;
		 * then nextSetBit(0)=0 returns 11; then nextSetBit(1)=2 returns 13. Index 3 is then past
		 * the end, so the next call throws IndexOutOfBoundsException.
		 */
		int get(Visitor v) {
			if(has(v) == false) {
				throw new IndexOutOfBoundsException("Visitor is out of range");
			}

			int index = v.getIndex(); //@see Index#has
			int rval = index;

			if(index > -1) {
				// index is below bits.length(), so the highest set bit is at or after it and
				// nextSetBit cannot return -1.
				rval = bits.nextSetBit(index);
			}

			v.setIndex(rval + 1);
			return startFrom + 1 + rval;
		}
	}

	private static class Visitor {
		private int index = -1;

		Visitor() {

		}
		/**
		 * Resets the cursor to -1 so the next get starts over.
		 */
		void init() {
			index = -1;
		}

		int getIndex() {
			return index;
		}

		void setIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Reentrant reader/writer lock on this object's monitor. New readers wait while a writer holds
	 * the lock or is waiting for it; a thread that already reads, or that holds the writer lock,
	 * may read again. Per-thread read depth sits in readers.
	 */
	private static class Mutex {

		private final Map<Thread, RItem> readers = new HashMap<Thread, RItem>();
		private final Set<Thread> waitWriter = new HashSet<Thread>();
		private Thread writer = null;
		private int count = 0;

		public Mutex() {
		}

		public synchronized void enterReader() {
			Thread current = Thread.currentThread();
			// The loop re-checks after every wakeup, including an interrupted wait.
			while(writer != current && readers.containsKey(current) == false && (writer != null || waitWriter.isEmpty() == false )) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
			RItem item = readers.get(current);
			if(item == null) {
				item = new RItem();
				readers.put(current, item);
			}
			item.count++;
		}

		/**
		 * Throws RuntimeException when the thread holds no read. The thread's entry is dropped
		 * when its depth reaches zero.
		 */
		public synchronized void leaveReader() {
			Thread current = Thread.currentThread();

			RItem item = readers.get(current);
			if(item == null) {
				throw new RuntimeException("Panic: tries to unlock when you have not been locked!");
			}
			item.count--;
			if(item.count == 0) {
				readers.remove(current);

				// Wakes waiting writers once only threads that are themselves waiting to write
				// still read; a thread that holds the writer lock need not notify.
				if(current != writer && isReadersEmpty()) {
					notifyAll();
				}
			}
		}

		/**
		 * Joining waitWriter blocks new readers. It also makes isReadersEmpty ignore this thread's
		 * own reads, so a reader can move up to writer once every other reader is also waiting to
		 * write.
		 */
		public synchronized void enterWriter() {
			Thread current = Thread.currentThread();

			if(writer != current) {
				waitWriter.add(current);
				while(writer != null || isReadersEmpty() == false) {
					try {
						wait();
					} catch (InterruptedException ex) {
					}
				}
				waitWriter.remove(current);
				writer = current;
			}
			// Counts nested writer entries, because a thread that already holds the lock skips the
			// wait.
			count++;
		}

		/**
		 * The lock is freed only when the nesting count returns to zero; notifyAll then wakes both
		 * waiting readers and waiting writers.
		 */
		public synchronized void leaveWriter() {
			Thread current = Thread.currentThread();

			if(writer != current) {
				throw new RuntimeException("Panic: tries to unlock when you have not been locked!");
			}

			count--;
			if(count == 0) {
				writer = null;
				notifyAll();
			}
		}

		// True when every remaining reader is itself waiting to become writer
		private boolean isReadersEmpty() {
			// An empty reader map also counts as empty.
			boolean empty = true;

			if(readers.isEmpty() == false) {
				Iterator<Thread> it = readers.keySet().iterator();
				while(empty && it.hasNext()) {
					Thread ct = it.next();
					empty = waitWriter.contains(ct);
				}
			}

			return empty;
		}

		/**
		 * Number of unreleased enterReader calls by one thread.
		 */
		private static class RItem {
			int count = 0;
		}
	}
}

/*
 * Wraps one sort-column index, chosen by scolumn, over the real and uncommitted ArefSIndexAccessor
 * taken from TransactionFSTable. Only the int read paths work: they go through the base-class
 * helpers to whichever accessor is chosen, with no override layer. Direct adds, deletes, updates,
 * searches, size, reset and flush throw UnsupportedOperationException. Changes therefore reach
 * this index through load and copyFrom, which write to the uncommitted side, and the
 * package-private flush methods, which copy the uncommitted index into the real one.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class TransactionArefSIndexAccessor extends AbstractTransactionIndexAccessor<ArefSIndexAccessor> implements ArefSIndexAccessor {
	/**
	 * Selects which sort index of the table is wrapped; it is passed to the table for both
	 * accessors and to the FSBTree built during flushAfterUpdate.
	 */
	private final int scolumn;
	
	public TransactionArefSIndexAccessor(TransactionFSTable table, int scolumn) {
		super(table);
		this.scolumn = scolumn;
	}
	
	@Override
	protected ArefSIndexAccessor getRealAccessor() throws IOException {
		return table.getRealSIndexAccessor(scolumn);
	}
	 
	@Override
	protected ArefSIndexAccessor getUncommittedAccessor() throws IOException {
		return table.getUncommittedSIndexAccessor(scolumn);
	}

	@Override
	protected int size(ArefSIndexAccessor accessor) throws IOException {
		return accessor.size();
	}

	@Override
	protected long get(ArefSIndexAccessor accessor, int row) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Unlike the rows index, no override map exists here, so each read is forwarded unchanged to
	 * the accessor the base class picked.
	 */
	@Override
	protected int getInt(ArefSIndexAccessor accessor, int row) throws IOException {
		return accessor.get(row);
	}

	@Override
	protected int get(ArefSIndexAccessor accessor, int[] rows, int off, int len, long[] ids, int ioff) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int getInt(ArefSIndexAccessor accessor, int[] rows, int off, int len, int[] ids, int ioff) throws IOException {
		return accessor.get(rows, off, len, ids, ioff);
	}

	@Override
	protected int get(ArefSIndexAccessor accessor, int start, long[] ids, int off, int len) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int getInt(ArefSIndexAccessor accessor, int start, int[] ids, int off, int len) throws IOException {
		return accessor.get(start, ids, off, len);
	}

	@Override
	protected int indexOfInt(ArefSIndexAccessor accessor, int rowId) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int add(ArefSIndexAccessor accessor, long id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int addInt(ArefSIndexAccessor accessor, int id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int add(ArefSIndexAccessor accessor, long[] ids) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int addInt(ArefSIndexAccessor accessor, int[] ids) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int addInt(ArefSIndexAccessor accessor, int[] ids, int off, int len) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void update(ArefSIndexAccessor accessor, int row, long id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void updateInt(ArefSIndexAccessor accessor, int row, int id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void reset(ArefSIndexAccessor accessor) throws IOException {
		accessor.reset();
	}

	@Override
	public int get(int srow) throws IOException {
		return getIntImpl(srow);
	}

	@Override
	public int[] get(int[] srows) throws IOException {
		int[] rval = new int[srows.length];
		getIntImpl(srows, 0, srows.length, rval, 0);
		return rval;
	}

	@Override
	public int get(int[] srows, int off, int len, int[] rowIds, int roff) throws IOException {
		return getIntImpl(srows, off, len, rowIds, roff);
	}

	@Override
	public int[] get(int start, int len) throws IOException {
		// Fills the new array through the public range overload, so it takes the same getIntImpl
		// path.
		int[] rval = new int[len];
		get(start, rval, 0, len);
		return rval;
	}

	@Override
	public int get(int start, int[] rowIds, int off, int len) throws IOException {
		return getIntImpl(start, rowIds, off, len);
	}

	@Override
	public int add(Row row, int rowId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int add(TableRow row, int rowId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int add(Object[] values, int rowId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(int rowId) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(int rowId, Object oldValue, Object newValue) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceAll(int[] rowIds) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lower(Object target) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int floor(Object target) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int ceiling(Object target) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int higher(Object target) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int indexOf(Object target) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int firstIndexOf(Object target, int from) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The tree is always loaded into the uncommitted accessor. The real accessor also receives it
	 * only when the tree is empty. A non-empty tree throws after the uncommitted load has already
	 * happened.
	 */
	@Override
	public void load(FSBTree tree) throws IOException {
		ArefSIndexAccessor accessor = getUncommittedAccessor();
		accessor.load(tree);
		accessor = getRealAccessor();
		if (tree.size() == 0) {
			accessor.load(tree);
			return;
		}
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int size() throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void reset() throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isOpen() throws IOException {
		return true;
	}

	@Override
	public void open() throws IOException {

	}

	@Override
	public void close() throws IOException {

	}

	@Override
	public void remove() throws IOException {

	}

	@Override
	public void flush() throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Copies only into the uncommitted accessor; the real index changes only through the flush
	 * methods below.
	 */
	@Override
	public void copyFrom(ArefSIndexAccessor src) throws IOException {
		getUncommittedAccessor().copyFrom(src);
	}

	@Override
	public void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void copyTreeTo(FSBTree tree) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getSortColumn() {
		return scolumn;
	}
	
	/**
	 * Empties the committed sort index.
	 */
	void flushEmpty() throws IOException {
		ArefSIndexAccessor real = getRealAccessor();
		real.reset();
	}
	
	/**
	 * Resets the real index, copies from the uncommitted one with frid and len passed through,
	 * then flushes the real index.
	 */
	void flushAfterReset(int frid, int len) throws IOException {
		ArefSIndexAccessor real = getRealAccessor();
		real.reset();
		ArefSIndexAccessor uncommitted = getUncommittedAccessor();
		real.copyFrom(uncommitted, frid, len);
		real.flush();
	}
	
	/**
	 * Copies the whole uncommitted index into the real one and flushes it.
	 */
	void flushOnlyAdded() throws IOException {
		ArefSIndexAccessor uncommitted = getUncommittedAccessor();
		ArefSIndexAccessor real = getRealAccessor();
		real.copyFrom(uncommitted);
		real.flush();
	}
	
	/**
	 * subs is passed to every copyFrom call. With reset, the real index is copied into an FSBTree
	 * built over the table's rows data and id accessors, the real index is reset, and it then
	 * copies from itself through subs. In both cases the uncommitted entries are copied in through
	 * subs last. This method makes no flush call, unlike the other flush methods.
	 */
	void flushAfterUpdate(Map<Integer, Integer> subs, boolean reset) throws IOException {
		ArefSIndexAccessor uncommitted = getUncommittedAccessor();
		ArefSIndexAccessor real = getRealAccessor();
		// 重置时先在内存中构建索引树
		if (reset) {
			FSBTree tree = new FSBTree(scolumn, table.getRowsDataAccessor(false), table.getRowsIdAccessor(false));
			new BTreeArefSIndexAccessor(scolumn, tree);
			real.copyTreeTo(tree);
			real.reset();
			real.copyFrom(real, subs);
		}
		real.copyFrom(uncommitted, subs);
	}
}

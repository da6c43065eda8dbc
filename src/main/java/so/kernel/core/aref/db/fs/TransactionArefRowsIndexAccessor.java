/*
 * Presents a transactional view of a table's rows index, combining the committed ("real") accessor
 * and the uncommitted accessor that the TransactionFSTable hands out. Row updates aimed at the
 * real accessor are not written to it. They are kept in memory as a map plus a BitSet of
 * overridden rows, and the int read paths check these before reading the real accessor. The public
 * ArefRowsIndexAccessor methods go through the base class's *Impl helpers, which call back into
 * the protected per-accessor hooks here. The package-private flush methods write the transaction's
 * final state into the real accessor. Long-valued variants throw UnsupportedOperationException.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;

public class TransactionArefRowsIndexAccessor extends AbstractTransactionIndexAccessor<ArefRowsIndexAccessor> implements ArefRowsIndexAccessor {
	/**
	 * Marks which rows of the real accessor have an override in updated, so lookups can test a bit
	 * before touching the map; both fields stay null until the first update aimed at the real
	 * accessor, and reset() sets both back to null.
	 */
	private BitSet updatedBS;
	/**
	 * Row-to-value overrides for the real accessor; its keys are exactly the set bits of
	 * updatedBS, and a second update of the same row replaces the earlier value.
	 */
	private Map<Integer, Integer> updated;

	public TransactionArefRowsIndexAccessor(TransactionFSTable table) {
		super(table);
	}

	@Override
	protected ArefRowsIndexAccessor getRealAccessor() throws IOException {
		return table.getRealRowsIndexAccessor();
	}

	@Override
	protected ArefRowsIndexAccessor getUncommittedAccessor() throws IOException {
		return table.getUncommittedRowsIndexAccessor();
	}

	@Override
	protected int size(ArefRowsIndexAccessor accessor) throws IOException {
		return accessor.size();
	}

	@Override
	protected long get(ArefRowsIndexAccessor accessor, int row) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int getInt(ArefRowsIndexAccessor accessor, int row) throws IOException {
		// Overrides apply only when reading the real accessor, matched by identity; the
		// uncommitted accessor already holds its own updates.
		if (updated != null && accessor == getRealAccessor()
				&& updatedBS.get(row))
			return updated.get(row);
		return accessor.get(row);
	}

	@Override
	protected int get(ArefRowsIndexAccessor accessor, int[] rows, int off, int len, long[] ids, int ioff) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int getInt(ArefRowsIndexAccessor accessor, int[] rows, int off, int len, int[] ids, int ioff) throws IOException {
		// Walks the requested rows in runs, copying overridden values one by one and fetching each
		// unmodified run in one batch call, so output positions stay aligned with the input. For
		// example, rows {3,7,9} with only 7 overridden gives a fetch of {3}, then a copy of 7's
		// override, then a fetch of {9}. The method returns len whatever the batch calls return.
		if (updated != null && accessor == getRealAccessor()) {
			int s = off;
			int end = off + len;
			while (s < end) {
				while (s < end && updatedBS.get(rows[s])) {
					ids[ioff + s - off] = updated.get(rows[s]);
					s++;
				}
				int e = s;
				while (e < end && !updatedBS.get(rows[e]))
					e++;
				if (e > s) {
					accessor.get(rows, s, e - s, ids, ioff + s - off);
				}
				s = e;
			}
			return len;
		}
		return accessor.get(rows, off, len, ids, ioff);
	}

	@Override
	protected int get(ArefRowsIndexAccessor accessor, int start, long[] ids, int off, int len) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int getInt(ArefRowsIndexAccessor accessor, int start, int[] ids, int off, int len) throws IOException {
		// Same run splitting for a contiguous range, but nextSetBit finds where the unmodified run
		// ends. For example, with start=10, len=5 and an override at 12, rows 10–11 are fetched,
		// row 12 is copied from the map, and then nextSetBit(13) is -1, so e becomes 15 and rows
		// 13–14 are fetched.
		if (updated != null && accessor == getRealAccessor()) {
			int s = start;
			int end = start + len;
			while (s < end) {
				while (s < end && updatedBS.get(s)) {
					ids[off + s - start] = updated.get(s);
					s++;
				}
				if (s < end) {
					int e = updatedBS.nextSetBit(s);
					if (e == -1 || e > end)
						e = end;
					accessor.get(s, ids, off + s - start, e - s);
					s = e;
				}
			}
			return len;
		}
		return accessor.get(start, ids, off, len);
	}

	@Override
	protected int indexOfInt(ArefRowsIndexAccessor accessor, int rowId) throws IOException {
		return accessor.indexOf(rowId);
	}

	@Override
	protected int add(ArefRowsIndexAccessor accessor, long id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int addInt(ArefRowsIndexAccessor accessor, int id) throws IOException {
		return accessor.add(id);
	}

	@Override
	protected int add(ArefRowsIndexAccessor accessor, long[] ids) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int addInt(ArefRowsIndexAccessor accessor, int[] ids) throws IOException {
		return accessor.add(ids);
	}

	@Override
	protected int addInt(ArefRowsIndexAccessor accessor, int[] ids, int off, int len) throws IOException {
		return accessor.add(ids, off, len);
	}

	@Override
	protected void update(ArefRowsIndexAccessor accessor, int row, long id) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void updateInt(ArefRowsIndexAccessor accessor, int row, int id) throws IOException {
		// An update to the real accessor is only recorded; the maps are created on first use, and
		// the real data changes only in a later flush. Updates to any other accessor are written
		// straight through.
		if (accessor == getRealAccessor()) {
			if (updated == null) {
				updated = new HashMap<Integer, Integer>();
				updatedBS = new BitSet();
			}
			updatedBS.set(row);
			updated.put(row, id);
		} else {
			accessor.update(row, id);
		}
	}

	@Override
	protected void reset(ArefRowsIndexAccessor accessor) throws IOException {
		accessor.reset();
	}

	@Override
	public int get(int id) throws IOException {
		return getIntImpl(id);
	}

	@Override
	public int[] get(int[] ids) throws IOException {
		int[] rval = new int[ids.length];
		getIntImpl(ids, 0, ids.length, rval, 0);
		return rval;
	}

	@Override
	public int[] get(int start, int len) throws IOException {
		int[] rval = new int[len];
		getIntImpl(start, rval, 0, len);
		return rval;
	}

	@Override
	public int get(int[] ids, int[] rowIds) throws IOException {
		return getIntImpl(ids, 0, ids.length, rowIds, 0);
	}

	@Override
	public int get(int[] ids, int off, int len, int[] rowIds, int poff) throws IOException {
		return getIntImpl(ids, off, len, rowIds, poff);
	}

	@Override
	public int get(int start, int[] rowIds) throws IOException {
		return getIntImpl(start, rowIds);
	}

	@Override
	public int get(int start, int[] rowIds, int off, int len) throws IOException {
		return getIntImpl(start, rowIds, off, len);
	}
	
	@Override
	public int indexOf(int rowId) throws IOException {
		return indexOfIntImpl(rowId);
	}

	@Override
	public int add(int rowId) throws IOException {
		return addIntImpl(rowId);
	}

	@Override
	public int add(int[] rowIds) throws IOException {
		return addIntImpl(rowIds);
	}

	@Override
	public int add(int[] rowIds, int off, int len) throws IOException {
		return addIntImpl(rowIds, off, len);
	}

	@Override
	public void addSeq(int frid, int len) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int delete(int id) throws IOException {
		return deleteIntImpl(id);
	}

	@Override
	public int[] delete(int[] ids) throws IOException {
		int[] rval = new int[ids.length];
		deleteIntImpl(ids, 0, ids.length, rval, 0);
		return rval;
	}

	@Override
	public int[] delete(int start, int len) throws IOException {
		int[] rval = new int[len];
		deleteIntImpl(start, rval, 0, len);
		return rval;
	}

	@Override
	public int delete(int[] ids, int[] rowIds) throws IOException {
		return deleteIntImpl(ids, 0, ids.length, rowIds, 0);
	}

	@Override
	public int delete(int[] ids, int off, int len, int[] rowIds, int poff) throws IOException {
		return deleteIntImpl(ids, off, len, rowIds, poff);
	}

	@Override
	public int delete(int start, int[] rowIds, int off, int len) throws IOException {
		return deleteIntImpl(start, rowIds, off, len);
	}

	@Override
	public void update(int id, int rowId) throws IOException {
		updateIntImpl(id, rowId);
	}

	@Override
	public void update(int[] id, int[] rowIds) throws IOException {
		updateIntImpl(id, 0, id.length, rowIds, 0);
	}

	@Override
	public void update(int[] id, int off, int len, int[] rowIds, int poff) throws IOException {
		updateIntImpl(id, off, len, rowIds, poff);
	}

	/**
	 * Clears all transactional state, including overrides, before writing the new contents to the
	 * uncommitted accessor only; the real accessor is untouched until a flush.
	 */
	@Override
	public void replaceAll(int[] rowIds) throws IOException {
		reset();
		getUncommittedAccessor().replaceAll(rowIds);
	}

	@Override
	public void replaceAllSeq(int len) throws IOException {
		reset();
		getUncommittedAccessor().replaceAllSeq(len);
	}

	@Override
	public int size() throws IOException {
		return sizeImpl();
	}

	/**
	 * Besides the base-class reset, drops the in-memory overrides so later reads of the real
	 * accessor see its stored values again.
	 */
	@Override
	public void reset() throws IOException {
		resetImpl();
		updated = null;
		updatedBS = null;
	}

	/**
	 * Lifecycle calls do nothing here and the accessor always reports itself as open.
	 */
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
	
	/**
	 * True when the base class reports neither a reset nor a removal from the real data, which
	 * lets a flush append instead of rewriting.
	 */
	boolean isOnlyAdd() {
		return !isReseted() && !hasRemovedReal(); 
	}
	
	/**
	 * Empties the committed rows index.
	 */
	void flushEmpty() throws IOException {
		ArefRowsIndexAccessor real = getRealAccessor();
		real.reset();
	}
	
	/**
	 * Reads the merged size and the first entry before the real contents are replaced by a
	 * sequence of that length, and returns that first entry to the caller.
	 */
	int flushAfterReset() throws IOException {
		int len = size();
		int rval = get(0);
		ArefRowsIndexAccessor realAccessor = getRealAccessor();
		realAccessor.replaceAllSeq(len);
		return rval;
	}
	
	/**
	 * Appends only the entries beyond the committed size as a sequence starting at frid; for
	 * example, real size 100 and merged size 120 give addSeq(frid, 20).
	 */
	void flushOnlyAdded(int frid) throws IOException {
		int start = getRealSize();
		int len = size() - start;
		ArefRowsIndexAccessor realAccessor = getRealAccessor();
		realAccessor.addSeq(frid, len);
	}
	
	/**
	 * If the base-class count rcountReal is zero, the tail is appended as in flushOnlyAdded.
	 * Otherwise every merged entry is read with get(0, len), which applies the overrides, and the
	 * real contents are replaced with the result.
	 */
	void flushAfterUpdate(int frowid) throws IOException {
		int start = getRealSize();
		int len = size();
		ArefRowsIndexAccessor real = getRealAccessor();
		if (rcountReal == 0) {
			len -= start;
			real.addSeq(frowid, len);
		} else {
			int[] ids = get(0, len);
			real.replaceAll(ids);
		}
	}
	
	/**
	 * Replaces the real contents with the identity sequence 0..len-1 of the merged size; for
	 * example, len 3 gives {0, 1, 2}.
	 */
	void flushAfterUpdate() throws IOException {
		int len = size();
		int[] ids = new int[len];

		for (int i = 0; i < ids.length; i++)
			ids[i] = i;
		
		ArefRowsIndexAccessor real = getRealAccessor();
		real.replaceAll(ids);
	}
}

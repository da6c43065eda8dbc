/*
 * Caches one MemRow per integer position of a table, holding each only through a weak reference so
 * rows nobody else uses can be collected; getRow purges entries whose rows were collected, then
 * returns the cached row or creates one sized to the table's column count.
 */
package so.kernel.core.db.mem;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import so.util.HashMapInt;

public class RowsInTablePool {
	/**
	 * The garbage collector enqueues an Entry here once its row is collected, and expungeStaleRows
	 * drains it.
	 */
	private final ReferenceQueue<Object> rQueue = new ReferenceQueue();
	private final HashMapInt<Entry> rows = new HashMapInt<>();
	private final MemRootTable table;

	RowsInTablePool(MemRootTable table) {
		this.table = table;
	}

	private MemRow createRow() {
		return new MemRow(this.table.getColumnCount());
	}

	private void expungeStaleRows() {
		for (Object r = rQueue.poll(); r != null; r = rQueue.poll()) {
			Entry e = (Entry) r;
			// Removes only if this exact entry is still mapped, so a newer entry for the same
			// position is kept.
			if (rows.get(e.pos) == e) {
				rows.remove(e.pos);
			}
		}
	}

	private MemRow get(int pos) {
		Entry e = rows.get(pos);
		if (e != null) {
			return e.getRow();
		}
		return null;
	}

	private void put(int pos, MemRow row) {
		Entry e = new Entry(pos, row, rQueue);
		rows.put(pos, e);
	}

	/**
	 * Synchronized so the purge, lookup and insert run as one step and two callers cannot create
	 * separate rows for one position.
	 */
	synchronized MemRow getRow(int pos) {
		expungeStaleRows();
		MemRow row = get(pos);
		if (row == null) {
			row = createRow();
			put(pos, row);
		}
		return row;
	}

	void reset() {
		synchronized (this) {
			rows.clear();
		}
	}

	private static class Entry extends WeakReference<MemRow> {
		private final int pos;

		Entry(int pos, MemRow row, ReferenceQueue<Object> q) {
			super(row, q);
			this.pos = pos;
		}

		int getPos() {
			return pos;
		}

		MemRow getRow() {
			return this.get();
		}

		@Override
		public int hashCode() {
			return pos;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Entry) {
				Entry other = (Entry) o;
				return pos == other.pos;
			}
			return false;
		}
	}
}

/*
 * Builds HTVerifier instances that answer historized-table queries from a Document's snapshot
 * model. Each find sets the snapshot's time if none is set yet, fetches the snapshot model, and
 * returns a lazy iterator. The iterator scans rows in order and, for each row whose criteria
 * columns all equal the given values, yields either one column's value or a copied row. contains
 * reuses find and only asks whether a first match exists; closeIterator has nothing to release.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.ht.SnapshotObject;

/**
 * Der HTVerifierFactory erzeugt eine fertig konfigurierten Instanzen des HTVerifiers. Diese
 * Klasse dient als Factory für Beans, welche den HT-Service verwenden wollen.
 * 
 * 
 */
public abstract class AbstractHTVerifierFactory extends
		HTVerifier.HTVerifierFactory {

	protected AbstractHTVerifierFactory() {
		super();
	}

	public HTVerifier getVerifier(final Document obj) {
		return getHTVerifier(obj);
	}

	public static HTVerifier getHTVerifier(final Document doc) {
		ClientHTVerifierVar htVar = new ClientHTVerifierVar(doc);
		HTVerifier verifier = new HTVerifier(htVar);

		return verifier;
	}

	// ~ Inner Classes ----------------------------------------------------------------------------

	private static class ClientHTVerifierVar implements HTVerifier.HTVerifierVar {

		private final Document dom;

		ClientHTVerifierVar(final Document dom) {
			this.dom = dom;
		}

		/**
		 * Returns null when the verifier was built without a document. A time already set on the
		 * snapshot is kept, so the time passed here only takes effect while the snapshot has none.
		 */
		public Iterator<?> find(final String refId, final Date time, final String searchColumnName, final String[] columnNames, final Object[] values) {
			Iterator<?> rval = null;
			if (dom != null) {
				final SnapshotObject obj = dom.getHistorizeSnapshot(refId);
				if (obj.getTime() == null) {
					obj.setTime(time);
				}
				final DefaultHistorizeModel model = dom.getHistorizeSnapshotModel(refId, -1);
				rval = new FindIterator1(model, searchColumnName, columnNames, values);
			}
			return rval;
		}

		public Iterator<?> find(final String refId, final Date time, final String searchColumnName) {
			return find(refId, time, searchColumnName, null, null);
		}

		public Iterator<HTVerifier.Row> find(final String refId, final Date time, final String[] columnNames, final Object[] values) {
			Iterator<HTVerifier.Row> rval = null;
			if (dom != null) {
				final SnapshotObject obj = dom.getHistorizeSnapshot(refId);
				if (obj.getTime() == null) {
					obj.setTime(time);
				}
				final DefaultHistorizeModel model = dom.getHistorizeSnapshotModel(refId, -1);
				rval = new FindIteratorN(model, columnNames, values);
			}
			return rval;
		}

		public boolean contains(final String refId, final Date time, final String[] columnNames, final Object[] values) {
			// The first criteria column doubles as the value column because only existence
			// matters; columnNames must therefore hold at least one name, and the result is true
			// as soon as one row matches all criteria.
			final Iterator<?> it = find(refId, time, columnNames[0], columnNames, values);
			return it != null && it.hasNext();
		}

		public void closeIterator(final Iterator<?> iterator) {
			// do nothing
		}

	}

	/**
	 * Yields the value of searchColumnName from each matching row, loaded while the row is found.
	 */
	private static class FindIterator1 extends FindIterator<Object> {

		private final String searchColumnName;
		private Object rvalue;

		private FindIterator1(final DefaultHistorizeModel model, final String searchColumnName,
				final String[] columnNames, final Object[] values) {
			super(model, columnNames, values);
			this.searchColumnName = searchColumnName;
		}

		protected void loadValue(final DefaultHistorizeModel model, final int index) {
			rvalue = model.getValueAt(index, searchColumnName);
		}

		protected Object getValue() {
			return rvalue;
		}

	}

	/**
	 * Yields a RowImpl copy of each matching row.
	 */
	private static class FindIteratorN extends FindIterator<HTVerifier.Row> {

		private HTVerifier.Row row;

		private FindIteratorN(final DefaultHistorizeModel model, final String[] columnNames, final Object[] values) {
			super(model, columnNames, values);
		}

		protected void loadValue(final DefaultHistorizeModel model, final int index) {
			row = new RowImpl(model, index);
		}

		protected HTVerifier.Row getValue() {
			return row;
		}

	}

	/**
	 * Lazy scan state: index is the next row to test, hasNextCalled means a found match or the end
	 * has not yet been consumed, and finished means no rows remain. Both the scan and the loading
	 * of the matched row's value run inside the model's runReaderTask.
	 */
	private static abstract class FindIterator<T> implements Iterator<T> {

		private final DefaultHistorizeModel model;
		private final String[] columnNames;
		private final Object[] values;
		private int index = 0;
		private boolean hasNextCalled = false;
		private boolean finished = false;
		private Runnable readerTask = new ReaderTask();

		private FindIterator(final DefaultHistorizeModel model, final String[] columnNames, final Object[] values) {
			this.model = model;
			this.columnNames = columnNames;
			this.values = values;
		}

		protected abstract void loadValue(DefaultHistorizeModel model, int index);

		protected abstract T getValue();

		private boolean eq(final Object obj1, final Object obj2) {
			return obj1 == null ? obj2 == null : obj1.equals(obj2);
		}

		/**
		 * Null columnNames matches every row; otherwise values[j] is compared with column j, a
		 * null only equals a null, and values must be at least as long as columnNames.
		 */
		private boolean equalsRow(final int index) {
			if (columnNames != null) {
				for (int j = 0; j < columnNames.length; j++) {
					final Object value = model.getValueAt(index, columnNames[j]);
					if (!eq(value, values[j])) {
						return false;
					}
				}
			}
			return true;
		}

		public boolean hasNext() {
			// Repeated hasNext calls do not advance the scan until next consumes the pending
			// match.
			if (!finished && !hasNextCalled) {
				model.runReaderTask(readerTask);
			}
			return !finished;
		}

		public T next() {
			if (!hasNextCalled) {
				hasNext();
			}
			if (finished) {
				throw new IllegalStateException("The iterator has no more elements");
			}
			// Clearing the flag makes the next hasNext call resume scanning from index.
			hasNextCalled = false;
			return getValue();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		private class ReaderTask implements Runnable {
			public void run() {
				// Example with 4 rows where rows 1 and 3 match: the first scan tests rows 0 and 1,
				// loads row 1 and leaves index at 2; the second scan loads row 3 and leaves index
				// at 4; the third scan finds index equal to the row count and sets finished.
				while (index < model.getRowCount()) {
					if (equalsRow(index)) {
						hasNextCalled = true;
						loadValue(model, index++);
						return;
					}
					index++;
				}
				hasNextCalled = true;
				finished = true;
			}
		}

	}

	private static class RowImpl implements HTVerifier.Row {

		private final DefaultHistorizeModel model;
		private final List<Object> values = new ArrayList<Object>();

		RowImpl(final DefaultHistorizeModel model, final int row) {
			this.model = model;
			// Values are copied when the row is built, so get returns the row as matched, while
			// column names and count are read from the model at call time.
			for (int i = 0, n = model.getColumnCount(); i < n; i++) {
				values.add(model.getValueAt(row, i));
			}
		}

		public int getColumnCount() {
			return model.getColumnCount();
		}

		public String getColumnName(final int index) {
			return model.getColumnName(index);
		}

		public int getColumnIndex(final String columnName) {
			return model.findColumnName(columnName);
		}

		public Object get(final int index) {
			return values.get(index);
		}

		public Object get(final String columnName) {
			return get(getColumnIndex(columnName));
		}

	}

}

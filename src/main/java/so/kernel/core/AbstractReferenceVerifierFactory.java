/*
 * Builds ReferenceVerifier instances that answer reference-table lookups from a Document's
 * reference table model. Each find fetches the model for refId and returns a lazy iterator. The
 * iterator walks rows in order and stops at each row whose criteria columns all equal the given
 * values. next then turns that row into either one column's value or a Row view over its DataSet.
 * contains asks only whether a first match exists, and closeIterator has nothing to release.
 */
package so.kernel.core;

import java.util.Iterator;

/**
 * Der ReferenceVerifierFactory erzeugt eine fertig konfigurierte Instanzen des ReferenceVerifiers.
 * Diese Klasse dient als Factory für Beans, welche den ReferenceProcessor verwenden wollen.
 * 
 * 
 */

public abstract class AbstractReferenceVerifierFactory extends ReferenceVerifier.ReferenceVerifierFactory {

	protected AbstractReferenceVerifierFactory() {
		super();
	}

	public ReferenceVerifier getVerifier(final Document obj) {
		return getReferenceVerifier(obj);
	}

	public static ReferenceVerifier getReferenceVerifier(final Document doc) {
		ClientReferneceVerifierVar refVar = new ClientReferneceVerifierVar(doc);
		return new ReferenceVerifier(refVar);
	}

	// ~ Inner Classes ----------------------------------------------------------------------------

	private static class ClientReferneceVerifierVar implements ReferenceVerifier.ReferenceVerifierVar {

		private final Document dom;

		ClientReferneceVerifierVar(final Document dom) {
			this.dom = dom;
		}

		/**
		 * Returns null when the verifier was built without a document.
		 */
		public Iterator<?> find(final String refId, final String searchColumnName, final String[] columnNames, final Object[] values) {
			Iterator<?> rval = null;
			if (dom != null) {
				final DefaultReferenceModel model = dom.getReferenceTableObject(refId);
				rval = new FindIterator1(model, searchColumnName, columnNames, values);
			}
			return rval;
		}

		public Iterator<ReferenceVerifier.Row> find(final String refId, final String[] columnNames, final Object[] values) {
			Iterator<ReferenceVerifier.Row> rval = null;
			if (dom != null) {
				final DefaultReferenceModel model = dom.getReferenceTableObject(refId);
				rval = new FindIteratorN(model, columnNames, values);
			}
			return rval;
		}

		public Iterator<?> find(final String refId, final String searchColumnName) {
			Iterator<?> rval = null;
			if (dom != null) {
				final DefaultReferenceModel model = dom.getReferenceTableObject(refId);
				rval = new FindIterator1(model, searchColumnName, null, null);
			}
			return rval;
		}

		public boolean contains(final String refId, final String[] columnNames, final Object[] values) {
			// The first criteria column doubles as the value column because only existence
			// matters; columnNames must hold at least one name.
			final Iterator<?> it = find(refId, columnNames[0], columnNames, values);
			return it != null && it.hasNext();
		}

		public void closeIterator(final Iterator<?> iterator) {
			// empty
		}
	}

	/**
	 * pos rests on the matched row between hasNext and next; next builds the result from that row
	 * and then moves past it.
	 */
	private static abstract class FindIterator<T> implements Iterator<T> {

		protected final DefaultReferenceModel model;
		protected final String searchColumnName;
		private final String[] columnNames;
		private final Object[] values;
		private int pos = 0;
		private boolean hasNextCalled = false;
		private boolean finished = false;

		FindIterator(final DefaultReferenceModel model, final String searchColumnName, final String[] columnNames, final Object[] values) {
			this.model = model;
			this.searchColumnName = searchColumnName;
			this.columnNames = columnNames;
			this.values = values;
		}

		protected abstract T create(int row);

		private boolean eq(final Object obj1, final Object obj2) {
			return obj1 == null ? obj2 == null : obj1.equals(obj2);
		}

		public boolean eq(final int index) {
			// Null columnNames matches every row; a null value only equals a null, and values must
			// cover every criteria index.
			for (int j = 0; columnNames != null && j < columnNames.length; j++) {
				final Object value = model.getValueAt(index, columnNames[j]);
				if (!eq(value, values[j])) {
					return false;
				}
			}
			return true;
		}

		public boolean hasNext() {
			if (!finished && !hasNextCalled) {
				// The scan stops with pos on the match, so the row is not built until next asks
				// for it.
				while (pos < model.getRowCount()) {
					if (eq(pos)) {
						hasNextCalled = true;
						return true;
					}
					pos++;
				}
				hasNextCalled = true;
				finished = true;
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
			hasNextCalled = false;
			// Example with 3 rows where rows 0 and 2 match: the first hasNext stops at 0 and next
			// returns row 0 with pos at 1; the second hasNext skips 1 and stops at 2; after that
			// the scan reaches 3 and finishes.
			return create(pos++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private static class FindIterator1 extends FindIterator<Object> {

		FindIterator1(final DefaultReferenceModel model, final String searchColumnName, final String[] columnNames, final Object[] values) {
			super(model, searchColumnName, columnNames, values);
		}

		protected Object create(final int row) {
			return model.getValueAt(row, searchColumnName);
		}
	}

	private static class FindIteratorN extends FindIterator<ReferenceVerifier.Row> {

		FindIteratorN(final DefaultReferenceModel model, final String[] columnNames, final Object[] values) {
			super(model, null, columnNames, values);
		}

		protected ReferenceVerifier.Row create(final int row) {
			return new RowImpl(model, row);
		}
	}

	private static class RowImpl implements ReferenceVerifier.Row {

		private final DefaultReferenceModel model;
		/**
		 * Values are read through the row's DataSet whenever get is called.
		 */
		private final DataSet row;

		RowImpl(final DefaultReferenceModel model, final int row) {
			this.model = model;
			this.row = model.get(row);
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
			// The index is mapped to a column name first; a column without Data in this row is
			// reported as ArrayIndexOutOfBoundsException.
			final Data d = row.getData(model.getColumnName(index));
			if (d == null) {
				throw new ArrayIndexOutOfBoundsException(index);
			}
			return d.getContent();
		}

		public Object get(final String columnName) {
			final Data d = row.getData(columnName);
			if (d == null) {
				throw new ArrayIndexOutOfBoundsException(columnName);
			}
			return d.getContent();
		}
	}

}

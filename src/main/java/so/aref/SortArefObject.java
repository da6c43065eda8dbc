package so.aref;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Objects;

/**
 * View of another aref object with its rows ordered by one column; null values go first or last
 * (nilAtBeginning), equal values keep the delegate's order. The order is rebuilt on every "data" or
 * "refresh" event of the delegate, before the event is passed on.
 */
public class SortArefObject extends AbstractArefObject {
	private final ArefObject delegate;
	private final int scolumn;
	private final boolean nilAtBeginning;
	/** order[row] is the delegate's row shown at row. */
	private volatile int[] order;

	public SortArefObject(ArefObject delegate, int scolumn, boolean nilAtBeginning) {
		this.delegate = delegate;
		this.scolumn = scolumn;
		this.nilAtBeginning = nilAtBeginning;
		// Sorted before the listener is added, so rows are available as soon as the constructor
		// returns.
		sort();
		delegate.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("data".equals(evt.getPropertyName())) {
					// Sorted before firing, so this view's listeners already see the new order.
					sort();
					fireDataChanged(((Number) evt.getOldValue()).intValue(), ((Number) evt.getNewValue()).intValue());
				} else if ("refresh".equals(evt.getPropertyName())) {
					sort();
					refresh();
				}
			}
		});
	}

	private int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			// Example: with nilAtBeginning true, null against "a" gives -1, so null comes first.
			return o1 == o2 ? 0 : (o1 == null) == nilAtBeginning ? -1 : 1;
		}
		// Values in the column must be mutually Comparable; otherwise a ClassCastException is
		// thrown.
		return ((Comparable) o1).compareTo(o2);
	}

	private void sort() {
		int n = delegate.getRowCount();
		final Object[] values = new Object[n];
		Integer[] rows = new Integer[n];
		for (int i = 0; i < n; i++) {
			values[i] = delegate.getValueAt(i, scolumn);
			rows[i] = i;
		}
		// Arrays.sort on objects is stable, so equal values keep the delegate's order.
		Arrays.sort(rows, (r1, r2) -> compare(values[r1], values[r2]));
		int[] o = new int[n];
		for (int i = 0; i < n; i++) {
			o[i] = rows[i];
		}
		order = o;
	}

	/**
	 * First row whose value in the sorted column is not below the value.
	 */
	private int lowerBound(int[] o, Object value) {
		int lo = 0, hi = o.length;
		while (lo < hi) {
			// The unsigned shift keeps a large lo + hi from turning negative.
			int mid = (lo + hi) >>> 1;
			if (compare(delegate.getValueAt(o[mid], scolumn), value) < 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	public int getSortedColumn() {
		return scolumn;
	}

	public boolean supportSort(int column) {
		return delegate.supportSort(column);
	}

	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	public String getColumnName(int column) {
		return delegate.getColumnName(column);
	}

	public int getRowCount() {
		return order.length;
	}

	public Object getValueAt(int row, int column) {
		return delegate.getValueAt(order[row], column);
	}

	protected int indexOfImpl(Object value, int column) {
		return firstIndexOfImpl(value, column, 0);
	}

	protected int firstIndexOfImpl(Object value, int column, int from) {
		int[] o = order;
		if (column == scolumn) {
			// Binary search, with from raising the start. Example: for values [1,2,2,3], value 2
			// and from 2, lowerBound is 1, row 2 is checked and it matches.
			int row = Math.max(lowerBound(o, value), from);
			return row < o.length && compare(delegate.getValueAt(o[row], column), value) == 0 ? row : -1;
		}
		// Other columns are scanned linearly with Objects.equals, so null finds null.
		for (int row = from; row < o.length; row++) {
			if (Objects.equals(delegate.getValueAt(o[row], column), value)) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * Before the rows equal to the value; -1 for a column this object is not sorted by.
	 */
	protected int whereInsertImpl(Object value, int column) {
		return column == scolumn ? lowerBound(order, value) : -1;
	}

	protected boolean isReady() {
		return true;
	}

	protected void addTask(Runnable task) {
		// Runs the task at once on the calling thread; isReady is always true here.
		task.run();
	}
}

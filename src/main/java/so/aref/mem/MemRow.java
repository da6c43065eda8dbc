/*
 * Keeps a row's values in a fixed array sized by the column count; it always reports itself
 * loaded, and out-of-range columns throw.
 */
package so.aref.mem;

import so.aref.Row;

/**
 * Row held in memory.
 */
public class MemRow implements Row {
	private final Object[] values;

	public MemRow(int columnCount) {
		values = new Object[columnCount];
	}

	public boolean isLoaded() {
		return true;
	}

	public Object get(int column) {
		return values[column];
	}

	public void set(int column, Object value) {
		values[column] = value;
	}
}

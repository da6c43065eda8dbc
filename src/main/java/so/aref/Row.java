package so.aref;

/**
 * Mutable row of column values that the table store fills when it reads.
 */
public interface Row {
	/**
	 * MemRow always answers true.
	 */
	boolean isLoaded();
	Object get(int column);
	void set(int column, Object value);
}

package so.aref.db;

/**
 * Order of a stored table: by a sorted column, or by insertion order when the column is -1 (then
 * the value lookups are not supported). Lookups return positions in this order.
 */
public interface FSIndex {
	int getSortedColumn();
	String getSortedColumnName();
	int getRowCount();
	/**
	 * Maps a position in this order to the row id that FSLoader.loadRow takes.
	 */
	int getRowId(int pos);
	int indexOf(Object value);
	int firstIndexOf(Object value, int from);
	int findGE(Object value);
	int findLE(Object value);
}

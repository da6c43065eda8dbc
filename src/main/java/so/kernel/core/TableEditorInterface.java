/*
 * Contract for reading a table's dimensions, cells and column names and appending rows.
 */
package so.kernel.core;

public interface TableEditorInterface{
	public final static String TABLE_EDITOR_SET = "TableEditorSet";
	int getColumnCount();
	int getRowCount();
	Object getCellAt(int rowIndex, int columnIndex);
	String getColumnNameAt(int columnIndex);
	boolean addRow(Object[] row);
}

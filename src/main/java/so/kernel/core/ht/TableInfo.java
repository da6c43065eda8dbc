/*
 * Keeps a private copy of column names, so later changes to the caller's array don't show.
 */
package so.kernel.core.ht;

public class TableInfo {
    private final String[] columns;

    public TableInfo(String[] columns) {
	this.columns = columns.clone();
    }

    public int getColumnCount() {
	return columns.length;
    }

    public String getColumn(int index) {
	return columns[index];
    }
}

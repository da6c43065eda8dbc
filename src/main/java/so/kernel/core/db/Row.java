/*
 * Fixed-width holder of column values, indexed from 0 to columnCount - 1; subclasses decide when a
 * row counts as loaded.
 */
package so.kernel.core.db;

public abstract class Row {

    private final Object[] columns;

    protected Row(int columnCount) {
        columns = new Object[columnCount];
    }

    public abstract boolean isLoaded();

    public Object get(int columnIndex) {
        return columns[columnIndex];
    }

    public void set(int columnIndex, Object val) {
        columns[columnIndex] = val;
    }
}

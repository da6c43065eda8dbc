package so.util.lookup;

/** Rows of values read by row and column, with value look-ups in the object's own row order. */
public interface LookupObject {

    int getRowCount();

    /**
     * LookupSorter reads rows 0 to getRowCount() - 1.
     */
    Object getValueAt(int row, int column);

    /** A row holding value in column, or -1. */
    int indexOf(Object value, int column);

    /** The first row holding value in column, or -1. */
    int firstIndexOf(Object value, int column);

    /** The first row from 'from' on holding value in column, or -1. */
    int firstIndexOf(Object value, int column, int from);

    /** The row at which a row holding value in column would be inserted. */
    int whereInsert(Object value, int column);
}

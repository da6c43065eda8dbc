/*
 * Immutable description of a table's columns: names, integer type codes and a per-column sortable
 * flag. The constructor rejects null, unequal-length or empty arrays, copies both arrays, and
 * derives the sortable flags from SUPPORT_SORTABLE.
 */
package so.kernel.core.db;

import so.util.DebugOutput;

public final class TableDef {

    private static final int[] SUPPORT_SORTABLE = new int[]{Types.BYTE, Types.SHORT, Types.INT, Types.FLOAT, Types.TIME, Types.DATE, Types.LONG, Types.DOUBLE, Types.TIMESTAMP, Types.STRING};
    private final String[] columnNames;
    private final int[] types;
    private final boolean[] sortable;

    public TableDef(String[] columns, int[] types) {
        this(columns, types, null);
    }

    public TableDef(String[] columns, int[] types, boolean[] optionalSortable) {
        if (columns == null || types == null) {
            throw new IllegalArgumentException("The columnNames and types can not be null");
        }

        if (columns.length != types.length) {
            throw new IllegalArgumentException("Different dimension! ColumnNames.length=" + columns.length + "  types.length=" + types.length);
        }

        if (columns.length == 0) {
            throw new IllegalArgumentException("The Table can not be empty!");
        }

        this.columnNames = columns.clone();
        this.types = types.clone();
        this.sortable = createSortable(optionalSortable);
    }

    private boolean isSortSupport(int type, boolean automatic) {
        for (int i = 0; i < SUPPORT_SORTABLE.length; i++) {
            if (SUPPORT_SORTABLE[i] == type) {
                return true;
            }
        }
        if (!automatic) {
            DebugOutput.warning("The " + type + " was not support sort");
        }
        return false;
    }

    /**
     * With no optional array, every column whose type is in SUPPORT_SORTABLE is sortable,
     * silently. With one, a column is sortable only when its flag exists, is true and the type is
     * supported, e.g. types {Types.INT, Types.STRING} with {true} give {true, false} because the
     * second flag is missing.
     */
    private boolean[] createSortable(boolean[] optional) {
        boolean[] retval = new boolean[types.length];
        for (int i = 0; i < types.length; i++) {
            if (optional == null) {
                retval[i] = isSortSupport(types[i], true);
            } else {
                // The && chain stops early, so isSortSupport logs its warning only for columns
                // explicitly asked to be sortable whose type is not supported.
                retval[i] = optional.length > i && optional[i] && isSortSupport(types[i], false);
            }
        }
        return retval;
    }

    ///////////////////////////////////////////////////
    // getColumn methods
    ///////////////////////////////////////////////////
    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public int getColumnType(int columnIndex) {
        return types[columnIndex];
    }

    /**
     * Linear search that returns the first column with an equal name, or -1 when none matches.
     */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSortable(int columnIndex) {
        return sortable[columnIndex];
    }
}

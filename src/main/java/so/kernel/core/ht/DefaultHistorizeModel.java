/*
 * Wraps an HTObject as a table model whose column names are shown through a substitution table.
 * Column names are computed once at construction by reverse lookup in substitute. Name-based
 * lookups resolve against that list before delegating row data, searches and tasks to the wrapped
 * object. A listener on the wrapped object re-fires its DATA_CHANGED events from this model's own
 * PropertyChangeSupport, so listeners here see this model as the event source.
 */
package so.kernel.core.ht;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is made to define the default functions of
 * inner table model or historized value.
 * Into this class contained function of substitute of column names
 * and forwarding of the data change event of HTObject
 *
 * @see HTObject
 */
public class DefaultHistorizeModel {
    private final HTObject htObj;
    private final Properties substitute;
    /**
     * Display names in column order, fixed at construction; columns that htObj gains later do not
     * appear here.
     */
    private final List<String> columnName = new ArrayList<String>();
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public DefaultHistorizeModel(HTObject htObj, Properties substitute) {
        this.htObj = htObj;
        if (substitute == null) {
            substitute = new Properties();
        }
        this.substitute = substitute;
        // Only DATA_CHANGED events pass through, and they carry the wrapped object's old and new
        // row counts.
        htObj.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (HTObject.DATA_CHANGED.equals(evt.getPropertyName())) {
                    propertyChangeSupport.firePropertyChange(HTObject.DATA_CHANGED,
                            evt.getOldValue(),
                            evt.getNewValue());
                }
            }
        });

        initModel();
    }

    private void initModel() {
        initColumnNames();
    }

    /**
     * substitute maps a display name to a raw column name, so the display name is the key whose
     * value equals the raw name. Example: an entry Price=col_p turns col_p into Price, and a name
     * with no entry is returned unchanged. If several keys share a value, the set's iteration
     * order decides which one wins. Keys present only in the defaults never match, because get
     * does not consult defaults.
     */
    private String backSubstitute(String name) {
        for (String key : substitute.stringPropertyNames()) {
            if (name.equals(substitute.get(key))) {
                return key;
            }
        }
        return name;
    }

    private void initColumnNames() {
        for (int i = 0; i < htObj.getColumnCount(); i++) {
            String name = htObj.getColumnName(i);
            columnName.add(backSubstitute(name));
        }
    }

    public HTObject getHTObject() {
        return htObj;
    }

    public int getColumnCount() {
        return columnName.size();
    }

    /**
     * An out-of-range column is logged together with the wrapped object and then rethrown.
     */
    public String getColumnName(int column) {
        try {
            return columnName.get(column);
        } catch (IndexOutOfBoundsException e) {
            Logger.getLogger(DefaultHistorizeModel.class.getName()).log(Level.WARNING,
                    "Error in historize: {0}", htObj);
            throw e;
        }
    }

    /**
     * Returns -1 for an unknown name. The name-based indexOf and whereInsert then return -1,
     * because HTObject rejects negative columns.
     */
    public int findColumnName(String columnName) {
        return this.columnName.indexOf(columnName);
    }

    public int getRowCount() {
        return htObj.getRowCount();
    }

    public Object getValueAt(int row, int column) {
        return htObj.getValueAt(row, column);
    }

    public Object getValueAt(int row, String columnName) {
        int column = findColumnName(columnName);
        // An unknown name passes column -1 on to htObj.getValueAt without a check here.
        return htObj.getValueAt(row, column);
    }

    public int indexOf(Object value, String columnName) {
        int column = findColumnName(columnName);
        return indexOf(value, column);
    }

    public int indexOf(Object value, int column) {
        return indexOf(value, column, (Comparator)null);
    }

    public int indexOf(Object value, String columnName, Comparator<?> comp) {
        int column = findColumnName(columnName);
        return indexOf(value, column, comp);
    }

    public int indexOf(Object value, int column, Comparator<?> comp) {
        return htObj.indexOf(value, column, comp);
    }

    public int whereInsert(Object value, int column) {
        return whereInsert(value, column, (Comparator)null);
    }

    public int whereInsert(Object value, String columnName, Comparator<?> comp) {
        int column = findColumnName(columnName);
        return whereInsert(value, column, comp);
    }

    public int whereInsert(Object value, int column, Comparator<?> comp) {
        return htObj.whereInsert(value, column, comp);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * True only when the named column is the one htObj reports as sorted.
     */
    public boolean isSortableColumn(String columnName) {
        int column = findColumnName(columnName);
        if (column != -1) {
            return column == htObj.getSortedColumn();
        } else {
            return false;
        }
    }

    public boolean isReady() {
        return htObj.isReady();
    }

    public void addTask(Runnable task) {
        htObj.addTask(task);
    }

    public void runReaderTask(Runnable task) {
        htObj.runReaderTask(task);
    }

    public boolean addReaderTask(Runnable task) {
        return htObj.addReaderTask(task);
    }
}

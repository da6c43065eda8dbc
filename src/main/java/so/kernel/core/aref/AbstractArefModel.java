/*
 * Base model over an ArefObject. It reads the object's column names once, at construction, maps
 * each back through the substitute properties, and forwards row, value, search and sort queries to
 * the object. It re-fires the object's "data" changes to its own listeners, so listeners on the
 * model see data changes of the wrapped object. Lookups by name use these back-substituted names,
 * not the object's raw ones.
 */
package so.kernel.core.aref;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.ArefObject;

/**
 * Предок моделей.
 */
public abstract class AbstractArefModel implements ArefModel {
    private final ArefObject arefObj;
    private final Properties substitute;
    private final List<String> columnsNames = new ArrayList<String>();
    
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    protected AbstractArefModel(ArefObject arefObj,Properties substitute) {
        this.arefObj = arefObj;
        // A null substitute becomes an empty Properties, so backSubstitute then returns every name
        // unchanged.
        if (substitute==null)
            substitute = new Properties();
        this.substitute = substitute;
        arefObj.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only "data" events are relayed; other property names from the object are
                // ignored.
                if ("data".equals(evt.getPropertyName()))
                    propertyChangeSupport.firePropertyChange("data",evt.getOldValue(),evt.getNewValue());
            }
        });
        // columnsNames is filled only from here, so columns added to the object later do not
        // appear in the model.
        initModel();
    }
    
    protected void initModel() {
        initColumnNames();
    }
    
    /**
     * Reverse lookup: returns the key whose value equals name. For example, with substitute
     * {id=ID_COL}, "ID_COL" becomes "id". A name that no key maps to is returned as is. If several
     * keys share the value, the first one in stringPropertyNames' iteration order wins.
     */
    private String backSubstitute(String name) {
        for (String key:substitute.stringPropertyNames()) {
            String value = substitute.getProperty(key);
            if (name.equals(value))
                return key;
        }
        return name;
    }

    private void initColumnNames() {
        for (int i=0;i<arefObj.getColumnCount();++i) {
            String name = arefObj.getColumnName(i);
            columnsNames.add(backSubstitute(name));
        }
    }
    
    @Override
    public ArefObject getArefObject() {
        return arefObj;
    }

    @Override
    public int getColumnCount() {
        return columnsNames.size();
    }

    @Override
    public String getColumnName(int column) {
        try {
            return columnsNames.get(column);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.getLogger(AbstractArefModel.class.getName()).log(Level.SEVERE,"Error in historize: {0}",arefObj);
            throw e;
        }
    }
    
    @Override
    public int findColumnName(String columnName) {
        // Compares against the back-substituted names and yields -1 for an unknown name.
        return columnsNames.indexOf(columnName);
    }

    @Override
    public int getRowCount() {
        return arefObj.getRowCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return arefObj.getValueAt(row, column);
    }

    @Override
    public Object getValueAt(int row, String columnName) {
        // An unknown name yields column -1, which is passed on to the object unchanged.
        int column = findColumnName(columnName);
        return arefObj.getValueAt(row,column);
    }

    @Override
    public int indexOf(Object value, String columnName) {
        int column = findColumnName(columnName);
        return indexOf(value,column);
    }
    
    @Override
    public int indexOf(Object value, int column) {
        return arefObj.indexOf(value,column);
    }
    
    /**
     * Name-based variant that ArefModel does not declare; it resolves the name like the other
     * by-name methods.
     */
    public int whereInsert(Object value, String columnName) {
        int column = findColumnName(columnName);
        return whereInsert(value, column);
    }

    @Override
    public int whereInsert(Object value, int column) {
        return arefObj.whereInsert(value, column);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public boolean isSortableColumn(String columnName) {
        int column = findColumnName(columnName);
        // Unknown names give false here instead of comparing -1 with the object's sorted column,
        // which can itself be -1 when the object is unsorted or empty.
        if (column!=-1)
            return column == arefObj.getSortedColumn();
        return false;
    }

    @Override
    public boolean supportSort(int column) {
        return arefObj.supportSort(column);
    }
}

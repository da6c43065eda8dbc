/*
 * Read-only table view over an ArefObject: columns by index or name, cell values, searches, the
 * insert position of a value in a column, sort capability, and property-change listeners for data
 * changes.
 */
package so.kernel.core.aref;

import java.beans.PropertyChangeListener;

import so.aref.ArefObject;

/**
 * Интерфейс моделей.
 */
public interface ArefModel {
    ArefObject getArefObject();
    
    int getColumnCount();
    String getColumnName(int column);
    int findColumnName(String columnName);
    
    int getRowCount();

    Object getValueAt(int row, int column);
    Object getValueAt(int row, String columnName);
    
    int indexOf(Object value,String columnName);
    
    int indexOf(Object value,int column);
    
    int whereInsert(Object value,int column);
    
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
    
    boolean isSortableColumn(String columnName);
    
    boolean supportSort(int column);
}

/*
 * Presents a ReferenceObject as a table whose column names may differ from the field names in its
 * records. The substitute properties map a column name to a source field name, and a name missing
 * from them maps to itself. Column names are computed once, from the first record, the reference's
 * columns or the substitute keys. They are rebuilt when changedReference switches the model to a
 * new reference, after which listeners get a "reference" property change. Every read goes back to
 * the reference's records, translating each column name through substitute, and yields null where
 * a record lacks the field.
 */
package so.kernel.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Класс модели справочной, работающий с заданным справочником и поименной подстановкой полей из реального источника
 */
public class DefaultReferenceModel implements CRTM_Listener{
	/**
	 * Not final because changedReference may replace it; it must be non-null, since the
	 * constructor reads its records at once.
	 */
	private ReferenceObject reference;
    private final Properties substitute;
    private final List<String> columnName = new ArrayList<String>();
    
    /** Вспомогательный объект, осуществляющий уведомления слушателей о совершаемых изменениях в данном объекте    */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    public DefaultReferenceModel(ReferenceObject reference, Properties substitute){
        this.reference = reference;
        // A null map becomes an empty one, so every column name then stands for the source field
        // of the same name.
        if (substitute == null){
            substitute = new Properties();
        }
        this.substitute = substitute;
        initModel();
    }
    
    public ReferenceObject getReferenceObject(){
        return reference;
    }
    
    /**
     * Метод отдельно, чтобы внутри вызывать.
     */
    private void setReference(ReferenceObject aReference){
        final ReferenceObject oldReference = reference;
        reference = aReference;
        // initColumnNames only appends, so the old names are cleared first; without this the new
        // columns would follow the old ones.
        columnName.clear();
        initModel();
        // Fired after the columns are rebuilt, so a listener that reads the model sees the new
        // reference's columns.
        propertyChangeSupport.firePropertyChange("reference", oldReference, reference);
    }
    
    private void initModel(){
        initColumnNames();
    }
    
    /**
     * Reverse lookup: returns the first key whose value equals the source name, or the name
     * itself. With substitute code=KOD, source field KOD becomes column code, while field NAME
     * stays NAME. If two keys share one value, which one wins depends on the unordered key set.
     */
    private String backSubstitute(String name){
        for(String key: substitute.stringPropertyNames()){
            if (name.equals(substitute.get(key))){
                return key;
            }
        }
        return name;
    }
    
    /** Имена колонок берутся из первой записи, иначе из колонок справочника, иначе из ключей substitute;
      имена источника переводятся обратно через substitute.*/
    private void initColumnNames(){
        // The first record's field order fixes the column order; later records are not consulted,
        // so a field present only there gets no column.
        if (reference.getRecordsCount() > 0) {
            DataSet ds = reference.getRecord(0);

            for (Enumeration<Data> elements = ds.elements(); elements.hasMoreElements();) {
                Data d = elements.nextElement();
                String name = (String) d.getName();
                String column = backSubstitute(name);
                columnName.add(column);
            }
        } else {
            Enumeration<String> names = reference.getColumns();
            boolean hasColumns = false;
            while(names.hasMoreElements()) {
                hasColumns = true;
                String name = names.nextElement();
                String column = backSubstitute(name);
                columnName.add(column);
            }
            // Last fallback, with no records and no columns: substitute {code=KOD, name=NAIM}
            // gives the columns code and name, in the key set's order.
            if (!hasColumns){
                for(String column: substitute.stringPropertyNames()){
                    columnName.add(column);
                }
            }
        }
    }
    
    public int getColumnCount(){
        return columnName.size();
    }
    
    public String getColumnName(int column) {
        try{
            return columnName.get(column);
        } catch (IndexOutOfBoundsException e){
            System.err.println("Error in reference: " + reference);
            throw e;
        }
    }
    
    public int findColumnName(String columnName){
        // Matches model column names, not source field names, and returns -1 when the name is
        // absent.
        return this.columnName.indexOf(columnName);
    }
    
    /** Берем из ссылочного объекта vector java.lang.Object тех, чьи имена полей указаны в substitute  */
    public List<Object> getDataColumnVector(int column){
        String lColumnName = getColumnName(column);
        return getDataColumnVector(lColumnName);
    }

    /**
     * Получить колонку записей для указанного имени поля из ссылочной информации
     */
    public List<Object> getDataColumnVector(String columnName){
        // An unmapped name is used directly as the source field name.
        final String name = substitute.getProperty(columnName, columnName);
        final List<Object> v = new ArrayList<Object>(reference.getRecordsCount());
        final Enumeration<DataSet> records = reference.getRecords();
        boolean mistake = false;
        while (records.hasMoreElements()){
            final DataSet ds = records.nextElement();
            Data d = ds.getData(name);
            // One entry per record in enumeration order, with null where the record lacks the
            // field, so the list's size equals the record count.
            v.add(d == null? null: d.getContent());
            if (d == null){
                mistake = true;
            }
        }
        return v;
    }
    
    public <E> List<E> getDataColumnVector(int column, Class<E> type) {
        String lColumnName = getColumnName(column);
        return getDataColumnVector(lColumnName, type);
    }
    
    public <E> List<E> getDataColumnVector(String columnName, Class<E> type) {
        // The checked wrapper validates only later insertions and does not check the contents
        // already in the list, so a wrong-typed value surfaces as ClassCastException when a caller
        // reads it as E.
        return Collections.checkedList((List<E>) (List<?>) getDataColumnVector(columnName), type);
    }
    
    /** Из предыдущего массив */
    public Object[] toDataColumnArray(int column){
        String lColumnName = getColumnName(column);
        return toDataColumnArray(lColumnName);
    }
    
    
    /**
     * Получить массив записей для указанного имени поля из ссылочной информации
     */
    public Object[] toDataColumnArray(String columnName) {
        List<Object> v = getDataColumnVector(columnName);     
        return v.toArray();
    }
    
    public Object[] toDataColumnArray(int column, Object[] a){
        String lColumnName = getColumnName(column);
        return toDataColumnArray(lColumnName, a);
    }
    
    public Object[] toDataColumnArray(String columnName, Object[] a) {
        List<Object> v = getDataColumnVector(columnName);     
        // List.toArray fills a when it is large enough, setting the slot after the last element to
        // null, and otherwise allocates a new array of a's runtime type; a content that cannot be
        // stored in that type raises ArrayStoreException.
        return v.toArray(a);
    }
    
    /**
     * Получить столбец данных значений для заданного имени поля, для создания компонентов
     */
    public KDataVector getDataColumn(int column) {
        String lColumnName = getColumnName(column);
        return getDataColumn(lColumnName);
    }
    
    public KDataVector getDataColumn(String columnName) {
        // The vector carries the model column name while lookups use the substituted source name;
        // each value is wrapped in a fresh DataField with an empty name.
        KDataVector v = new KDataVector(columnName);
        String name = substitute.getProperty(columnName, columnName);
        Enumeration<DataSet> records = reference.getRecords();
        while (records.hasMoreElements()){
            DataSet ds = records.nextElement();
            Data d = ds.getData(name);
            Object o = d == null? null: d.getContent();
            d = new DataField("", o);
            v.add(d);
        }
        return v;
    }
    
    public int getRowCount(){
        return reference.getRecordsCount();
    }
    
    public DataSet getRow(int row){
        DataSet ds = reference.getRecord(row);
        String name;
        // The result's fields are named by source field name, unlike get, which names them by
        // model column; the DataSet's id is the row index.
        DataSet ds1 = new DataSet(Integer.valueOf(row));
        for(int i=0; i<columnName.size(); i++){
            name = columnName.get(i);
            name = substitute.getProperty(name, name);
            Data d = ds.getData(name);
            Object o = d == null? null: d.getContent();
            ds1.addData(new DataField(name, o));
        }
        return ds1;
    }
    
    public DataSet get(int row){
        final DataSet ds = reference.getRecord(row);
        final DataSet ds1 = new DataSet(new Integer(row));
        for(int i=0; i<columnName.size(); i++){
            String name = columnName.get(i);
            String oname = substitute.getProperty(name, name);
            Data d = ds.getData(oname);
            Object o = d == null? null: d.getContent();
            // Fields carry the model column name while their values come from the substituted
            // source field.
            ds1.addData(new DataField(name, o));
        }
        return ds1;
    }
    
    public List<Object> getRowVector(int row) {
        DataSet ds = reference.getRecord(row);
        List<Object> v = new ArrayList<Object>();
        String name;
        for(int i=0; i<columnName.size(); i++){
            name = columnName.get(i);
            name = substitute.getProperty(name, name);
            Data d = ds.getData(name);
            Object o = d == null? null: d.getContent();
            // Values follow model column order, one per column, with null where the record lacks
            // the field.
            v.add(o);
        }
        return v;
    }
    
    
    public Object getValueAt(int row, int column){
        String lColumnName = getColumnName(column);
        return getValueAt(row, lColumnName);
    }
    
    /**
     * Получить значение поля для заданных строки и имени поля
     */
    public Object getValueAt(int row, String columnName){
        // The name need not be one of the model's columns; any name is translated through
        // substitute and looked up in that row's record.
        DataSet ds = reference.getRecord(row);
        String name = substitute.getProperty(columnName, columnName);
        Data d = ds.getData(name);
        return d != null ? d.getContent(): null;
    }
    
    /**
     * Вызывается когда в компоненте происходит переключение с одного источника на другой.
     * Если старое значение совпадает с текущим справочником, устанавливаем reference = newValue
     * и переустанавливаем колонки.
     */
    @Override
    public void changedReference(ReferenceObject oldValue, ReferenceObject newValue) {
        // Acts only when the reference being replaced is this very instance and the new one
        // differs, so notices about other references, and repeated notices, change nothing.
        if (oldValue == reference && oldValue != newValue){
            setReference(newValue);
        }
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l){
        propertyChangeSupport.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l){
        propertyChangeSupport.removePropertyChangeListener(l);
    }
    
}

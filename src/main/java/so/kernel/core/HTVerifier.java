package so.kernel.core;

import java.util.Date;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each overload forwards to the HTVerifierVar given at construction; the overloads without a time
 * pass the current time, meaning the latest HT state.
 */
public class HTVerifier{

    /**
     * The variable which access the HT database
     */
    private final HTVerifierVar var;

    /**
     * Creates the HTVerifier with the given variable
     */
    public HTVerifier(HTVerifierVar var){
        this.var=var;
    }

    /**
     * Gets data which a column the value and get the another column
     * value in the last HT state. The parameter of search is the criteria field
     * and value
     * @param refId the HT entry identifier
     * @param targetColumnName the name of the column to return
     * @param criteriaColumnName the name of the column to use to do the search.
     * @param value the value used to filter rows in this HT
     * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId,String targetColumnName,String criteriaColumnName,Object value){
        // A single criterion is wrapped in one-element arrays so that the multi-column form of the
        // variable can be used.
        return var.find(refId, new Date(), targetColumnName, new String[]{criteriaColumnName}, new Object[]{value});
    }

    /**
     * Gets data which a column the value and get the another column
     * value in a given HT state. The parameter of search is the criteria field
     * and value
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param targetColumnName the name of the column to return
     * @param criteriaColumnName the name of the column to use to do the search.
     * @param value the value used to filter rows in this HT
     * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId,Date time,String targetColumnName,String criteriaColumnName,Object value){
        return var.find(refId, time, targetColumnName, new String[]{criteriaColumnName}, new Object[]{value});
    }

    /**
     * Gets data which a column the value and get the another column
     * value in the last HT state. The parameter of search is the criteria fields
     * and values
     * @param refId the HT entry identifier
     * @param targetColumnName the name of the column to return
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId, String targetColumnName, String[] columnNames,Object[]values){
        // The names and values are passed on unchanged; they are paired by index.
        return var.find(refId, new Date(), targetColumnName, columnNames, values);
    }

    /**
     * Gets the rows in the last HT state which satisfy the criteria fields
     * and values
     * @param refId the HT entry identifier
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return the iterator used to iterate over the <code>Row</code>s, this iterator must be closed calling its own close method.
     */
    public Iterator<Row> find(String refId,String[] columnNames,Object[]values){
        return var.find(refId, new Date(), columnNames, values);
    }

    /**
     * Gets the given column name value in the last row.
     * @param refId the HT entry identifier
     * @param targetColumnName the name of the column to return
     * @return the iterator used to iterate over the values, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId,String targetColumnName){
        return var.find(refId, new Date(), targetColumnName);
    }

    /**
     * Gets data which a column the value and get the another column
     * value in a given HT state. The parameter of search is the criteria fields
     * and values
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param targetColumnName the name of the column to return
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId,Date time,String targetColumnName,String[] columnNames,Object []values){
        return var.find(refId, time, targetColumnName, columnNames, values);
    }

    /**
     * Gets the rows in a given HT state which satisfy the criteria fields
     * and values
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return the iterator used to iterate over the <code>Row</code>s, this iterator must be closed calling its own close method.
     */
    public Iterator<Row> find(String refId,Date time,String[] columnNames,Object []values){
        return var.find(refId, time, columnNames, values);
    }

    /**
     * Gets the given column name value in a given HT state.
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param targetColumnName the name of the column to return
     * @return the iterator used to iterate over the values, this iterator must be closed calling its own close method.
     */
    public Iterator<?> find(String refId,Date time,String targetColumnName){
        return var.find(refId, time, targetColumnName);
    }

    /**
     * Ask to the HT if it contains a value in the last HT state. The parameter of search is the criteria field
     * and value.
     * @param refId the HT entry identifier
     * @param columnName name of the column to use to do the search.
     * @param value the value used to filter rows in this HT
     * @return true if the HT contains this value, false otherwise.
     */
    public boolean contains(String refId, String columnName, Object value){
        return var.contains(refId, new Date(), new String[]{columnName}, new Object[]{value});
    }

    /**
     * Ask to the HT if it contains a value in a given HT state. The parameter of search is the criteria field
     * and value.
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param columnName name of the column to use to do the search.
     * @param value the value used to filter rows in this HT
     * @return true if the HT contains this value, false otherwise.
     */
    public boolean contains(String refId, Date time, String columnName, Object value){
        return var.contains(refId, time, new String[]{columnName}, new Object[]{value});
    }

    /**
     * Ask to the HT if it contains an array of values in the last HT state. The parameter of search is the criteria fields
     * and values.
     * @param refId the HT entry identifier
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return true if the HT contains this set of values, false otherwise.
     */
    public boolean contains(String refId, String[] columnNames, Object[] values){
        return var.contains(refId, new Date(), columnNames, values);
    }

    /**
     * Ask to the HT if it contains an array of values in a given HT state. The parameter of search is the criteria fields
     * and values.
     * @param refId the HT entry identifier
     * @param time this time is used to find a previous <code>Row</code>
     * @param columnNames names of the columns to use to do the search.
     * @param values the values used to filter rows in this HT
     * @return true if the HT contains this set of values, false otherwise.
     */
    public boolean contains(String refId, Date time, String[] columnNames, Object[] values){
        return var.contains(refId, time, columnNames, values);
    }

    /**
     * Closes an iterator returned by a find method.
     * @param iterator the iterator to close or null.
     */
    public void closeIterator(Iterator<?> iterator){
        // Iterators from any find method must be closed here or by their own close method.
        var.closeIterator(iterator);
    }

    /**
     * The variable which accesses the data stored on the related table of the HomeTag.
     * <br>So this interface provides:<br>
     * <ol>
     * <li>Search items satisfying criterias.</li>
     * <li>Close opened iterators.</li>
     * </ol>
     */
    public interface HTVerifierVar{
        /**
         * Gets data from a row which satisfy the criterias specified by different
         * values related to respective columns.
         * @param refId the HT entry identifier
         * @param time this time is used to find a previous <code>Row</code>
         * @param targetColumnName the return column name
         * @param columnNames an array of columns used to set the criterias
         * @param values an array of values used to compare
         * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
         */
        public Iterator<?> find(String refId,Date time,String targetColumnName,String []columnNames,Object []values);

        /**
         * Gets the rows which satisfy the criterias specified by different
         * values related to respective columns.
         * @param refId the HT entry identifier
         * @param time this time is used to find a previous <code>Row</code>
         * @param columnNames an array of columns used to set the criterias
         * @param values an array of values used to compare
         * @return the iterator used to iterate over the items, this iterator must be closed calling its own close method.
         * @see Row
         */
        public Iterator<Row> find(String refId,Date time,String[]columnNames,Object []values);

        /**
         * Gets the given column value.
         * @param refId the HT entry identifier
         * @param time this time is used to find a previous <code>Row</code>
         * @param targetColumnName the return column name
         * @return the iterator used to iterate over the values, this iterator must be closed calling its own close method.
         */
        public Iterator<?> find(String refId,Date time,String targetColumnName);

        /**
         * Ask to the HT if it contains an array of values.
         * @param refId the HT entry identifier
         * @param time this time is used to find a previous <code>Row</code>
         * @param columnNames names of the columns to use to do the search.
         * @param values the values used to filter rows in this HT
         * @return true if the HT contains this set of values, false otherwise.
         */
        public boolean contains(String refId,Date time,String[] columnNames,Object[]values);

        /**
         * Closes an iterator returned by a find method.
         * @param iterator the iterator to close or null.
         */
        public void closeIterator(Iterator<?> iterator);
    }

    /**
     * A Row in a HomeTag.
     */
    public interface Row extends ReferenceVerifier.Row{

    }

    /**
     * The Factory of HTVerifiers is loaded using the ServiceLoader mechanism.
     * Only the first implementation found is used.
     */
    public static abstract class HTVerifierFactory{

        /**
         * This is the current factory instance
         */
        private static HTVerifierFactory factory;

        static{
            // The factory is looked up once, when the class is loaded; a provider added later is
            // not seen unless setCurrentFactory is called.
            ServiceLoader<HTVerifierFactory> loader= ServiceLoader.load(HTVerifierFactory.class);
            Iterator<HTVerifierFactory> it=loader.iterator();
            try{
                // Only the first provider is taken; any other provider on the class path is
                // ignored.
                if(it.hasNext()){
                    HTVerifierFactory f=it.next();
                    factory=f;
                }
            }catch(ServiceConfigurationError ex){
                Logger.getLogger(HTVerifierFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Otherwise the factory instance remains null
        }

        /**
         * Gets the current instance of the factory
         * @return the current instance of the factory
         */
        public static HTVerifierFactory getCurrentFactory(){
            return factory;
        }

        /**
         * Sets a new factory instance, replacing the current one.
         * @param fact the new factory to be set up.
         */
        public static void setCurrentFactory(HTVerifierFactory fact){
            // The field is neither volatile nor synchronized, so a factory set from one thread may
            // not be seen at once by another.
            factory=fact;
        }

        /**
         * Creates a HTVerifier for the given Document.
         * @param doc the document to verify
         * @return the HTVerifier
         */
        public abstract HTVerifier getVerifier(Document doc);
        
    }

}

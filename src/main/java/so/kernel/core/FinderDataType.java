package so.kernel.core;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * FinderDataType is a metadata which provides an abstract mechanism to
 * customize data types in Finders.
 * <br><br>
 * To create a subclass of this, the name of the class must be the name of the
 * element (this is case sensitive) finished with Type. For instance, if we're going
 * to implement a Integer we'll create the class:
 *
 *  public class IntegerType extends FinderDataType {
 *      ...
 *  }
 */
public abstract class FinderDataType {
    /*
     * Shared empty array returned by the default createSufix
     */
    private final static Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Returns the options allowed for this type
     * @return the options allowed for this type
     */
    public abstract List<String> getFindOptions();

    /**
     * Returns the class name of the visual facet.
     * @return the class name of the visual facet
     */
    public abstract String getVisualFacetClassName();

    /**
     * Returns a part of the SQL Statement which represents the condition of the
     * query defined by the option selected.
     * @param option the option used to construct the query.
     * @return the string associated with the selected option
     */
    public abstract String getSQLStatement(int option);

    /**
     * Returns the OR present in the ends of range operations like BETWEEN.
     * @return the OR present in the ends of range operations like BETWEEN.
     */
    public abstract String getORStatement();

    /**
     * Creates a new visual component associated with the value that this
     * type will handle.
     * @return a visual component for this type of data.
     */
    public abstract java.awt.Component createVisualComponent();

    /**
     * Creates the data associated with this type.
     * @return the data associated with this type.
     */
    public abstract Data createData();

    /**
     * Returns the default operation which the Finder should use.
     * @return the default operation
     */
    public abstract int getDefaultOperation();

    /**
     * Verifies if the type of the value is the same for this metadata and will
     * be able to manage its value.
     * @param value the value or null to check
     * @return true if this class is able to manage the value and its type
     */
    public abstract boolean isSupported(Object value);

    /**
     * Verifies if a value is empty.
     * @param value the value to check
     * @return true if a value is null or empty
     */
    public abstract boolean isEmpty(Object value);

    /**
     * Creates the next value used to fill the other field when an
     * operation require more than one field.
     * @param value to return
     * @return the value for the other value and field.
     */
    public abstract Object nextValue(Object value);

    /**
     * Returns the Class of the values used for this type
     * @return the Class of the values used for this type
     */
    public abstract Class<?> getValueClass();

    /**
     * This method indicates whether the found values using the same operation
     * and found data type will be added to the same field.
     * @return true if this metadata will add all the values to the same field.
     * <br>note: The default value of this method is true
     */
    public boolean toAutoAddAll(){return true;}

    /**
     * Returns true when the mutators method of this type create a String value
     * @return true when the mutators method of this type create a String value
     * <br><b>Note</b> default value is false
     */
    public boolean isStringType(){return false;}

    /**
     * This method verify if a condition is a condition which represent an Empty value.
     * @param option condition under which the metadata will verify
     * @return true if the option represent a condition for an empty value.
     * <br><b>Note</b> default value is false.
     */
    public boolean isEmptyCondition(int option){return false;}

    /**
     * This method verify if a condition is a condition which represent a Non-Empty value.
     * @param option condition under which the metadata will verify
     * @return true if the option represent a condition for a non-empty value.
     * <br><b>Note</b> default value is false.
     */
    public boolean isNonEmptyCondition(int option){return false;}

    /*
     * Cache of the created instances by type name
     */
    private static final Map<String,FinderDataType> elements=new HashMap<String, FinderDataType>();

    /**
     * Verifies if the SQL statement of an option contains a given text.
     * @param option the option whose SQL statement is checked
     * @param obj the text to look for
     * @return true if the SQL statement exists and contains the text
     */
    public boolean contains(int option, String obj){
        String sql=getSQLStatement(option);
        if(sql!=null){
            return sql.indexOf(obj)!=-1;
        }
        return false;
    }

    /**
     * Creates a FinderDataType by name, this method
     * will<br>
     * use only the classes that extend this abstraction.<br>
     * and must have the Type string at the end, Example:<br>
     * <blockquote>StringType</blockquote><br>
     * Created instances are cached and reused for the same name.
     * @param name the name of the type to create
     * @return the FinderDataType or null if it cannot be created
     */
    public static FinderDataType createFinderDataType(String name){
        // The whole lookup, load, check and insert runs under the cache lock, so two threads
        // asking for the same name get one shared instance and never two.
        synchronized(elements){
            // A cached instance is returned as is; a name that failed before is not cached and is
            // looked up again on every call.
            FinderDataType r=elements.get(name);
            if(r!=null){
                return r;
            }
            // The class name is the given name plus "Type" with no package added, so the name must
            // carry the full package, for example "so.kernel.core.String" loads
            // "so.kernel.core.StringType".
            String cn=name+"Type";
            Class<? extends FinderDataType> c=null;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends FinderDataType> tmp = (Class<? extends FinderDataType>)Class.forName(cn);
                c=tmp;
            } catch (ClassNotFoundException cnfe) {
                ClassNotFoundException cnfe2=cnfe;
                // When the default lookup fails, the thread's FinderInfo loader is tried first;
                // the context class loader is only used when no such loader is set.
                ClassLoader loader=FinderInfo.tlClassLoader.get();
                if(loader!=null){
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends FinderDataType> tmp = (Class<? extends FinderDataType>) Class.forName(cn, false, loader);
                        c=tmp;
                    } catch (ClassNotFoundException cnfe3) {
                        cnfe2=cnfe3;
                    }
                }else{
                    // Using the context class loader as the default loader
                    loader=Thread.currentThread().getContextClassLoader();
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends FinderDataType> tmp = (Class<? extends FinderDataType>) Class.forName(cn, false, loader);
                        c=tmp;
                        Logger.getLogger(FinderDataType.class.getName()).log(Level.FINER, "Found class {0} from contextClassLoader", cn);
                    } catch (ClassNotFoundException cnfe3) {
                        cnfe2=cnfe3;
                    }
                }
                // Only the last ClassNotFoundException is logged, so the message names the loader
                // tried last, not the default one.
                if(c==null){
                    Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, cnfe2);
                    return null;
                }
            }
            // Continue to find out if it is valid
            Class<?> parentClass=c.getSuperclass();
            while(parentClass!=null && !parentClass.equals(FinderDataType.class)){
                parentClass=parentClass.getSuperclass();
            }
            // A class found under the name that does not extend FinderDataType gives null without
            // any log entry.
            if(parentClass==null){
                return null;
            }
            // Creating the instance
            try {
                // The subclass needs an accessible no-argument constructor; an exception thrown
                // inside it is not caught here and reaches the caller.
                r = c.newInstance();
            } catch (InstantiationException ex) {
                Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            // Only instances that were built successfully are cached under the name as given,
            // before the "Type" suffix.
            elements.put(name, r);
            return r;
        }
    }

    /**
     * Returns true only when every argument is an instance of the matching parameter type.
     */
    private static boolean match(Class<?>[]types,Object[] initargs,boolean[]hasPrim){
        // hasPrim is an out flag set when the first mismatch is on a primitive parameter, because
        // isInstance is always false for primitive types even when a boxed value would fit.
        hasPrim[0]=false;
        // A different argument count is a plain mismatch and leaves the flag false.
        if(types.length!=initargs.length){
            return false;
        }
        for(int i=0;i<types.length;i++){
            if(!types[i].isInstance(initargs[i])){
                if(types[i].isPrimitive()){
                    hasPrim[0]=true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a VisualFacet used by the console under this finder data type.
     * @param instance the finder data type to create.
     * @param initargs the arguments to use in the constructor
     * @return the visual facet
     */
    static VisualFacet<?> createVisualFacet(FinderDataType instance,Object[]initargs){
        if(instance==null){
            return null;
        }
        // The facet class is loaded with Class.forName only, not through the fallback loaders used
        // for the types.
        String name=instance.getVisualFacetClassName();
        Class<?> c;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, cnfe);
            return null;
        }
        Constructor<?>[] cons;
        try {
            cons = c.getConstructors();
        } catch (SecurityException se) {
            Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, se);
            return null;
        }
        // Constructors are tried in two passes: first those whose types match the arguments
        // exactly, then those that failed only on a primitive parameter, letting reflection unbox
        // the value.
        if(cons!=null){
            List<Constructor<?>> v=new ArrayList<Constructor<?>>(cons.length);
            boolean[] f={false};
            for(int i=0;i<cons.length;i++){
                Class<?>[] c2=cons[i].getParameterTypes();
                // The flag array is reset by every call to match, so it holds the result for this
                // constructor only.
                if(match(c2, initargs, f)){
                    try {
                        return (VisualFacet<?>) cons[i].newInstance(initargs);
                    } catch (InstantiationException ex) {
                        Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                        // A failing exact match stops the first pass, but the primitive candidates
                        // collected so far are still tried.
                        break;
                    } catch (IllegalAccessException ex) {
                        Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                        break;
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null, ex);
                        break;
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(FinderDataType.class.getName()).log(Level.SEVERE, null,ex.getTargetException());
                        break;
                    }
                }
                if(f[0]){
                    v.add(cons[i]);
                }
            }
            // Failures in this second pass are ignored and the next candidate is tried; if all
            // fail, the warning below is logged and null returned.
            for(Constructor<?> con:v){
                try {
                    return (VisualFacet<?>) con.newInstance(initargs);
                } catch (Exception ex) {}
            }
        }
        Logger.getLogger(FinderDataType.class.getName()).log(Level.WARNING, "Cannot create visual facet for {0}", instance.getClass());
        return null;
    }

    /**
     * Returns the border that wraps the body of the component
     * @return the border that wraps the body of the component
     */
    public Border getVisualComponentBorder(){
        Border myBorder;
        // A one-pixel line in a slightly darker white, with one pixel of empty padding inside it.
        myBorder = BorderFactory.createCompoundBorder(
                         BorderFactory.createLineBorder(Color.WHITE.darker(),1),
                         BorderFactory.createEmptyBorder(1,1,1,1));
        return myBorder;
    }

    /**
     * Creates an array of prefixes.
     * <br>
     * The default implementation returns a two-sized object array
     * with the data and the component.
     * @param data the main data of the type
     * @param comp the main Component used to show the data in the console
     * @return an array of prefixes for this metadata.
     */
    public Object[] createPrefix(Data data,Component comp){
        // The array order matters to callers: the data first, then the component.
        return new Object[]{data,comp};
    }

    /**
     * Creates an array of sufixes.
     * <br>The default implementation of this method returns empty set
     * of sufixes.
     * @param data the main data of the type
     * @param comp the main Component used to show the data in the console
     * @return an array of sufixes for this metadata.
     */
    public Object[] createSufix(Data data,Component comp){
        // The same shared empty array is returned every time, so callers must not expect a new
        // array.
        return EMPTY_ARRAY;
    }

    /**
     * When the component is a HiddenField, the value of the component
     * to build may be prepared depending on the data type.
     * <br>The default implementation of this method just returns the argument
     * passed to this method.
     * @param fis the FinderItemStructure
     * @return the FinderItemStructure prepared
     */
    public FindItemStructure prepareResultOfHiddenField(FindItemStructure fis){
        return fis;
    }
}

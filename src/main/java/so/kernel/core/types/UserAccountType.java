/*
 * Describes a hidden finder field bound to the current user: a search picks user id or user name,
 * and prepareResultOfHiddenField fills in the search value itself. It does so by calling the
 * matching static no-argument getter on DesktopMain through reflection. There is no visual facet
 * or component; both of those methods throw UnsupportedOperationException. The USER_ID template
 * compares the value unquoted, while the USER_NAME template quotes it.
 */
package so.kernel.core.types;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderDataType;

/**
 * SO Framework tool for Enterprise information system.
 * 
 * Data type of the user account. Cannot be used on client side.
 * 
 */
public class UserAccountType extends FinderDataType {
   // This is used to run method of class at runtime 
   // see method get - it should find method at runtime. 

   private static final Object[] ARGS = new Object[]{};
   /**
    * Empty parameter types and empty arguments make get look up and call the no-argument overload.
    */
   private static final Class<?>[] PARAMS_TYPE = new Class<?>[]{};
   private static final List<String> options = Collections.unmodifiableList(Arrays.asList("user id", "user name"));
   // Option
   public static final int USER_ID = 0;
   public static final int USER_NAME = 1;
   // Default
   public static final int DEFAULT_OPERATION = USER_ID;
   // Queries
   private static final String[] SQLStatement = new String[]{
      "{field} = {first}", 		 // USER_ID
      "{field} = '{first}'"       // USER_NAME
   };

   public UserAccountType() {
   }

   @Override
   public List<String> getFindOptions() {
      return options;
   }

   @Override
   public String getVisualFacetClassName() {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getSQLStatement(int option) {
      if (option >= 0 && option < SQLStatement.length) {
         return SQLStatement[option];
      } else {
         return null;
      }
   }

   @Override
   public String getORStatement() {
      return "{field} = '{first}'";
   }

   @Override
   public Component createVisualComponent() {
      throw new UnsupportedOperationException();
   }

   @Override
   public Data createData() {
      return new DataField();
   }

   @Override
   public boolean isSupported(Object value) {
      // Any value, including null, is accepted.
      return true;
   }

   @Override
   public Class<?> getValueClass() {
      return String.class;
   }

   @Override
   public Object nextValue(Object value) {
      return value;
   }

   @Override
   public int getDefaultOperation() {
      return DEFAULT_OPERATION;
   }

   @Override
   public boolean isEmpty(Object value) {
      // Unlike the string types, null and non-String values count as non-empty; a String of only
      // whitespace is empty because it is trimmed first.
      boolean rval = false;

      if (value instanceof String) {
         rval = ((String) value).trim().length() == 0;
      }

      return rval;
   }

   @Override
   public boolean toAutoAddAll() {
      return false;
   }

   @Override
   public FindItemStructure prepareResultOfHiddenField(FindItemStructure fis) {
      // Values are set on a new FindItemStructure built from fis, not on fis itself.
      FindItemStructure rval = new FindItemStructure(fis);

      rval.setOperation(fis.getOperation());
      int op = rval.getOperation();
      // For example, operation 0 (USER_ID) stores the result of DesktopMain.getUserId(); any
      // operation other than 0 or 1 throws IllegalArgumentException.
      if (op == USER_ID) {
         rval.setFirstValue(get("getUserId"));
      } else if (op == USER_NAME) {
         rval.setFirstValue(get("getUserName"));
      } else {
         throw new IllegalArgumentException();
      }

      return rval;
   }

   /**
    * type is a method name, and the call is static (null target). Returns the getter's result; on
    * any of the caught reflection failures it logs at SEVERE and then throws
    * IllegalStateException, so a failure never yields a returned value.
    */
   private Object get(String type) {
      try {
         Class<?> clazz = Class.forName("so.kernel.client.DesktopMain");
         Method m = clazz.getMethod(type, PARAMS_TYPE);
         return m.invoke(null, ARGS);
      } catch (IllegalArgumentException ex) {
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex);
      } catch (SecurityException ex) {
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex);
      } catch (NoSuchMethodException ex) {
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex);
      } catch (InvocationTargetException ex) {
         // Logs the exception thrown by the getter itself rather than its reflective wrapper.
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex.getTargetException());
      } catch (IllegalAccessException ex) {
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex);
      } catch (ClassNotFoundException ex) {
         Logger.getLogger(UserAccountType.class.getName()).log(Level.SEVERE, null, ex);
      }
      throw new IllegalStateException("Must be run ont the server side");
   }
}

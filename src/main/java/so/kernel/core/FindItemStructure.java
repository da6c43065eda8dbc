package so.kernel.core;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * Metadata about particular field that is common for all maintains.
 */
public class FindItemStructure implements Serializable, Cloneable {
  private static final long serialVersionUID = -8037858333854041349L;
  
  /**
   * Name for this item structure. It is language independent.
   */
  private Object nickName;
  
  /**
   * User friendly name for this item structure. It is language specific.
   */
  private Object description;
  
  /**
   * Type of field.
   */
  private String type;
  
  /**
   * Finder instance for this attribute.
   */
  private transient FinderDataType instance;
  
  /**
   * Selected operation in find panel.
   */
  private int operation = -2;
  
  /**
   * Value set to first parameter
   */
  private Object firstValue = null;
  
  /**
   * Value set to second parameter
   */
  private Object secondValue = null;
  
  /**
   * Arguments of facet constructor
   */
  private Object[] initargs = null;
  
  /**
   * Default operation.
   */
  private int defaultOperation = -2;
  
  /**
   * Do not show in find facet.
   */
  private boolean hidden = false;
  
  /**
   * Shifted indices of allowed operations.
   */
  private BitSet allowed;
  
  /**
   * Cache of findOperations suitable for list model.
   * @see #getFindOptions()
   */
  private transient List<String> _findOperations = null;

  /**
   * Additional field used in linking statement
   */
  private String linkField = null;
  
  /**
   * A FIS for which an OR statement is specified
   */
  private FindItemStructure orFIS = null;

  /**
   * A FIS for which an AND statement is specified
   */
  private FindItemStructure andFIS = null;
  
  /**
   * Format
   */
  private String format;
  
  //Constructors------------------------
  /**
   * Constructor for find item structure.
   * @param nickName nickName
   * @param description description
   * @param type type
   */
  public FindItemStructure(Object nickName, Object description, String type) {
    this.nickName = nickName;
    this.description = description;
    this.type = type;
    // The finder is created from type and is transient, so readObject has to create it again after
    // deserialization.
    instance = createFinderDataType(type);
  }
  
  /**
   * Constructor for find item structure using gived filter.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type, int[] allowed) {
    this.nickName = nickName;
    this.description = description;
    this.type = type;
    setAllowed(allowed);
    instance = createFinderDataType(type);
  }

  /**
  * Constructor for find item structure using default operation defined by class handling type.
  * @param nickName nickName
  * @param description description
  * @param type type
  * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
  *        class for available operations).
  */
  public FindItemStructure(Object nickName, Object description, String type, int defaultOperation) {
    this(nickName, description, type);
    this.defaultOperation = defaultOperation;
  }
  
  /**
   * Constructor for find item structure using given filter and default operation.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
   *        class for available operations).
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type, int defaultOperation, int[] allowed) {
    this(nickName, description, type, allowed);
    if (this.allowed != null) {
      // With allowed = {0, 3}, the bits set are 1 and 4. A defaultOperation of 3 checks bit 4 and
      // passes, while 2 checks bit 3 and throws.
      int n = defaultOperation + 1;
      if (!this.allowed.get(n)) {
        throw new RuntimeException("Try to set unallowed operation " + n + ". " + this.allowed);
      }
    }
    this.defaultOperation = defaultOperation;
  }
  
  /**
   * Constructor for find item structure gets action to be handled by model.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   */
  public FindItemStructure(Object nickName, Object description, String type, Object[] initargs) {
    this(nickName, description, type);
    // The array is cloned so that later changes to the caller's array do not reach this structure.
    // The elements themselves are shared.
    this.initargs = initargs != null ? initargs.clone() : null;
  }
  
  /**
   * Constructor for find item structure gets action to be handled by model using
   * given filter.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type, Object[] initargs, int[] allowed) {
    this(nickName, description, type, allowed);
    this.initargs = initargs != null ? initargs.clone() : null;
  }

  /**
  * Constructor for find item structure gets action to be handled by model using
  * default operation defined and action.
  * @param nickName nickName
  * @param description description
  * @param type type
  * @param initargs initial arguments to pass to constructor in addition to
  *        {Data, VisualComponent}
  * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
  *        class for available operations).
  */
  public FindItemStructure
      (Object nickName, Object description, String type, Object[] initargs, int defaultOperation) {
    this(nickName, description, type, initargs);
    this.defaultOperation = defaultOperation;
  }
  
  /**
   * Constructor for find item structure gets action to be handled by model using given filter and default operation.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
   *        class for available operations).
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type,
                           Object[] initargs, int defaultOperation, int[] allowed) {
    this(nickName, description, type, initargs, allowed);
    if (this.allowed != null) {
      int n = defaultOperation + 1;
      if (!this.allowed.get(n)) {
        throw new RuntimeException("Try to set unallowed operation " + n + ". " + this.allowed);
      }
    }
    this.defaultOperation = defaultOperation;
  }

  /**
   * Constructor for find item structure with format.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   */
  public FindItemStructure(Object nickName, Object description, String type, String format) {
    this(nickName, description, type);
    this.format = format;
  }
    
  /**
   * Constructor for find item structure using gived filter.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(
      Object nickName, Object description, String type, String format, int[] allowed)
  {
    this(nickName, description, type, allowed);
    this.format = format;
  }

  /**
  * Constructor for find item structure using default operation defined by class handling type.
  * @param nickName nickName
  * @param description description
  * @param type type
  * @param format format
  * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
  *        class for available operations).
  */
  public FindItemStructure
      (Object nickName, Object description, String type, String format, int defaultOperation)
  {
    this(nickName, description, type, defaultOperation);
    this.format = format;
  }
  
  /**
   * Constructor for find item structure using given filter and default operation.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
   *        class for available operations).
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type, String format,
                               int defaultOperation, int[] allowed) {
    this(nickName, description, type, defaultOperation, allowed);
    this.format = format;
  }
  

  /**
   * Constructor for find item structure gets action to be handled by model.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   */
  public FindItemStructure
      (Object nickName, Object description, String type, String format, Object[] initargs)
  {
    this(nickName, description, type, format);
    this.initargs = initargs != null ? initargs.clone() : null;
  }
  
  /**
   * Constructor for find item structure gets action to be handled by model using
   * given filter.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(
      Object nickName, Object description, String type, String format, Object[] initargs, int[] allowed)
  {
    this(nickName, description, type, format, allowed);
    this.initargs = initargs != null ? initargs.clone() : null;
  }

  /**
  * Constructor for find item structure gets action to be handled by model using
  * default operation defined and action.
  * @param nickName nickName
  * @param description description
  * @param type type
  * @param format format
  * @param initargs initial arguments to pass to constructor in addition to
  *        {Data, VisualComponent}
  * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
  *        class for available operations).
  */
  public FindItemStructure
      (Object nickName, Object description, String type, String format, Object[] initargs, int defaultOperation)
  {
    this(nickName, description, type, format, initargs);
    this.defaultOperation = defaultOperation;
  }

  /**
   * Constructor for find item structure gets action to be handled by model using given filter and default operation.
   * @param nickName nickName
   * @param description description
   * @param type type
   * @param format format
   * @param initargs initial arguments to pass to constructor in addition to
   *        {Data, VisualComponent}
   * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
   *        class for available operations).
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>Constant.FindOperatrationType</code> class for available operations).
   *        if null it will be set to "any" operation defined by class handling type
   */
  public FindItemStructure(Object nickName, Object description, String type, String format,
                               Object[] initargs, int defaultOperation, int[] allowed) 
  {
    this(nickName, description, type, initargs, defaultOperation, allowed);
    this.format = format;
  }

  
  /**
   * Copy constructor.
   * @param src source find item structure
   */
  public FindItemStructure(FindItemStructure src) {
    nickName = src.nickName;
    description = src.description;
    type = src.type;
    instance = src.instance;
    // Copies the finder and initargs by reference. Only allowed gets a fresh BitSet. operation,
    // the values, linkField, the OR/AND links and hidden are not copied and keep their defaults.
    initargs = src.initargs;
    defaultOperation = src.defaultOperation;
    if (src.allowed != null) {
      allowed = new BitSet();
      allowed.or(src.allowed);
    }
    format = src.format;
  }
  
  /**
   * Create finder data type for this attribute. Subclasses may override it
   * to provide their own instances of finder.
   * 
   * @param type type
   * @return created finder data type for this attribute.
   */
  protected FinderDataType createFinderDataType(String type) {
    return FinderDataType.createFinderDataType(type);
  }
  
  /**
   * Return allowed operations list of indices of allowed operations.
   * Increase index to get column field with text of operation description.
   * Decrease index to get real index of operation.
   * @return allowed operations list of indices
   */
  public BitSet getAllowed() {
    return allowed;
  }
  
  /**
   * Sets allowed operations specifying what find options are allowed
   * @param allowed a list of integers specifying which operation are allowed
   *        ( see <code>FindOperatrationType</code> class for available operations).
   *        <code>null</code> provides possibility for any find operation.
   */
  public void setAllowed(int[] allowed) {
    // Both null and an empty array mean that any operation is allowed.
    if (allowed != null && allowed.length > 0) {
      this.allowed = new BitSet();
      for (int i = 0; i < allowed.length; i++) {
        this.allowed.set(allowed[i] + 1);
      }
      // The cached option list depends on allowed, so it is dropped whenever allowed changes.
      _findOperations = null;
      // check if default operation is allowed
      if (defaultOperation != -2) {
        try {
          setDefaultOperation(defaultOperation);
        } catch (RuntimeException e) {
          setDefaultOperation(-2);
        }
      }
      operation = -2;  // automaticly resets operation - needs manual selection of default operation
    } else {
      this.allowed = null;
      _findOperations = null;
    }
  }
  
  /**
   * Checks if "Any" options is supported
   * @return true if option is supported and if no filter array is specified
   */
  public boolean isSupportAny() {
    if (allowed != null) {
      return allowed.get(0);
    }
    return true;
  }
  
  /**
   * Sets default operation.
   * @param defaultOperation the default operation ( see <code>Constant.FindOperatrationType</code>
   *        class for available operations).
   */
  public void setDefaultOperation(int defaultOperation) {
    int n = defaultOperation + 1;
    // -2 gives n = -1 and is always accepted. It means "unset".
    if (n >= 0 && allowed != null && !allowed.get(n)) {
      throw new RuntimeException("Try to set unallowed operation " + n + ". " + allowed);
    }
    this.defaultOperation = defaultOperation;
  }
  
  /**
   * Gets default operation. If not set, gets default operation for class
   * Finder.getDefaultOperation().
   * @return default operation.
   */
  public int getDefaultOperation() {
    // The value is resolved lazily from the finder and then cached. After that, -2 will not be
    // asked again.
    if (defaultOperation == -2 && instance != null) {
      defaultOperation = instance.getDefaultOperation();
    }
    return defaultOperation;
  }
  
  /**
   * Checks if this finder can automatically add all records. This method
   * determines if "All" option will be added to the options list in FindOption datadriven field.
   * 
   * Returns instance.toAutoAddAll() combined with support of "Any" option.
   * @return true if it is possible to add "All" (all records) option to the options list.
   */
  public boolean toAutoAddAll() {
    if (instance != null) {
      return instance.toAutoAddAll() && isSupportAny();
    } 
    return true;
  }
  
  /**
   * Gets nested VisualFacet specified as "{first}" string.
   * @param option option specified as "{first}" string
   * @return true if "{first}" string is present.
   */
  public boolean fieldsPresent(int option) {
    if (instance != null) {
      return instance.contains(option, "{first}");
    }
    return false;
  }
  
  /**
   * Gets nested VisualFacet specified as "{second}" string.
   * @param option nested VisualFacet specified as "{second}" string
   * @return true if "{second}" string is present.
   */ 
  public boolean secondFieldPresent(int option) {
    if (instance != null) {
      return instance.contains(option, "{second}");
    }
    return false;
  }

  /**
   * Gets the list of operation descriptions supported by instanceFinder.
   * @return list of operation descriptions.
   */
  public List<String> getFindOptions() {
    if (instance != null) {
      List<String> fo = instance.getFindOptions();
      if (allowed != null && fo != null && !fo.isEmpty()) {
        if (_findOperations == null) {
          List<String> v = new ArrayList<String>();
          // Keeps the finder's options whose operation index (bit - 1) is allowed, in increasing
          // order. With allowed bits {0, 2, 3}, options 1 and 2 are kept, and bit 0 ("Any") is
          // skipped.
          for (int i = allowed.nextSetBit(0); i >= 0; i = allowed.nextSetBit(i+1)) {
            int n = i - 1;
            if ((n >= 0) && (n < fo.size())) {
              v.add(fo.get(n));
            }
          }
          _findOperations = Collections.unmodifiableList(v);
        }
        return _findOperations;
      } 
      return fo;
    }
    return null;
  }
  
  /**
   * Gets nickname of this item structure.
   * @return nickName of this item structure
   */
  public Object getNickName() {
    return nickName;
  }
 
  /**
   * Gets description (human name) of this item structure.
   * @return description
   */
  public Object getDescription() {
    return description;
  }

  /**
   * Gets the format string of the field
   * @return the format string of the field
   */
  public String getFormat() {
    return format;
  }
  
  
  /**
   * Gets type of this item structure.
   * @return type
   */
  public String getType() {
    return type;
  }

  /**
   * Creates standard visual component that will display this attribute.
   * 
   * @return standard visual component.
   */
  public Component createVisualComponent() {
    return instance.createVisualComponent();
  }
  
  /**
   * Creates visual facet with arguments composed of the finder prefix,
   * the initial arguments and the finder suffix.
   * 
   * @param comp customized visual component
   * @return created visual facet
   */
  public VisualFacet<?> createVisualFacet(Component comp) {
    Data d = instance.createData();
    //strip of attribute to display specified prefix
    Object[] prefix = instance.createPrefix(d, comp);
    // createPrefix is expected to return a non-null array. A null suffix is treated as empty.
    int lenP = prefix.length;
    Object[] sufix = instance.createSufix(d, comp);
    int lenS = sufix != null ? sufix.length : 0;
    Object[] initargs;
    if (this.initargs != null && this.initargs.length > 0) {
      // The arguments are laid out as prefix, then initargs, then suffix.
      initargs = new Object[this.initargs.length + lenP + lenS];
      System.arraycopy(this.initargs, 0, initargs, lenP, this.initargs.length);
    } else {
      initargs = new Object[lenP + lenS];
    }
    if (lenP > 0) {
      System.arraycopy(prefix, 0, initargs, 0, lenP);
    }
    if (lenS > 0) {
      System.arraycopy(sufix, 0, initargs, initargs.length - lenS, lenS);
    }
    
    return createVisualFacet(initargs);
  }

  /**
   * Creates visual facet to show concrete data according specified initargs.
   * 
   * @param initargs arguments of facet contructor
   * @return created visual facet
   */
  public VisualFacet<?> createVisualFacet(Object[] initargs) {
    return FinderDataType.createVisualFacet(instance, initargs);
  }

  /**
   * Creates visual facet for the given data and visual component.
   * 
   * @param data data
   * @param comp visual component
   * @return concrete visual facet to show data
   */
  public VisualFacet<?> createVisualFacet(Data data, Component comp) {
    Object[] initargs = new Object[] {data, comp};
    return createVisualFacet(initargs);
  }
  
  /**
   * Sets operation.
   * @param operation operation
   */
  public void setOperation(int operation) {
    if (allowed != null) {
      int n = operation + 1;
      if (!allowed.get(n)) {
        throw new RuntimeException("Try to set unallowed operation " + (operation + 1) + ". " + allowed);
      }
    }
    this.operation = operation;
  }
  
  /**
   * Sets operation by name.
   * @param opName operation name
   * @return true if named operation is allowed or allowance is not defined.
   */
  public boolean setOperation(String opName) {
    List<String> ops = getFindOptions();
    int index = -1;
    if (ops != null) {
      index = ops.indexOf(opName);
    }
    if (index != -1) {
      if (allowed != null) {
        // Maps a position in the filtered list back to an operation: it walks index more set bits
        // starting at bit 1, so bit 0 is excluded just as in getFindOptions. With bits {1, 3} and
        // index 1, i = 3 and the operation is 2.
        int i = allowed.nextSetBit(1);
        for (int j = index; i >= 0 && 0 < j--;  i = allowed.nextSetBit(i+1));
        if (i >= 0) {
          operation = i - 1;
        } 
      } else {
        operation = index;
      }
    }
    return index != -1;
  }
  
  /**
   * Gets operation if it is set or default operation.
   * @return operation for this item structure
   */
  public int getOperation() {
    if (operation == -2) {
      return getDefaultOperation();
    }
    return operation;
  }
  
  /**
   * Gets operation as index in allowed list or as is.
   * @return operation for this item structure
   */
  public int getOperationInAllowedSpace() {
    int index = getOperation();
    if (allowed != null) {
      int j = 0;
      // This is the inverse of setOperation(String). It returns the position of the current
      // operation among the allowed bits from 1 upward, and throws if that operation is not
      // allowed.
      for (int i = allowed.nextSetBit(1); i >= 0; i = allowed.nextSetBit(i+1)) {
        if (i - 1 == index) {
          return j;
        }
        j++;
      }
      throw new RuntimeException("GTG: "+index+" "+allowed);
    } else {
      return index;
    }
  }
  
  /**
   * Sets first value.
   * @param value the value to be set
   */
  public void setFirstValue(Object value) {
    firstValue = value;
  }
  
  /**
   * Gets first value.
   * @return first value.
   */
  public Object getFirstValue() {
    return firstValue;
  }
  
  /**
   * Sets second value.
   * @param value value to be set
   */
  public void setSecondValue(Object value) {
    secondValue = value;
  }
  
  /**
   * Gets second value
   * @return second value.
   */
  public Object getSecondValue() {
    return secondValue;
  }
  
  /**
   * Checks if given value is supported for current type.
   *  
   * @param value value to check
   * @return true if given value is supported for current type.
   */
  public boolean isSupported(Object value) {
    return instance != null ? instance.isSupported(value) : false;
  }
  
  /**
   * Checks if given value is empty for current type.
   *  
   * @param value value to check
   * @return true if value is empty for current type.
   */
  public boolean isEmpty(Object value) {
    return instance != null ? instance.isEmpty(value) : true;
  }
  
  /**
   * Gets next value of this attribute for a given operation and a given result.
   * For example, next day for a given calendar in case of "every day" operation.
   *
   * @param value <code>null</code> at the first call, else a result of the previous iteration
   * @return next value of this attribute for a given operation and a given result.
   */
  public Object nextValue(Object value) {
    return instance != null ? instance.nextValue(value) : value;
  }

  /**
   * Mark this item structure as hidden or not.
   * @param hidden true if this item structure is hidden or not
   */
  public void setHidden(boolean hidden) { 
    this.hidden = hidden;
  }  
  
  /**
   * Return hidden state for this item structure.
   * @return true if structure is hidden.
   */
  public boolean isHidden() {
    return hidden;
  }

  /**
   * Sets the linking field to be used in linking statement
   * @param linkField linking field value
   */
  public void setLinkField(String linkField) {
    this.linkField = linkField;
  }

  /**
   * Gets the linking field for linking statement
   * @return linking field for linking statement
   */
  public String getLinkField() {
    return linkField;
  }

  /**
   * Sets the OR statement to the find item structure
   *
   * @param fis find item structure for which OR statement is specified
   */
  public synchronized void setOrStatement(FindItemStructure fis) {
    // A structure may link to either an OR partner or an AND partner, never both. Passing null
    // clears the link.
    if (fis != null && andFIS != null) {
      throw new IllegalArgumentException(
          "The find item structure can have only one of OR/AND statement.");
    }
    this.orFIS = fis;
  }

  /**
   * Gets the OR statement
   * @return find item structure for which OR statement is specified
   */
  public FindItemStructure getOrStatement() {
    return orFIS;
  }

  /**
   * Sets the AND statement to the find item structure
   *
   * @param fis find item structure for which AND statement is specified
   */
  public synchronized void setAndStatement(FindItemStructure fis) {
    if (fis != null && orFIS != null) {
      throw new IllegalArgumentException(
          "The find item structure can have only one of OR/AND statement.");
    }
    this.andFIS = fis;
  }

  /**
   * Gets the AND statement
   * @return find item structure for which AND statement is specified
   */
  public FindItemStructure getAndStatement() {
    return andFIS;
  }
  
  /**
   * Clones this instance. 
   * @see <code>Object.clone()</code>
   * @return Object of the same type as this.
   */
  public synchronized Object clone() {
    try {
      // A shallow copy: allowed, the values and the linked structures are shared with the clone.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // this should never happen since we are cloneable
      throw new InternalError();
    }
  }
  
  /**
   * Restores serialized data and recreates the finder instance.
   * @throws IOException while IO goes not good
   * @throws ClassNotFoundException if class is not known
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    instance = createFinderDataType(type);
  }
  
  /**
   * Allows send only necessary information about hidden attributes.
   * 
   * @return this if attribute is not hidden or specific safe copy.
   */
  public FindItemStructure prepareSend() {
    FindItemStructure rval = this;
    if (isHidden()) {
      // Hidden fields are sent as the finder's reduced copy rather than as this instance. The
      // finder must be non-null here.
      rval = instance.prepareResultOfHiddenField(this);
    }
    return rval;
  }
}

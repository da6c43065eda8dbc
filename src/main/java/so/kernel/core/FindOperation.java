package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import so.i18n.IntlObj;

/**
 * A find operation carrying the user's search request. The request is linked back to this
 * operation and is written after the base state during externalization.
 */
public class FindOperation extends Operation {
  private static final long serialVersionUID = 5934176201116292088L;
  
  public static final String FIND_OPERATION_ICON_NAME = "img/Search_Operation.gif";
  
  private FinderInfo finderInfo;
  
  /**
   * Constructor for externalization.
   */
  public FindOperation() {
    // The no-argument constructor is required for Externalizable. finderInfo is filled in by
    // readExternal.
    this((FinderInfo)null);
  }
  
  /**
   * Constructs new find operation.
   * @param finderInfo information extracted from request by user
   */
  public FindOperation(FinderInfo finderInfo) {
    this(FIND_OPERATION_ID, "Find", finderInfo); //NOI18N
  }

  /**
   * Constructs new operation.
   * @param id unic id
   * @param name name
   */
  public FindOperation(int id, String name) {
    this(id, name, (FinderInfo)null);
  }
  
  /**
   * Constructs new find operation.
   * @param id unic id
   * @param name name
   * @param finderInfo information extracted from request by user
   */
  public FindOperation(int id, String name, FinderInfo finderInfo) {
    this(id, name, lng(name), finderInfo);
  }

  /**
   * Constructs new operation.
   * @param id unic id
   * @param name name
   * @param humanName human name 
   */
  public FindOperation(int id, String name, IntlObj humanName) {
    this(id, name, humanName, (FinderInfo)null);
  }
  
  /**
   * Constructs new find operation.
   * @param id unic id
   * @param name name
   * @param humanName human name
   * @param finderInfo information extracted from request by user
   */
  public FindOperation(int id, String name, IntlObj humanName, FinderInfo finderInfo) {
    this(id, name, humanName, FIND_OPERATION_ICON_NAME, finderInfo);
  }

  /**
   * Constructs new operation.
   * @param id unic id
   * @param name name
   * @param humanName human name 
   * @param icon icon
   */
  public FindOperation(int id, String name, IntlObj humanName, String icon) {
    this(id, name, humanName, icon, (FinderInfo)null);
  }
  
  /**
   * Constructs new find operation.
   * @param id unic id
   * @param name name
   * @param humanName human name
   * @param icon icon
   * @param finderInfo information extracted from request by user
   */
  public FindOperation(int id, String name, IntlObj humanName, String icon, FinderInfo finderInfo) {
    super(id, name, humanName, icon, false);
    
    this.finderInfo = finderInfo;
    if (finderInfo != null) {
      // Links the request back to its operation. A finderInfo restored in readExternal does not
      // get this link from here.
      finderInfo.setFindOperation(this);
    }
  }
  
  /**
   * Gets information used to find the record. 
   * @return information extracted from request by user.
   */
  public FinderInfo getFinderInfo() {
    return finderInfo;
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(finderInfo);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    // Must read fields in the same order that writeExternal writes them: base class state first,
    // then finderInfo.
    finderInfo = (FinderInfo)in.readObject();
  }
}

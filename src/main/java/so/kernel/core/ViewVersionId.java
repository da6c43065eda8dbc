package so.kernel.core;

import java.io.Serializable;

/** 
 * Stats of View for use with IED engine 
 *
 */
public final class ViewVersionId implements Serializable {

  /**
   * Name of binder
   */
  private final String binderName;
  /**
   * Binder id
   */
  private final int id;
  /**
   * ID of IED Query line
   */
  private final Number ied;
  /**
   * Casualty (arg) used of calculations
   */
  private final Object arg;
  /**
   * Check sum
   */
  private final long checkSum;

  /**
   * Creates new view ID
   * @param binderName
   * @param id
   * @param ied
   * @param arg
   * @param checkSum
   */
  public ViewVersionId(String binderName, int id, Number ied, Object arg, long checkSum) {
    // Every reference argument must be non-null; checkSum and id may take any value.
    if (binderName == null || ied == null || arg == null) {
      throw new IllegalArgumentException("All arguments have to be non null value");
    }
    this.binderName = binderName;
    this.id = id;
    this.ied = ied;
    this.arg = arg;
    this.checkSum = checkSum;
  }

  /**
   * @return the binderName
   */
  public String getBinderName() {
    return binderName;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the ied
   */
  public Number getIED() {
    return ied;
  }

  /**
   * @return the casualty
   */
  public Object getArgument() {
    return arg;
  }

  /**
   * @return the checkSum
   */
  public long getCheckSum() {
    return checkSum;
  }

  /**
   * Equality uses only id, ied and binderName; arg and checkSum are left out, and hashCode uses
   * the same three fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ViewVersionId other = (ViewVersionId) obj;
    if (this.id != other.id) {
      return false;
    }
    // Number.equals also compares the type, so an Integer 5 and a Long 5 count as different.
    if (!this.ied.equals(other.ied)) {
      return false;
    }
    if (!this.binderName.equals(other.binderName)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 79 * hash + (this.binderName != null ? this.binderName.hashCode() : 0);
    hash = 79 * hash + this.id;
    hash = 79 * hash + (this.ied != null ? this.ied.hashCode() : 0);
    return hash;
  }
}

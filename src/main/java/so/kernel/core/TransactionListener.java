/*
 * Callback interface receiving a TransactionEvent at each transaction stage: start, middle,
 * commit, access check, rollback and cancel.
 */
package so.kernel.core;

public interface TransactionListener {

  public void startTransaction(TransactionEvent evt);

  public void runMiddleEvent(TransactionEvent evt);

  public void commitTransaction(TransactionEvent evt);

  public void checkAccessRightGCF(TransactionEvent evt);

  public void rollbackTransaction(TransactionEvent evt);

  public void cancelTransaction(TransactionEvent evt);
}

/*
 * Callback interface whose single method receives a ClientTransactionEvent for a canceled
 * transaction.
 */
package so.kernel.core.events.special;

public interface ClientTransactionListener {

    public void transactionCanceled(ClientTransactionEvent clientTransactionEvent);

}

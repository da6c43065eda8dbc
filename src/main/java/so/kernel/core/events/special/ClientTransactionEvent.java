package so.kernel.core.events.special;

import so.kernel.core.Transaction;

/**
 * In server side a client transaction is specified by its identifier field. On
 * client side a client transaction event can carry the client transaction as
 * well.
 */
public class ClientTransactionEvent {

    private final Transaction transaction;
    private final int id;

    /**
     * Creates an event holding a client transaction. The id is taken from the
     * client transaction.
     *
     * @param transaction
     *            client transaction
     */
    public ClientTransactionEvent(Transaction transaction) {
        this.transaction = transaction;
        // A null transaction fails here with a NullPointerException, so this constructor always
        // yields a non-null transaction.
        this.id = transaction.getId();
    }

    /**
     * Creates an event holding just the id of a client transaction without any
     * instance of the specified transaction.
     *
     * @param id
     *            transaction identifier
     */
    public ClientTransactionEvent(int id) {
        this.id = id;
        // Events built from a bare id always return null from getTransaction, so callers must
        // check before use.
        this.transaction = null;
    }

    /**
     * Gets the identifier of the transaction specified on this event.
     *
     * @return transaction id
     */
    public int getTransactionId() {
        return id;
    }

    /**
     * Gets the specified transaction when exists. Otherwise it returns null.
     *
     * @return the transacton or null
     */
    public Transaction getTransaction() {
        return transaction;
    }

}

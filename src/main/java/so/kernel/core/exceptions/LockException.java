package so.kernel.core.exceptions;

import java.rmi.RemoteException;

/**
 * An exception that serves to be able to distinguish the cause of a
 * concurrency locking. The mode uses the same values that the locking mode.
 */
public class LockException extends RemoteException {

    /**
     * Indexed by lock mode, so modes must stay within 0 to 3 and the order of these messages must
     * match the mode values.
     */
    private static final String[] MSGS = {"The document is already used by you!",
        "The document is already used by another user!",
        "The document has been modified after starting of user transaction"
        + " and transaction cannot be continued!",
        "Lock time. The document has been locked more than needed timeout!"};
    private static final long serialVersionUID = -8953166405534305752L;
    private final int mode;

    /**
     * A {@link LockException} exception created with the mode. This mode uses
     * the identifiers of the different modes of locking.
     *
     * @param mode The access mode.
     */
    public LockException(int mode) {
        // A mode outside 0 to 3 throws ArrayIndexOutOfBoundsException before the exception is
        // built.
        super(MSGS[mode]);
        this.mode = mode;
    }

    /**
     * Returns the locking mode that generated the exception.
     *
     * @return Returns the locking mode that generated the exception.
     */
    public int getLockMode() {
        return mode;
    }
}

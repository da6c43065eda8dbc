/*
 * Reports the end of a server operation on a Document under OPERATION_DONE_ID. It bundles the
 * server's reply event, the operation that started the work and the final action, all fixed at
 * construction. Listeners read these back through getters, and getDocument casts the event source
 * back to the Document passed in.
 */
package so.kernel.core.events;

import so.kernel.core.AbstractOperation;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;

/**
 * This event is sent after an operation that involves Server is done. <br>
 */

public class OperationDoneEvent extends KernelEvent {

    /**
     * version numbering
     */
    private static final long serialVersionUID = 7007496363686501712L;

    private final ServerEvent serverEvent;

    private final AbstractOperation startOperation;

    private final Operation finalAction;

    /*
     * constructs a non error event
     */
    public OperationDoneEvent(Document src, ServerEvent serverEvent, AbstractOperation startOperation, Operation finalAction) {
        super(src, EventConstants.OPERATION_DONE_ID);
        this.serverEvent = serverEvent;
        this.startOperation = startOperation;
        this.finalAction = finalAction;
    }

    public Document getDocument() {
        return (Document) this.getSource();
    }

    public ServerEvent getServerEvent() {
        return serverEvent;
    }

    public AbstractOperation getStartOperation() {
        return startOperation;
    }

    public Operation getFinalAction() {
        return finalAction;
    }

    /**
     * This holds only when the stored ServerEvent is a CommitedServerEvent; for any other subtype
     * the cast throws ClassCastException.
     */
    public DataSet getKeys() {
        return ((CommitedServerEvent) serverEvent).getKeys();
    }

    public boolean rootPropagate() {
        return false;
    }

}

/*
 * Reports a failed commit on a document by wrapping its transaction event; getException and
 * getServerEvent read from that event on each call, and rootPropagate returns false.
 */
package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;

public class ErrorInCommitOperationEvent extends KernelEvent {

	private static final long serialVersionUID = 6739891943685982897L;
	private final TransactionEvent event;

	public ErrorInCommitOperationEvent(Document doc, TransactionEvent event) {
		super(doc, EventConstants.ERROR_IN_COMMIT_OPERATION_ID);
		this.event = event;
	}

	public Document getDocument() {
		return (Document) getSource();
	}

	public Throwable getException() {
		// Throws NullPointerException if built with a null transaction event, as does
		// getServerEvent.
		return event.getException();
	}

	public ServerEvent getServerEvent() {
		return event.getEvent();
	}

	@Override
	public boolean rootPropagate() {
		return false;
	}
}

/*
 * A down-propagating init event for a document that can carry the transaction event which started
 * it; getStartTransactionResult returns null when there is none, otherwise that event's result.
 */
package so.kernel.core.events;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.TransactionEvent;

public class DocumentInitEvent extends DownPropagateEvent {

	private static final long serialVersionUID = -5551557253758664280L;
	/**
	 * Stays null when the one-argument constructor is used.
	 */
	private TransactionEvent startTransactionEvent;

	public DocumentInitEvent(Document doc, TransactionEvent startTransactionEvent) {
		super(doc, EventConstants.DOCUMENT_INIT_ID);
		this.startTransactionEvent = startTransactionEvent;
	}

	public DocumentInitEvent(Document doc) {
		this(doc, null);
	}

	public TransactionEvent getStartTransactionEvent() {
		return startTransactionEvent;
	}

	public DataSet getStartTransactionResult() {
		if (startTransactionEvent == null) {
			return null;
		}
		return startTransactionEvent.getResult();
	}
}

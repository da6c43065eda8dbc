/*
 * Asks for a document to be closed; getDocument casts the source back to Document, and
 * rootPropagate returns false.
 */
package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class DoCloseEvent extends KernelEvent {

	private static final long serialVersionUID = 3680085694521159630L;

	public DoCloseEvent(Document doc) {
		super(doc, EventConstants.DO_CLOSE_ID);
	}

	public Document getDocument() {
		return (Document) getSource();
	}

	@Override
	public boolean rootPropagate() {
		return false;
	}
}

/*
 * A kernel event with the document-imported id on any source object.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class DocumentImportedEvent extends KernelEvent {

	private static final long serialVersionUID = 7961411431419253591L;

	public DocumentImportedEvent(Object source) {
		super(source, EventConstants.DOCUMENT_IMPORTED_EVENT_ID);
	}
}

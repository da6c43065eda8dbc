/*
 * A down-propagating event started at a document with the verify id.
 */
package so.kernel.core.events;

import so.kernel.core.Document;

public class DocumentVerifyEvent extends DownPropagateEvent {

	private static final long serialVersionUID = -2331622038762517398L;

	public DocumentVerifyEvent(Document doc) {
		super(doc, EventConstants.DOCUMENT_VERIFY_ID);
	}
}

/*
 * A down-propagating event started at a document with the always-verify id.
 */
package so.kernel.core.events;

import so.kernel.core.Document;

public class DocumentAlwaysVerifyEvent extends DownPropagateEvent {

	private static final long serialVersionUID = 3639773124880168040L;

	public DocumentAlwaysVerifyEvent(Document doc) {
		super(doc, EventConstants.DOCUMENT_ALWAYS_VERIFY_ID);
	}
}

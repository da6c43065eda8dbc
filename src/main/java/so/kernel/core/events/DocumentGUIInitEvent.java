/*
 * A down-propagating event started at a document with the GUI-init id.
 */
package so.kernel.core.events;

import so.kernel.core.Document;

public class DocumentGUIInitEvent extends DownPropagateEvent {

	private static final long serialVersionUID = -350838141955964080L;

	public DocumentGUIInitEvent(Document doc) {
		super(doc, EventConstants.DOCUMENT_GUI_INIT_ID);
	}
}

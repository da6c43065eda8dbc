/*
 * Reports a value imported into a data field from a search result item; getResutlDoc reads the
 * result's document from the item on each call.
 */
package so.kernel.core.events;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.search.ResultItem;

public class AttachedFinderImportEvent extends KernelEvent {

	private static final long serialVersionUID = 5704413939758498353L;
	private final ResultItem item;
	private final Object value;

	public AttachedFinderImportEvent(DataField source, ResultItem item, Object value) {
		super(source, EventConstants.ATTACHED_FINDER_IMPORT_ID);
		this.item = item;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public DataSet getResutlDoc() {
		// Throws NullPointerException if the event was built with a null item.
		return item.getDocument();
	}
}

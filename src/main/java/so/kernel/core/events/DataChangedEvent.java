/*
 * Wraps a property change on a Data object as a rule event with the data-changed id; subclasses
 * can pass their own id through the protected constructor.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

public class DataChangedEvent extends PropertyChangeRuleEvent {

	private static final long serialVersionUID = -1269610747976621405L;

	public static DataChangedEvent getSomeEvent(Data source) {
		// Builds a generic change of property Content from TRUE to FALSE, so callers can fire the
		// event without real old and new values.
		PropertyChangeEvent evt = new PropertyChangeEvent(source, "Content", Boolean.TRUE, Boolean.FALSE);
		return new DataChangedEvent(source, evt);
	}

	public DataChangedEvent(Data source, PropertyChangeEvent evt) {
		this(source, evt, EventConstants.DATA_CHANGED_ID);
	}

	protected DataChangedEvent(Data source, PropertyChangeEvent evt, int id) {
		super(source, evt, id);
	}
}

/*
 * Wraps a property change on a Data object as a vetoable rule event with the data-changing id;
 * subclasses can pass their own id through the protected constructor.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

public class DataChangingEvent extends VetoableChangeRuleEvent {

	private static final long serialVersionUID = -152800759304099415L;

	public static DataChangingEvent getSomeEvent(Data source) {
		// Builds a generic change of property Content from TRUE to FALSE, so callers can fire the
		// event without real values.
		PropertyChangeEvent evt = new PropertyChangeEvent(source, "Content", Boolean.TRUE, Boolean.FALSE);
		return new DataChangingEvent(source, evt);
	}

	public DataChangingEvent(Data source, PropertyChangeEvent evt) {
		this(source, evt, EventConstants.DATA_CHANGING_ID);
	}

	protected DataChangingEvent(Data source, PropertyChangeEvent evt, int id) {
		super(source, evt, id);
	}
}

/*
 * A property-change rule event on a Data object with the init id, whose rootPropagate returns
 * false, unlike DataVerify.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

public class DataInitEvent extends PropertyChangeRuleEvent {

	private static final long serialVersionUID = -9187794535236173040L;

	public DataInitEvent(Data source, PropertyChangeEvent evt) {
		super(source, evt, EventConstants.DATA_INIT_ID);
	}

	@Override
	public boolean rootPropagate() {
		return false;
	}
}

/*
 * A property-change rule event on a Data object with the GUI-init id, whose rootPropagate returns
 * false, unlike DataVerify.
 */
package so.kernel.core.events;

import java.beans.PropertyChangeEvent;

import so.kernel.core.Data;

public class DataGUIInitEvent extends PropertyChangeRuleEvent {

	private static final long serialVersionUID = 4325445854493045792L;

	public DataGUIInitEvent(Data source, PropertyChangeEvent evt) {
		super(source, evt, EventConstants.DATA_GUI_INIT_ID);
	}

	@Override
	public boolean rootPropagate() {
		return false;
	}
}

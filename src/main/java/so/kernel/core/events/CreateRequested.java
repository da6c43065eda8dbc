/*
 * An OpenRequested event for a keys data set, tagged with the CREATE_REQUESTED id.
 */
package so.kernel.core.events;

import so.kernel.core.DataSet;

public class CreateRequested extends OpenRequested {

	private static final long serialVersionUID = 1294854200790826881L;

	public CreateRequested(Object source, DataSet keys) {
		super(source, keys, EventConstants.CREATE_REQUESTED);
	}
}

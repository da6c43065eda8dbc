/*
 * An OpenRequested event for a keys data set, tagged with the DELETE_REQUESTED id.
 */
package so.kernel.core.events;

import so.kernel.core.DataSet;

public class DeleteRequested extends OpenRequested {

	private static final long serialVersionUID = 2138165958505665763L;

	public DeleteRequested(Object source, DataSet keys) {
		super(source, keys, EventConstants.DELETE_REQUESTED);
	}
}

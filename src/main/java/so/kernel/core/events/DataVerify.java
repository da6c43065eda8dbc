/*
 * A kernel event on a Data object with the data-verify id whose rootPropagate returns true.
 */
package so.kernel.core.events;

import so.kernel.core.Data;
import so.kernel.core.KernelEvent;

public class DataVerify extends KernelEvent {

	private static final long serialVersionUID = 6240452381219793713L;

	public DataVerify(Data data) {
		super(data, EventConstants.DATA_VERIFY_ID);
	}

	@Override
	public boolean rootPropagate() {
		return true;
	}
}

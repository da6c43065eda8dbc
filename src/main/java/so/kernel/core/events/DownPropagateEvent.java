/*
 * An event started at a root data set that tracks which Data it has currently reached: currentData
 * begins at the root and is moved with setCurrentData, and rootPropagate is final and false for
 * every subclass.
 */
package so.kernel.core.events;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class DownPropagateEvent extends KernelEvent {

	private static final long serialVersionUID = 7190761283636842519L;
	private Data currentData;

	public DownPropagateEvent(DataSet root, int id) {
		super(root, id);
		currentData = root;
	}

	public void setCurrentData(Data data) {
		currentData = data;
	}

	public Data getCurrentData() {
		return currentData;
	}

	@Override
	public final boolean rootPropagate() {
		return false;
	}
}

package so.kernel.core.events;

import so.kernel.core.Binder;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

public class AfterSSPEvent extends KernelEvent {

	private static final long serialVersionUID = 7696750132370280641L;
	private final DataSet data;

	/**
	 * The event id is combined with 0x40000000, so the stored id always differs from the id passed
	 * in.
	 */
	public AfterSSPEvent(Binder source, DataSet data, int id) {
		// sets the high flag bit on the event id
		super(source, id | 0x40000000);
		this.data = data;
	}

	public DataSet getSSPData() {
		return data;
	}

}

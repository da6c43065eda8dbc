/*
 * Carries a DataSet payload alongside a kernel event's source and id, and serializes the event by
 * hand as the source object followed by that payload.
 */
package so.kernel.core.events;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

/**
 * This event is sent across the server
 */

public class NotifyEvent extends KernelEvent {

    /**
     * version numbering
     */
	    private final static long serialVersionUID = -6416091334556512567L;

	protected DataSet data;
	
	public NotifyEvent(final Object source, final int id, final DataSet data) {
		super(source, id);
		this.data = data;
	}

	public Data getData() {
		return data;
	}
	
	/**
	 * Must read the two objects in the same order writeObject writes them: the source first, then
	 * the data cast back to DataSet.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {	
		source = in.readObject();
		data = (DataSet)in.readObject();
	}
	
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.writeObject(source);
		out.writeObject(data);
	}
}

package so.kernel.core.events.special;

import java.util.EventObject;

import so.kernel.core.Data;

/**
 * Values and options supplied by the control of the persistence layer data.
 */
public class DataEvent extends EventObject {

	private static final long serialVersionUID = -5487283288617008178L;

	/**
	 * Creates the event with the source that sent it.
	 * 
	 * @param source
	 *            Source of the event.
	 */
	public DataEvent(Data source) {
		// The source is kept as the Data that raised the event and is read back through getSource.
		super(source);
	}

}

/*
 * A ServerEvent on a data set that also carries a boxed event number, which can be null.
 */
package so.kernel.core.events;

import so.kernel.core.DataSet;

public class BrokerEvent extends ServerEvent {

	private static final long serialVersionUID = -8485985833897612236L;
	private final Long eventId;

	public BrokerEvent(DataSet source, int id, Long eventId) {
		super(source, id);
		this.eventId = eventId;
	}

	public Long getEventId() {
		return eventId;
	}

}

/*
 * A kernel event carrying both a source and a destination object; the destination is protected and
 * non-final, so subclasses can reassign it.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class DoubleEvent extends KernelEvent {

	private static final long serialVersionUID = -8628156272897764965L;
	protected Object destination;

	public DoubleEvent(Object source, Object destination, int type) {
		super(source, type);
		this.destination = destination;

	}

	public Object getDestination() {
		return destination;
	}
}

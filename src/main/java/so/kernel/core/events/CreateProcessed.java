/*
 * A kernel event with the fixed CREATE_PROCESSED id on any source object.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class CreateProcessed extends KernelEvent {

	private static final long serialVersionUID = 9157912697042783150L;

	public CreateProcessed(Object source) {
		super(source, EventConstants.CREATE_PROCESSED);
	}
}

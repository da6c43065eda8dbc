package so.kernel.core.events.special;

import java.util.EventObject;

import so.kernel.core.MessageContainer;

/**
 * With header and body events.
 */
public class MessageContainerEvent extends EventObject {

	private static final long serialVersionUID = 2296019652905213040L;

	/**
	 * Creates an event with the message container that detected the
	 * alteration.
	 * 
	 * @param msgContainer
	 *            MessageContainer with the new event.
	 */
	public MessageContainerEvent(MessageContainer msgContainer) {
		// Listeners read the new or removed message through getSource, cast back to
		// MessageContainer.
		super(msgContainer);
	}

}

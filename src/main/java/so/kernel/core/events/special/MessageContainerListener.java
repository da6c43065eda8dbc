package so.kernel.core.events.special;

import java.util.EventListener;

/**
 * The listener that allows the client layer to control the events that are
 * distributed on each server.
 */
public interface MessageContainerListener extends EventListener {

	/**
	 * A new event was added to be forwarded to the client layer. The
	 * MessageContainerEvent has a messageContainer reference from which you can
	 * get the new event.
	 * 
	 * @param evt
	 *            Event that originated the notification of this event. This
	 *            event source may have provided.
	 */
	 void messageAdded(MessageContainerEvent evt);

	/**
	 * A new event was removed on the transfer container. This is an
	 * unproductive event. In other words, even doing anything with the data
	 * source that reference this event will get back the same treatment, except
	 * when there is some rule server that still dependent on the discarded
	 * event.
	 * 
	 * @param evt
	 *            Event that originated the notification of this event. This
	 *            event source may have provided.
	 */
	void messageRemoved(MessageContainerEvent evt);
}

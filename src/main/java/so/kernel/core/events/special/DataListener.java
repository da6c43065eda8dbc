package so.kernel.core.events.special;

import java.util.EventListener;

import so.kernel.core.Data;
import so.kernel.core.KernelEvent;

/**
 * The listener that allows the client layer to control the persistence layer
 * data.
 */
public interface DataListener extends EventListener {

	/**
	 * Using the information passed on this call, the client layer can prepare
	 * an object to receive a future message (as events satisfy already
	 * preloaded). Typical is that this preloaded information already exist in
	 * this layer, but as the layout can ignore the message this has to be
	 * prepared on demand. Note that during the preparation the layer can the
	 * object send other events that satisfy and prepare these objects to
	 * receive these events.
	 * 
	 * @param ds
	 *            Event that originated the notification of this event. This
	 *            event source may have provided.
	 * @param msg
	 *            Event to be prepared. The preparation is based on the data
	 *            present in the event received.
	 * 
	 * @return Returns true if the client layer attended the message, otherwise
	 *         returns false and the layer will use default behavior.
	 */
	boolean prepareMessageToClear(Data ds, KernelEvent msg);

	/**
	 * All terminals were warned of what is happening on the server. Now the
	 * terminal must finish processing the events forwarded from the server.
	 * This event tells the listener which he must release the objects that were
	 * loaded with the <code>prepareMessageToClear</code> method because the
	 * processing of the messages these objects are required.
	 * 
	 * @param msg
	 *            Event for which no longer need to object prepared to receive
	 *            the event.
	 * 
	 * @return Returns true if the client layer attended the message, otherwise
	 *         returns false and the layer will use default behavior.
	 */
	boolean clearMessage(KernelEvent msg);
}

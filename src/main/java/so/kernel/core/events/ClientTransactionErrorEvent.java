/*
 * Reports a client transaction error carrying either a Throwable or a message; each constructor
 * sets one and leaves the other null, and the event is built with an id only, without a source.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

public class ClientTransactionErrorEvent extends KernelEvent {

	private static final long serialVersionUID = 9128524308060202021L;
	/**
	 * Transaction error exception
	 */
	private Throwable myThrowable = null;
	/**
	 * Transaction error message
	 */
	private String myMessage = null;

	public ClientTransactionErrorEvent(Throwable t) {
		super(EventConstants.CLIENT_TRANSACTION_ERROR_EVENT);
		myThrowable = t;
	}

	public ClientTransactionErrorEvent(String s) {
		super(EventConstants.CLIENT_TRANSACTION_ERROR_EVENT);
		myMessage = s;
	}

	/**
	 * Return Throwable of error
	 */
	public Throwable getMyThrowable() {
		return myThrowable;
	}

	/**
	 * Return message of error
	 */
	public String getMyMessage() {
		return myMessage;
	}
}

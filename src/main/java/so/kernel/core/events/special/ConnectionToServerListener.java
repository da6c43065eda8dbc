package so.kernel.core.events.special;

import java.util.EventListener;

import so.kernel.core.ConnectionToServer;

/**
 * Allows receiving notifications of events with the server.
 */
public interface ConnectionToServerListener extends EventListener {

	/**
	 * There are no connections open to the server and the tool should keep the
	 * GUI of the client. Whenever the tool needs to connect to the server, it
	 * should follow a procedure similar to the one performed during
	 * initialization.
	 * 
	 * @param event
	 *            Event that originated the notification of this event. This
	 *            event may come from the currently active connection.
	 */
	void connect(ConnectionToServer event);

	/**
	 * The disconnection with the server, it is understood that the tool should
	 * discard the GUI of the client. Does not displayed any message to the user
	 * and the tool ends internally with the same.
	 * 
	 * @param event
	 *            Event that originated the notification of this event. This
	 *            event may come from the currently active connection.
	 */
	void disconnect(ConnectionToServer event);

	/**
	 * The tool does a user login on a server connection.
	 * 
	 * @param event
	 *            Event that originated the notification of this event. This
	 *            event may come from the currently active connection.
	 */
	void login(ConnectionToServer event);

	/**
	 * The tool log off of any user on a server connection.
	 * 
	 * @param event
	 *            Event that originated the notification of this event. This
	 *            event may come from the currently active connection.
	 */
	void logoff(ConnectionToServer event);
}

package so.rmi.transport;

import java.net.Socket;

/**
 * Serves one accepted connection, or refuses it.
 */
public interface Handler {
	void run(Socket socket);
	/**
	 * The refusing alternative to run; it is given no socket.
	 */
	void reject();
}

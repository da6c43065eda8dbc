package so.kernel.core.events.special;

/**
 * Information about an event regarding the tool connection to the server.
 */
public class ConnectionToServerEvent {

	/**
	 * Carries no state, so listeners learn nothing from the instance itself.
	 */
	public ConnectionToServerEvent() {
	}
}

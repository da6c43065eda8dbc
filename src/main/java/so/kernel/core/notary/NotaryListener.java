package so.kernel.core.notary;

/**
 * Receives state changes from a notary service.
 */
public interface NotaryListener {

	/**
	 * 
	 * @param notary origin instance of notary service.
	 * @param event msg notary state. 
	 */
	public void stateChanged(Object notary, Object event);

}

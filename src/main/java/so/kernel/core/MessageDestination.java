package so.kernel.core;

/**
 * This interface defines MessageDestinations, the places messages are delivered to.
 * Destinations can be attached to each other and shadowed so the same destination
 * can be used at different positions.
 *
 * @see MessageContainer
 * @see MessageSource
 */
public interface MessageDestination
{

	/**
	 * Invoked if the message type connected to this MessageDestination changes.
	 *
	 * @param oldMessageType - the old message type
	 */
	 public void messageTypeChanged(int oldMessageType);


	/**
	 * Inserts the specified MessageDestination as destination. Old destinations remain unmodified.
	 *
	 * @param md - the specified MessageDestination should be added to the destinations.
	 *
	 * @return the MessageDestination that was actually set.
	 * @see MessageContainer
	 */
	public MessageDestination attach(MessageDestination md);

	/**
	 * Returns all destinations used by this MessageDestination.
	 *
	 * @return the destinations
	 */
	public MessageDestination[] getAllDestinations();


	/**
	 * Returns if the MessageDestination already exists.
	 *
	 * @param md - the specified MessageDestination
	 *
	 * @return <code>true</code> if the MessageDestination exists, <code>false</code> otherwise.
	 */
	public boolean hasDestination(MessageDestination md);


	/**
	 * Returns the shadow source of this MessageDestination.
	 */
	public MessageDestination getShadowSource();

	
	/**
	 * Returns the shadow source of the given MessageDestination.
	 */
	public MessageDestination getShadowSource(MessageDestination md);
	
	/**
	 * Returns a shadow of the MessageDestination. This may be used if a MessageDestination
	 * should be used at different positions in the data structure.
	 */
	public MessageDestination shadow();	

	/**
	 * Returns the status of this MessageDestination.
	 */
	public int getStatus();

	/**
	 * Counts how often this destination is used as a clean destination; increments and decrements
	 * must stay paired.
	 */
	public void incUsedAsCleanDest();
	public void decUsedAsCleanDest();

	/**
	 * Returns the visual document of this MessageDestination.
	 */
	public VDInterface getVisualDocument();

	/**
	 * Returns the document this MessageDestination spans.
	 *
	 * @return the Document.
	 */
	public Document getDocument();
	
	/**
	 * Jumps to this MessageDestination.
	 */
	public void jump();

	/* time in milliseconds we have last been used.
	 */
	public long myLastUsage();

}

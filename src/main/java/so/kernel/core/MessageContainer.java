package so.kernel.core;

import java.io.IOException;
import java.util.Enumeration;

import so.kernel.core.events.special.MessageContainerListener;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * Containers extend this class to receive messages from message sources.
 * Every stored message is kept together with its MessageDestination and
 * the KernelEvent it was created for.
 *
 * @see MessageDestination
 */
public abstract class MessageContainer implements DesktopObject
{

//---Listener--------------------------------------------------------------------------
	/**
	 * Add a MessageContainerListener to this container
	 *
	 * @param mcl - the MessageContainerListener
	 */
	public abstract void addMessageContainerListener(MessageContainerListener mcl);

	/**
	 * Removes the specified MessageContainerListener.
	 *
	 * @param mcl - the MessageContainerListener
	 */
	public abstract void removeMessageContainerListener(MessageContainerListener mcl);

//---Manage Messages-------------------------------------------------------------------
	/**
	 * Adds a message to the container.
	 *
	 * @param dest - destination the message should be added to (
	 *        can be null if not used within containers content.)
	 * @param message - the message
	 * @param source - the source of the message
	 * @param evt - the source event (can be null if not used within containers content)
	 */
	protected abstract void addMessage(MessageDestination dest, Message message, MessageDestination source, KernelEvent evt);

	/**
	 * Returns the messages.
	 *
	 * @return the <code>Enumeration</code>
	 */
	public abstract Enumeration<Message> getMessages();

	/**
	 * Returns a message at the specified index.
	 *
	 * @param position the index
	 * @return the message
	 */
	public abstract Message getMessageAt(int position);

	/**
	 * Returns the number of messages stored in the container
	 *
	 * @return the number of messages
	 */
	public abstract int getMessageSize();

	/**
	 * Returns the <code>MessageDestinations</code> associated with
	 * the specified messages in the containers content.
	 *
	 * @return the <code>Enumeration</code> containing the MessageDestinations
	 */
	public abstract Enumeration<MessageDestination> getMessageDestinations();

	/**
	 * Returns a <code>MessageDestination</code> associated with
	 * the specified message in the containers content.
	 *
	 * @param position the index
	 * @return the MessageDestination
	 */
	public abstract MessageDestination getMessageDestinationAt(int position);

	/**
	 * Returns the <code>KernelEvent</code> associated with
	 * the specified messages in the containers content.
	 *
	 * @return the <code>Enumeration</code> containing the KernelEvents
	 */
	public abstract Enumeration<KernelEvent> getMessageEvents();

	/**
	 * Returns a <code>KernelEvent</code> associated with
	 * the specified message in the containers content.
	 *
	 * @param position the index
	 * @return the KernelEvent
	 */
	public abstract KernelEvent getMessageEventAt(int position);

	/*
	 * Clears all messages created for the specified event.
	 */
	protected abstract void clearMessages1(KernelEvent evt);

	/*
	 * Clears all messages of the specified destination.
	 */
	protected abstract void clearMessages0(MessageDestination md);

	/**
	 * Clears only messages of this destination that were created for this event.
	 */
	protected abstract void clearMessages0(MessageDestination md, KernelEvent evt);

	/**
	 * Ignores the warning at the specified index.
	 *
	 * @param index - the index of the message
	 */
	public abstract void ignoreWarning(int index);

	/**
	 * Clears the information message at the specified index.
	 *
	 * @param index - the index of the message
	 */
	public abstract void clearInformation(int index);

	/**
	 * Resets the ignore status of all messages that are warnings with
	 * ignored status.
	 */
	public abstract void resetIgnoredWarnings();

	/**
	 * Returns wether this container contains errors.
	 *
	 * @return <code>true</code> if the container contains errors (highest type) <code>false</code>otherwise
	 */
	public abstract boolean hasErrors();

	/**
	 * Returns wether the container has messages.
	 *
	 * @return <code>true</code> if the container has messages, <code>false</code>otherwise
	 */
	public abstract boolean hasMessages();


	/**
	 * Returns the highest message type stored at any message destination.
	 *
	 * @return the type of the message.
	 * @see Message#NOTHING
	 * @see Message#INFORMATION
	 * @see Message#IGNORED_WARNING
	 * @see Message#WARNING
	 * @see Message#ERROR
	 */
	public abstract int highestMessageType();

	/**
	 * Returns the highest message type stored at the specified message destination.
	 *
	 * @return the type of the message.
	 * @see Message#NOTHING
	 * @see Message#INFORMATION
	 * @see Message#IGNORED_WARNING
	 * @see Message#WARNING
	 * @see Message#ERROR
	 */
	public abstract int highestMessageType(MessageDestination md);
//---I/O-------------------------------------------------------------------------------
	/**
	 * Messages are not saved with the desktop.
	 */
	public void saveDesktop(DesktopOutputStream sos) throws IOException
	{

	}

	/**
	 * Messages are never restored, so a loaded container starts empty.
	 */
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException
	{

	}

} // End of class

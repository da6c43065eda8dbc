/*
 * Base class for kernel rules: execute runs the two apply hooks, which are empty here and meant to
 * be overridden, and runs them under the rule's own lock for FinalVerification events. The many
 * message helpers build an ERROR, WARNING or INFORMATION Message and pass it through setMessage to
 * the document of the destination. Overloads that take no event use myEvent, which
 * attachDefaultMessageEvent fills. One shared anonymous instance can be fetched and recognised by
 * identity.
 */
package so.kernel.core;

import so.i18n.IntlObj;
import so.kernel.core.events.EventConstants;
import so.kernel.core.events.FinalVerification;

public class Rule implements RuleInterface, Cloneable, MessageSource {
	/**
	 * Single shared instance; isAnonymousRule compares references, so no other Rule object ever
	 * counts as anonymous, however it is built.
	 */
	private final static Rule ANONYMOUS_RULE= new Rule();
	
	/**
	 * Event handed to the document by every message overload that has no KernelEvent parameter; it
	 * starts as IMPOSSIBLE_EVENT until attachDefaultMessageEvent replaces or extends it.
	 */
	protected KernelEvent myEvent= KernelEventConstants.IMPOSSIBLE_EVENT;
	
	/**
	 * call apply() and apply(KernelEvent); for a FinalVerification event both calls are made
	 * while holding the rule's lock.
	 */
	@Override
	public final void execute(KernelEvent e){
		// Other events run the same two hooks without the lock, so they can overlap each other and
		// a FinalVerification run on the same rule; in both branches apply() runs before apply(e).
		if(e instanceof FinalVerification){
			synchronized(this){
				apply();
				apply(e);
			}
		}
		else{
			apply();
			apply(e);
		}
	}
	
	/**
	 * Set the message on the document of dest, using dest as the clean check destination
	 */
	@Override
	public void setMessage(final MessageDestination dest, final Message msg,	final KernelEvent e) {
		setMessage(dest, msg, dest, e);
	}
	
	/**
	 * Set the message on the document of dest, if any, with the given clean check destination
	 */
	public void setMessage(final MessageDestination dest, final Message msg, final MessageDestination cleanCheck, final KernelEvent e) {
		final Document d= dest.getDocument();
		// With no document on dest the message is dropped without any error, so callers cannot
		// tell whether it was recorded.
		if(d != null){
			d.addMessage(dest, msg, cleanCheck, e);	
		}
	}
	
	/**
	 * The overloads below differ only in level, text type (String or IntlObj), optional help text
	 * and optional cleanCheck; those without cleanCheck go through the three-argument setMessage,
	 * which uses dest itself.
	 */
	@Override
	public void setError(final MessageDestination dest, final String msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg), e);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg), e);
	}
	
	public void setError(final MessageDestination dest, final String msg, final MessageDestination cleanCheck, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg), cleanCheck, e);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final MessageDestination cleanCheck, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg), cleanCheck, e);
	}
	
	@Override
	public void setError(final MessageDestination dest, final String msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg, help), e);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg, help), e);
	}
	
	public void setError(final MessageDestination dest, final String msg, final String help, final MessageDestination cleanCheck, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg, help), cleanCheck, e);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final String help, final MessageDestination cleanCheck, final KernelEvent e) {
		setMessage(dest, new Message(Message.ERROR, msg, help), cleanCheck, e);
	}
	
	/**
	 * From here on the overloads take no event and pass myEvent, so they report against whatever
	 * attachDefaultMessageEvent has set, or IMPOSSIBLE_EVENT if it was never called.
	 */
	public void setError(final MessageDestination dest, final String msg) {
		setMessage(dest, new Message(Message.ERROR, msg), myEvent);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg) {
		setMessage(dest, new Message(Message.ERROR, msg), myEvent);
	}
	
	public void setError(final MessageDestination dest, final String msg, final MessageDestination cleanCheck) {
		setMessage(dest, new Message(Message.ERROR, msg), cleanCheck, myEvent);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final MessageDestination cleanCheck) {
		setMessage(dest, new Message(Message.ERROR, msg), cleanCheck, myEvent);
	}
	
	public void setError(final MessageDestination dest, final String msg, final String help) {
		setMessage(dest, new Message(Message.ERROR, msg, help), myEvent);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final String help) {
		setMessage(dest, new Message(Message.ERROR, msg, help), myEvent);
	}
	
	public void setError(final MessageDestination dest, final String msg, final String help, final MessageDestination cleanCheck) {
		setMessage(dest, new Message(Message.ERROR, msg, help), cleanCheck, myEvent);
	}
	
	public void setError(final MessageDestination dest, final IntlObj msg, final String help, final MessageDestination cleanCheck) {
		setMessage(dest, new Message(Message.ERROR, msg, help), cleanCheck, myEvent);
	}
	
	/**
	 * Warnings have no cleanCheck overloads, so a warning always uses dest as its clean check
	 * destination.
	 */
	@Override
	public void setWarning(final MessageDestination dest, final String msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.WARNING, msg), e);
	}
	
	public void setWarning(final MessageDestination dest, final IntlObj msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.WARNING, msg), e);
	}
	
	@Override
	public void setWarning(final MessageDestination dest, final String msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.WARNING, msg, help), e);
	}
	
	public void setWarning(final MessageDestination dest, final IntlObj msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.WARNING, msg, help), e);
	}
	
	public void setWarning(final MessageDestination dest, final String msg) {
		setMessage(dest, new Message(Message.WARNING, msg), myEvent);
	}
	
	public void setWarning(final MessageDestination dest, final IntlObj msg) {
		setMessage(dest, new Message(Message.WARNING, msg), myEvent);
	}
	
	public void setWarning(final MessageDestination dest, final String msg, final String help) {
		setMessage(dest, new Message(Message.WARNING, msg, help), myEvent);
	}
	
	public void setWarning(final MessageDestination dest, final IntlObj msg, final String help) {
		setMessage(dest, new Message(Message.WARNING, msg, help), myEvent);
	}
	
	/**
	 * As with warnings, information messages always use dest as the clean check destination.
	 */
	@Override
	public void setInformation(final MessageDestination dest, final String msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.INFORMATION, msg), e);
	}
	
	public void setInformation(final MessageDestination dest, final IntlObj msg, final KernelEvent e) {
		setMessage(dest, new Message(Message.INFORMATION, msg), e);
	}
	
	@Override
	public void setInformation(final MessageDestination dest, final String msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.INFORMATION, msg, help), e);
	}
	
	public void setInformation(final MessageDestination dest, final IntlObj msg, final String help, final KernelEvent e) {
		setMessage(dest, new Message(Message.INFORMATION, msg, help), e);
	}
	
	public void setInformation(final MessageDestination dest, final String msg) {
		setMessage(dest, new Message(Message.INFORMATION, msg), myEvent);
	}
	
	public void setInformation(final MessageDestination dest, final IntlObj msg) {
		setMessage(dest, new Message(Message.INFORMATION, msg), myEvent);
	}
	
	public void setInformation(final MessageDestination dest, final String msg, final String help) {
		setMessage(dest, new Message(Message.INFORMATION, msg, help), myEvent);
	}
	
	public void setInformation(final MessageDestination dest, final IntlObj msg, final String help) {
		setMessage(dest, new Message(Message.INFORMATION, msg, help), myEvent);
	}
	
	/** execute a rule code **/
	protected void apply() {
	}

	/** execute a rule code according to the event caller **/
	protected void apply(final KernelEvent e) {
	}

	/**
	 * Three cases: an impossible e is stored as it is, which resets myEvent; otherwise, if myEvent
	 * is still impossible, a clone of e replaces it; otherwise a clone of e is attached to the
	 * current myEvent. Example: starting from IMPOSSIBLE_EVENT, calls with A and then B leave a
	 * clone of A with a clone of B attached, and a later impossible event replaces the whole
	 * chain.
	 */
	public void attachDefaultMessageEvent(final KernelEvent e) {
		if (e.getID() == EventConstants.EVENT_IMPOSSIBLE) {
			myEvent= e;
		}
		else if (myEvent.getID() == EventConstants.EVENT_IMPOSSIBLE) {
			myEvent= (KernelEvent)e.clone();
		}
		else {
			myEvent.attach((KernelEvent)e.clone());
		}
	}
	
	/**
	 * The first element's shadow is the head, and each later shadow is attached to it in order. An
	 * empty argument list returns null, and a null first element throws NullPointerException.
	 */
	public static MessageDestination getList(final MessageDestination... list) {
		if (list.length == 0) return null;
		MessageDestination result= list[0].shadow();
		for (int i= 1; i < list.length; i ++){
			result.attach(list[i].shadow());
		}
		return result;
	}

	/********************************************************************************************
	 *
	 * ANONYMOUS RULE FUNCTOR
	 *
	 ******************************************************************************************/
	public static boolean isAnonymousRule(final Rule r) {
		return r == ANONYMOUS_RULE;
	}

	public static Rule getAnonymousRule() {
		return ANONYMOUS_RULE;
	}
}

package so.kernel.core.events;

import so.kernel.core.KernelEvent;

/**
 * An event that must be dispatched when the user changes focus in the
 * document. The event called is that of the blurring item. BAG catches the
 * event when the focus has changed and sends it down.
 */

public class FocusChanged extends KernelEvent {
/**
 * Fixed serial version.
 */
private final static long serialVersionUID=-451768972999648544L;
	/**
	 * The source is the item losing focus.
	 */
	public FocusChanged(Object source) {
        // Uses FOCUS_CHANGED_ID (256).
        super(source,so.kernel.core.events.EventConstants.FOCUS_CHANGED_ID);
    }
}

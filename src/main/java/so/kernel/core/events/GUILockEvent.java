package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

/**
 * 
 * A GUILockEvent is the event issued to instruct  a Document to lock up the GUI
 * for editting. Bag is required to always respect this call. 
 */

public class GUILockEvent extends KernelEvent {
/**
 * Fixed serial version.
 */
private final static long serialVersionUID=5752900459488547972L;
	    
    /** Construct a GUILockEvent. set the document as the source of the event */
    public GUILockEvent(Document src) {
        // Uses GUI_LOCK_ID (81).
        super(src,so.kernel.core.events.EventConstants.GUI_LOCK_ID);
    }

    /**
     * Returns false so the event is not propagated to the root.
     */
    public boolean rootPropagate() {
        // Keeps the lock limited to this document.
        return false;
    }
    
	/**
	 * The cast is guaranteed by the constructor parameter type.
	 */
	public Document getDocument() {
        // Returns the source document.
        return ((Document) this.getSource());
        }
}

package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

/**
 * 
 * A GUIPartUnlockEvent is the event issued to unlock the GUI partially for
 * editting. This unconditionally instructs Bag to unlock the GUI partially
 * for editting. This event is specific to operations. 
 * 
 * For full unlock there is GUIFullUnlockEvent.java
 * 
 * 
 */

public class GUIPartUnlockEvent extends KernelEvent {
/**
 * Fixed serial version.
 */
private final static long serialVersionUID=3206621830400419810L;
	    
    /** Construct a PartUnlockEvent. set the document as the source of the event */
    public GUIPartUnlockEvent(Document src) {
        // Uses GUI_PART_UNLOCK_ID (85), distinct from the full unlock (84).
        super(src,so.kernel.core.events.EventConstants.GUI_PART_UNLOCK_ID);
    }

    /**
     * Returns false so the event is not propagated to the root.
     */
    public boolean rootPropagate() {
        // Matches the lock and full-unlock events.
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

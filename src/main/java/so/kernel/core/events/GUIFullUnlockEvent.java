package so.kernel.core.events;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

/**
 * 
 * A GUIFullUnlockEvent is the event issued to unconditionally unlock the GUI
 * (no decision makes).
 * * For semi-unlock there is GUIPartUnlockEvent.java
 * 
 */

public class GUIFullUnlockEvent extends KernelEvent {
/**
 * Fixed serial version.
 */
private final static long serialVersionUID=-4087207084410546371L;
	    
    /** Construct a GUIFullUnlockEvent. set the document as the source of the event */
    public GUIFullUnlockEvent(Document src) {
        // Uses GUI_FULL_UNLOCK_ID (84).
        super(src,so.kernel.core.events.EventConstants.GUI_FULL_UNLOCK_ID);
    }

    /**
     * Returns false so the event stays with this document and is not propagated to the root.
     */
    public boolean rootPropagate() {
        // Same policy as the lock and partial-unlock events.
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

package so.kernel.core.events;

import so.kernel.core.KernelEvent;

/**
 * This is a class to finalize verification before an operation is sent to the
 * server. This event is dispatched by the GUI on the Document the user is about
 * to send
 */

public class FinalVerification extends KernelEvent {
/**
 * Fixed serial version, needed because events are serialized.
 */
private final static long serialVersionUID=-5405004848800392207L;
    /** 
     * Initialize a Final Verification event
     */
    public FinalVerification(Object source) {
        // ID 49 is shared, so handlers cannot tell this event from other verify events by ID
        // alone.
        super(source, so.kernel.core.events.EventConstants.DOCUMENT_VERIFY_ID);
    }

}

package so.kernel.core.events;

import so.kernel.core.KernelEvent;

/**
 * This signals a dataField about to be made persistent, destroyed, etc. It is
 * dispatched with the FIELD_FINAL_VERIFICATION event id.
 */

public class FieldFinalVerification extends KernelEvent {
/**
 * Fixed serial version; change it only when the serialized form changes incompatibly.
 */
private final static long serialVersionUID=-2632554480001679974L;
    /**
     * The source is unchecked Object; handlers cast it as needed.
     */
    public FieldFinalVerification(Object source) {
        // Fixed to FIELD_FINAL_VERIFICATION (51), not to a caller-supplied ID.
        super(source, so.kernel.core.events.EventConstants.FIELD_FINAL_VERIFICATION);
    }
}

package so.kernel.core.events;

import so.kernel.core.AttachedFinderInfo;
import so.kernel.core.DataField;
import so.kernel.core.Document;
import so.kernel.core.FinderInfo;
import so.kernel.core.KernelEvent;

/**
 * PrepareAttachedFinderEvent.java
 * 
 * The event is used to signal that a certain data should pe prepared to receive
 * the search result
 * 
 */

public class PrepareAttachedFinderEvent extends KernelEvent {
    /**
     * Fixed serial version.
     */
    private final static long serialVersionUID = -3688354648889414654L;

    /**
     * Target document, held separately from the field source.
     */
    private final Document doc;

    /**
     * Where the finder results should go.
     */
    private final FinderInfo info;
    
    /**
     * Settings of the attached finder.
     */
    private final AttachedFinderInfo attachedFinderInfo;

    /**
     * Creates a PrepareAttachedFinderEvent object
     * 
     *@param source the source
     *@param afInfo the attached finder info
     *@param doc the Document to prepare finder to
     *@param nInfo the info to get results to
     */
    public PrepareAttachedFinderEvent(DataField source, AttachedFinderInfo afInfo, Document doc, FinderInfo nInfo) {
        // The field is the source; the ID is fixed to PREPARE_ATTACHED_FINDER_ID (130).
        super(source, EventConstants.PREPARE_ATTACHED_FINDER_ID);

        // None of the arguments are null-checked; all are stored as given.
        this.attachedFinderInfo=afInfo;
        // Document to prepare.
        this.doc = doc;
        // Target info for the results.
        this.info = nInfo;
    }

    /**
     * May be null.
     */
    public Document getDocument() {
        // The field, not the event source.
        return this.doc;
    }

    /**
     * May be null.
     */
    public FinderInfo getFinderInfo() {
        // Returns the stored info.
        return this.info;
    }

    /** get the attached finder info */

    public AttachedFinderInfo getAttachedFinderInfo() {
        // May be null.
        return this.attachedFinderInfo;
    }
}

package so.kernel.core.events;

import so.kernel.Util;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.notary.SignatureRecord;
import so.kernel.core.notary.Signatures;
import so.kernel.core.search.ResultItem;

/**
 * This is dispatched when user is trying to send a document somewhere (usually server). <br>
 * Listeners may collect a result and add signatures to the document before it is sent.
 * When created from the Finder, the selected row's document is available through
 * getFinderSelectedDocument().
 */

public class PrepareDocumentToSendEvent extends KernelEvent {

    /** version numbering */
	    private final static long serialVersionUID=5961209003064230802L;
    // Document to verify before sending
    private Document doc;

    // Operation after sign ops (if any)
    private Operation finalOperation;

    // Result since it's a state editor everythingh must be here
    private DataSet result = null;

    // Flagged as true if user clicks ok on edit
    private boolean haveResult = false;

    /**
     * Set only by the Finder constructor; getFinderSelectedDocument asserts it is not null.
     */
    private ResultItem rItem = null;

    /**
     * Raw bytes stored and returned without copying, so callers share the array.
     */
    private byte[] uaWildcard = null;

    /**
     * Initialize a transport event for the given document and the operation
     * to perform afterwards
     */
    public PrepareDocumentToSendEvent(Document src, Operation finalOperation) {
        // Uses PREPARE_DOCUMENT_TO_SEND_ID (53), not BEFORE_SEND (49).
        super(src, so.kernel.core.events.EventConstants.PREPARE_DOCUMENT_TO_SEND_ID);
        // The document is kept as a typed field as well as the source, so getDocument needs no
        // cast.
        this.doc = src;
        // May be null.
        this.finalOperation = finalOperation;
    }

    /**
     * Constructor for the Finder case; it enables getFinderSelectedDocument.
     */
    public PrepareDocumentToSendEvent(Document src, Operation finalOperation, ResultItem item) {
        // Chained so the ID and document are set the same way.
        this(src, finalOperation);
        // May be null, which makes getFinderSelectedDocument fail its assertion.
        this.rItem = item;
    }

    /**
     * Shares the array without copying; null until set.
     */
    public byte[] getUaWildcard() {
        // Returns the shared array.
        return uaWildcard;
    }

    /**
     * Stores the array without copying.
     */
    public void setUaWildcard(byte[] uaWildcard) {
        // Later changes to the caller's array are visible here.
        this.uaWildcard = uaWildcard;
    }

    /** Obtain selected document from finder */

    public DataSet getFinderSelectedDocument() {
        // Fails the assertion when the event did not come from the Finder.
        Util._assert(rItem != null, "The event PrepareDocumentToSendEvent was not invoked by Finder!");
        // Delegates to the Finder row.
        return rItem.getDocument();
    }

    /**
     * get the operation used.
     */
    public Operation getOperation() {
        // May be null.
        return finalOperation;
    }

    /** Obtain a result list on return */
    public DataSet getResult() {
        // Created lazily, so this method never returns null, and listeners all share one instance.
        if (result == null)
            result = new DataSet();
        // Returns the shared result.
        return result;
    }

    /**
     * Resets both fields together, so the next getResult builds a new set.
     */
    public void clearResult() {
        // Dropped here; a new one is built on the next getResult.
        result = null;
        // Kept consistent with the cleared result.
        haveResult = false;
    }

    /** When knowing to have a result value */
    public void setHaveResult(boolean aValue) {
        // Set independently; getResult does not change it.
        haveResult = aValue;
    }

    /** See whether have result ;-)) */

    public boolean isHaveResult() {
        // False until a listener sets it.
        return haveResult;
    }

    /**
     * Obtain Document used in this event. This is used to simplify document
     * checkings by the entities catching the event
     * 
     * @return a document to be operated, null if it does not matter.
     */
    public Document getDocument() {
        // The same object as the event source.
        return doc;
    }

    // ------- Signatures manipulation ----------

    public Signatures getSignatures() {
        // Throws NullPointerException if the document is null.
        return this.getDocument().getSignatures();
    }

    /**
     * Removes all signatures from the document itself.
     */
    public void clearSignatures() {
        // Delegates to the document's signatures.
        getSignatures().clear();
    }

    /**
     * Adds to the document's signatures.
     */
    public void addSignature(SignatureRecord sig) {
        // Delegates to the document's signatures.
        getSignatures().add(sig);
    }
}

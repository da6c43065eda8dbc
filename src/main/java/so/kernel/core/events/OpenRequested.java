package so.kernel.core.events;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

 /**
 * This is an OpenRequested Event Class is to request the remote side(server)to 
 * to open a given Document from the Server 
 */

public class OpenRequested extends KernelEvent {

    /**
     * Fixed serial version.
     */
    private final static long serialVersionUID = -587686409397664822L;

    /**
     * Final, so it identifies the document to open for the lifetime of the event.
     */
    protected final DataSet keys;

    /**
     * This constructor accepts a source, the keys that identify the document and the event id.
     * 
     * @param source the source of the event.
     * @param keys the keys of the document to be opened.
     * @param eventId the id of the event.
     */
    public OpenRequested(final Object source, final DataSet keys, final int eventId) {
        // The caller chooses the ID, typically READ_REQUESTED or a related request ID.
        super(source, eventId);
        // Not copied; the caller's DataSet is shared.
        this.keys = keys;
    }

    /**
     * May be null if null was passed in.
     */
    public DataSet getKeys() {
        // Returns the shared instance.
        return keys;
    }
}

package so.kernel.core.events;

import so.kernel.core.DataSet;

/**
 * Event to notify that a document is requested to be read
 */
public class ReadRequested
        extends OpenRequested
{
    private static final long serialVersionUID = -3926147391719502278L;

    /**
     * Opens the document with event ID 64; UpdateRequested uses the same base with 66.
     */
    public ReadRequested( Object source, DataSet keys )
    {
        super( source, keys, EventConstants.READ_REQUESTED );
    }

}

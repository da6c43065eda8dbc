package so.kernel.core.events;

import so.kernel.core.DataSet;

/**
 * Event to notify that a document is requested to be updated
 */
public class UpdateRequested
        extends OpenRequested
{
    private static final long serialVersionUID = 6621590212769263145L;

    public UpdateRequested( Object source, DataSet keys )
    {
        // Opens the document with event ID 66; ReadRequested uses 64.
        super( source, keys, EventConstants.UPDATE_REQUESTED );
    }

}

package so.kernel.core.events;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;

/**
 * An event that should notify the QueryManager of changes in the Data
 * between the begin of an operation and the commit of the document.
 * The QueryManager is dependent on this dirty documents.
 */
public class QueryManagerEvent
        extends BrokerEvent
{

    private static final long serialVersionUID = 4563454829080043862L;
    private final KernelEvent event;

    /**
     * Wraps another kernel event; the broker event carries an empty data set as source and takes
     * the wrapped event's ID, so listeners must use getEvent() for the payload.
     */
    public QueryManagerEvent( KernelEvent event, Long eventId )
    {
        super( new DataSet( "" ), event.getID(), eventId );
        this.event = event;

    }

    public KernelEvent getEvent()
    {
        return event;
    }


}

package so.kernel.core.events;

import so.kernel.core.DataSet;

/**
 * This event is sent when a query was delayed.
 */

public class QueryDelayedEvent extends BrokerEvent {

    /**
     * version numbering
     */
    private static final long serialVersionUID = -6316496680539338931L;

    /*
     * result mode/ request result mode gets here too
     */
    public int resultMode = 0;

    /**
     * The id is a Long request identifier passed to BrokerEvent, separate from the int event ID.
     */
    public QueryDelayedEvent(DataSet source, Long id) {
        // The event ID is fixed to QUERY_DELAYED (98); resultMode starts at 0 and is public and
        // mutable.
        super(source, so.kernel.core.events.EventConstants.QUERY_DELAYED, id);
    }
}

/*
 * Turns a server event's errors, or a single given error, into a broker event with the
 * SERVER_RULE_EXCEPTION id and a fresh DataSet as its source. Errors are copied in the base
 * event's order.
 */
package so.kernel.core.events;

import java.util.Enumeration;

import so.kernel.core.DataSet;

/**
 * Event carrying the errors of a server event
 */
public class ServerRuleExceptionEvent
        extends BrokerEvent
{

    private static final long serialVersionUID = -3759357554147641406L;

    public ServerRuleExceptionEvent( ServerEvent baseEvent, Long eventId )
    {
        super( new DataSet( "" ), EventConstants.SERVER_RULE_EXCEPTION, eventId );
        // The hasErrors check skips the enumeration when the base event recorded nothing.
        if ( baseEvent.hasErrors() )
        {
            Enumeration<ServerEvent.ErrorItem> enume = baseEvent.getErrors();
            while ( enume.hasMoreElements() )
            {
                addError( enume.nextElement() );
            }
        }
    }

    public ServerRuleExceptionEvent( ServerEvent.ErrorItem error, Long eventId)
    {
        super(  new DataSet( "" ), EventConstants.SERVER_RULE_EXCEPTION, eventId );
        addError( error );

    }
}

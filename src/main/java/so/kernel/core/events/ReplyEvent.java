/*
 * Wraps a BrokerEvent so a client can read or set its reply code. getReply and setReply pass
 * through to the wrapped event; with no wrapped event, setReply does nothing and getReply gives 0.
 */
package so.kernel.core.events;

import so.kernel.core.KernelEvent;

/**
 * Event notifying that the client has a reply to a request
 */
public class ReplyEvent
        extends KernelEvent
{

    private static final long serialVersionUID = 5798721353549646453L;
    /**
     * Transient, so after deserialization this is null until setBrokerEvent is called, and the
     * reply then reads as 0.
     */
    private transient BrokerEvent event;

    public ReplyEvent( BrokerEvent source )
    {
        super( source, EventConstants.REPLY );
        event = source;

    }

    public ReplyEvent( BrokerEvent source, int id )
    {
        this( source );
        this.id = id;
    }

    public void setReply( int i )
    {
        if ( event != null )
            event.setReply( i );
    }

    public int getReply()
    {
        if ( event != null )
            return event.getReply();
        return 0;
    }

    public void setConsumed( boolean consumed )
    {
        this.consumed = consumed;
    }

    public BrokerEvent getBrokerEvent()
    {
        return event;
    }

    public void setBrokerEvent( BrokerEvent event )
    {
        this.event = event;
    }

}

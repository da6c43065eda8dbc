/*
 * Carries the state of a server-side request beside its source DataSet: a reply status, access
 * ids, recorded errors, a binder shortcut, an optional transaction id, and destination and log
 * DataSets. Rule code adds errors and access ids, and readers use getErrors, hasErrors and
 * checkAccessRight. Only source, status, shortcut, accesses, errors and document info are
 * serialized; readObject rebuilds an empty destination and clears the user id, and the other
 * fields of this class come back at their defaults.
 */
package so.kernel.core.events;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.DocumentInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.UserId;
import so.util.DebugOutput;
import so.util.collections.EnumerationIter;

public class ServerEvent
        extends KernelEvent
{

    private static final long serialVersionUID = 3922811341305853807L;

    protected transient DataSet destination = null;
    protected transient DataSet log = null;
    public transient UserId userId = null;
    /**
     * Holds distinct access ids; setAccesses replaces this list with the caller's list instead of
     * copying it.
     */
    private transient List<Integer> accesses = new ArrayList<Integer>();
    private transient int status = 0;
    private transient List<ErrorItem> errors = null;
    private transient BinderShortcut shortcut = null;
    public ServerEvent( DataSet source, int id )
    {
        super( source, id );
    }

    public ServerEvent( DataSet source, int id, BinderShortcut shortcut )
    {
        super( source, id );
        this.shortcut = shortcut;
    }

    private transient Object instanceId = null;
    private transient DocumentInfo docInfo;
    
    public Object getInstanceId()
    {
        return this.instanceId;
    }

    public void setInstanceId(Object instanceId)
    {
        this.instanceId = instanceId;
    }

    public DocumentInfo getDocInfo()
    {
        return this.docInfo;
    }

    public void setDocInfo(DocumentInfo docInfo)
    {
        this.docInfo = docInfo;
    }

    public void setSource( DataSet source )
    {
        this.source = source;
    }

    public void setID( int id )
    {
        this.id = id;
    }

    public void setConsumed( boolean consumed )
    {
        this.consumed = consumed;
    }

    public void newDestination( Object name )
    {
        this.destination = new DataSet( name );
    }

    public DataSet getDestination()
    {
        return this.destination;
    }

    /**
     * The reply is the status field, so getReply and setReply share the value that is serialized.
     */
    public int getReply()
    {
        return status;
    }

    public void setReply( int status )
    {
        this.status = status;
    }

    public BinderShortcut getShortcut()
    {
        return shortcut;
    }

    public DataSet getLog()
    {
        return log;
    }

    public void setLog( DataSet log )
    {
        this.log = log;
    }

    public void setError( Data master, String msg )
    {
        setError( master, msg, null );
    }

    /**
     * Records an error only when master, its name and msg are all non-null; otherwise just a
     * warning is logged. Synchronized so lazy creation of the error list and the add happen under
     * one lock.
     */
    public synchronized void setError( Data master, String msg, Exception e )
    {

        if ( master == null || msg == null || master.getName() == null )
            DebugOutput.warning( "ServerEvent.setError() wrongly used" + msg );
        else
        {
            if ( errors == null )
                errors = new ArrayList<ErrorItem>( );
            ErrorItem item = new ErrorItem( master, msg, e );
            errors.add( item );
        }

    }

    protected synchronized void addError( ErrorItem error )
    {
        if ( errors == null )
            errors = new ArrayList<ErrorItem>( );
        errors.add( error );
    }

    /**
     * With no errors recorded it returns an empty enumeration whose nextElement throws
     * NoSuchElementException; otherwise it enumerates the error list directly.
     */
    public Enumeration<ErrorItem> getErrors()
    {
        if ( errors == null )
        {
            return new Enumeration<ErrorItem>( )
            {
                public boolean hasMoreElements()
                {
                    return false;
                }

                public ErrorItem nextElement()
                {
                    throw new NoSuchElementException( "No attachment errors to the event" );
                }
            };
        }
        else
            return new EnumerationIter<ErrorItem>( errors.iterator( ) );
    }

    public boolean hasErrors()
    {
        return errors != null && !errors.isEmpty( );
    }

    public synchronized void addAccess( int access )
    {
        Integer acc = access;
        // indexOf compares the boxed Integer by equals, so adding 5 twice keeps a single entry.
        if ( accesses.indexOf( acc ) == -1 )
            accesses.add( acc );

    }

    public void clearAccesses()
    {
        accesses.clear( );
    }

    public List<Integer> getAccesses()
    {
        return accesses;
    }

    public void setAccesses( List<Integer> accesses )
    {
        // A null argument becomes an empty list, keeping accesses non-null for addAccess and
        // checkAccessRight.
        if ( accesses == null )
            accesses = new ArrayList<Integer>( );
        this.accesses = accesses;
    }

    public boolean checkAccessRight( int access )
    {
        return accesses.indexOf( access ) != -1;
    }

    // Marca a Transação
    private Long transactionId = null;

    public Long getTransactionId()
    {
        return transactionId;
    }

    /**
     * Boxes and delegates, so hasTransaction becomes true for any value, 0 included.
     */
    public void setTransaction( long transactionId )
    {
        this.setTransaction( Long.valueOf( transactionId ) );
    }

    public void setTransaction( Long transactionId )
    {
        this.transactionId = transactionId;
    }

    public void clearTransaction()
    {
        this.transactionId = null;
    }

    public boolean hasTransaction()
    {
        return this.transactionId != null;
    }

    /**
     * Reads in exactly the order writeObject writes: source, status, shortcut, accesses, errors,
     * docInfo. Changing one side without the other breaks deserialization.
     */
    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException
    {
        source = in.readObject( );
        status = in.readInt( );
        // The shortcut slot is read as a plain Object and kept only if it is a BinderShortcut, so
        // a null written for no shortcut leaves the field null.
        Object o = in.readObject( );
        accesses = (List<Integer>) in.readObject( );
        errors = (List<ErrorItem>) in.readObject( );
        docInfo = (DocumentInfo) in.readObject();

        shortcut = null;
        if ( o instanceof BinderShortcut )
        {
            shortcut = (BinderShortcut) o;
        }
        userId = null;
        // The destination is rebuilt empty, named after the source DataSet, or "destination" when
        // there is no source.
        if ( source != null )
            newDestination( ( (DataSet) source ).getName( ) );
        else
            newDestination( "destination" );
    }

    private void writeObject( ObjectOutputStream out )
        throws IOException
    {
        out.writeObject( source );
        out.writeInt( status );
        out.writeObject( shortcut );
        out.writeObject( accesses );
        out.writeObject( errors );
        out.writeObject( docInfo );
    }

    /**
     * One recorded error: the Data it concerns, a message or MessageFormat pattern, an optional
     * cause and optional format arguments. The Data's names are captured when the item is built.
     */
    public static class ErrorItem
            implements Serializable
    {

        private static final long serialVersionUID = -1420661980299587943L;

        private final Data errorData;
        private final String errorMsg;
        private final Throwable nestedException;
        private final Object names[];
        private Object args [];

        public ErrorItem( Data errorData, String errorMsg,
                          Throwable nestedException )
        {
            super( );
            this.nestedException = nestedException;
            this.errorData = errorData;
            this.errorMsg = errorMsg;

            if ( this.errorData != null )
                names = errorData.getNames( );
            else
                names = null;
        }

        public ErrorItem( Data errorData, String errorMsg,
                          Throwable nestedException, Object [] args )
        {
            this (errorData, errorMsg, nestedException);
            this.args = args;
        }

        public Data getErrorData()
        {
            return this.errorData;
        }

        public String getErrorMsg()
        {
            // Without arguments the message is returned as given; with arguments it is formatted,
            // so pattern "Field {0} missing" with args {"city"} gives "Field city missing".
            // getPattern returns the unformatted text.
            if ( args == null)
                return errorMsg;

            MessageFormat formatter = new MessageFormat(errorMsg);

            return formatter.format(args);
        }

        public Object[] getErrorArgs()
        {
            return args;
        }
                
        public String getPattern()
        {
            return this.errorMsg;
        }

        public Throwable getNestedException()
        {
            return this.nestedException;
        }

        /**
         * Returns a clone of the names
         */
        public Object[] getNames()
        {
            return names != null ? names.clone( ) : null;
        }

    }

}

/*
 * Resolves which binder shortcut a start-operation request runs under. Lookup constructors walk
 * the shortcut ids ClientBinderInfo returns for a document class or a binder name, and keep the
 * first whose valid operations contain the requested operation and whose access check passes,
 * building a BinderShortcut from it and the given keys. When none qualifies, operation and
 * shortcut stay null and the getters return null. The constructor taking both an operation and a
 * shortcut stores them with no check. Start events do not propagate to the root.
 */
package so.kernel.core.events;

import java.util.Enumeration;

import so.kernel.core.AbstractOperation;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Operation;
import so.kernel.core.OperationClass;
import so.kernel.core.Operations;

/**
 * An event to make a request to kernel to start an operation
 */
public class StartOperationEvent
        extends KernelEvent
{

    private static final long serialVersionUID = 2075729350579767546L;

    private AbstractOperation operation;
    private BinderShortcut shortcut;

    /**
     * Takes the first shortcut of the class that has the operation ID and grants access to it. Like
     * the name-based path, both fields stay null when no shortcut grants access.
     */
    public StartOperationEvent( DataSet source, String documentClass, int operationId, DataSet keys )
    {
        super( source, EventConstants.START_OPERATION_ID );

        this.shortcut = null;
        this.operation = null;


        Enumeration<Integer> e = ClientBinderInfo.getAllShortcutIdsForClass(
                                           documentClass
                                          );
        // The operation == null test and the break both stop at the first match, so earlier
        // shortcut ids win when several qualify.
        while ( e.hasMoreElements( ) && operation == null )
        {

            int shortcutId = e.nextElement( );

            Operations ops = ClientBinderInfo.getValidOperations(
                                     shortcutId
                                    );
            // Looks the operation up by numeric id here, unlike the name-based paths that use
            // ops.get with a name.
            AbstractOperation found = ops.getOperation( operationId );

            if ( found != null &&
                 ClientBinderInfo.checkAccessRight( shortcutId, operationId ) )
            {
                this.shortcut = ClientBinderInfo.createBinderShortcut(
                                        shortcutId,
                                        keys
                                       );
                this.operation = found;
                break;
            }
        }
    }

    public StartOperationEvent( DataSet source, String documentClass, AbstractOperation operation )
    {
        // Without keys, an empty DataSet named "keys" is passed along.
        this( source, documentClass, operation, new DataSet( "keys" ) );
    }

    public StartOperationEvent( DataSet source, String documentClass, AbstractOperation operation, DataSet keys )
    {
        // Resolves by the operation's name, so any operation of that name in a shortcut's valid
        // operations matches.
        this( source, documentClass, operation.getName(), keys );
    }

    public StartOperationEvent( DataSet source, String documentClass, String operationName )
    {
        this( source, documentClass, operationName, new DataSet( "keys" ) );
    }

    public StartOperationEvent( DataSet source, String documentClass, String operationName, DataSet keys )
    {
        super( source, EventConstants.START_OPERATION_ID );

        Enumeration<Integer> e = ClientBinderInfo.getAllShortcutIdsForClass(
                                           documentClass
                                          );
        startOperationEventInit (operationName, keys, e);
    }

    /**
     * Searches all shortcuts of the named binder instead of those of a document class.
     */
    public StartOperationEvent( String binderName, DataSet source, AbstractOperation operation )
    {
        this( binderName, source, operation, new DataSet( "keys" ) );
    }

    public StartOperationEvent( String binderName, DataSet source, AbstractOperation operation, DataSet keys )
    {
        this( binderName, source, operation.getName(), keys );
    }

    public StartOperationEvent( String binderName, DataSet source,
                                String documentClass, String operationName )
    {
        // Delegates to the binder-name lookup with a fresh "keys" DataSet.
        this( binderName, source, operationName, new DataSet( "keys" ) );
    }

    public StartOperationEvent( String binderName, DataSet source, String operationName, DataSet keys )
    {
        super( source, EventConstants.START_OPERATION_ID );

        Enumeration<Integer> e = ClientBinderInfo.getAllShortcutIds(
                                           binderName
                                          );

        startOperationEventInit( operationName, keys, e);
    }

    /**
     * Shared by the name-based constructors; on return both fields are either set from the same
     * shortcut or both null.
     */
    private void startOperationEventInit(String operationName,
                                         DataSet keys,
                                         Enumeration<Integer> shortcuts)
    {
        Enumeration<Integer> e = shortcuts;

        // Re-initiate state
        this.shortcut = null;
        this.operation = null;

        /* Iterates over possible shortcuts until one grants access
         * to the named operation
         */
        while ( e.hasMoreElements( ) && operation == null )
        {
            int shortcutId = e.nextElement( );

            Operations ops = ClientBinderInfo.getValidOperations(
                                     shortcutId
                                    );
            // A shortcut that does not list the name is skipped without an access check.
            AbstractOperation ao = ops.get( operationName );
            if ( ao == null ){
              continue;
            } // End if

            // An OperationClass groups several operations under one name; the name is allowed when
            // any member operation is allowed.
            if ( ao instanceof OperationClass )
            {
                // The name exists, operations should be in OperationClass
                OperationClass oc = (OperationClass) ao;

                Operation [] _ops = oc.getOperations ();

                int [] opsId = new int [_ops.length];
                for (int i = 0; i < opsId.length; i++)
                {
                    opsId [i] = _ops[i].getID( );
                }

                boolean [] rslt = ClientBinderInfo.checkAccessRight( shortcutId, opsId );

                // A null or empty result counts as granted; otherwise the loop stops at the first
                // true, so {false, true, false} passes at index 1 while {false, false} fails.
                boolean ok = rslt == null || rslt.length == 0;

                for (int i = 0; !ok && i < rslt.length; i++)
                {
                    ok = rslt [i];
                }

                if (!ok)
                    continue;
            }
            else
            {
                // Any name that is not an OperationClass is treated as a single Operation and
                // checked by its own id.
                Operation op = (Operation) ao;
                if ( !ClientBinderInfo.checkAccessRight( shortcutId, op.getID( ) ) )
                    continue;
            } // End if

            // Here, user can access the operation
            this.shortcut = ClientBinderInfo.createBinderShortcut(
                                    shortcutId,
                                    keys
                                   );
            this.operation = ao;
            break;
        } // End while
    }

    /**
     * Checks one given shortcut instead of searching. On any failure it returns early, leaving
     * operation and shortcut null; on success it keeps the caller's shortcut object rather than
     * creating one.
     */
    public StartOperationEvent( DataSet source, String operationName, BinderShortcut shortcut )
    {
        super( source, EventConstants.START_OPERATION_ID );

        int shortcutId = shortcut.getShortcutId( );

        Operations ops = ClientBinderInfo.getValidOperations(
                                 shortcutId
                                );

        AbstractOperation ao = ops.get( operationName );
        if ( ao == null )
            return;

        if ( ao instanceof OperationClass )
        {
            // The name exists, operations should be in OperationClass
            OperationClass oc = (OperationClass) ao;

            Operation [] _ops = oc.getOperations( );

            int [] opsId = new int [_ops.length];
            for (int i = 0; i < opsId.length; i++)
            {
                opsId[i] = _ops[i].getID( );
            }

            boolean [] rslt = ClientBinderInfo.checkAccessRight( shortcutId, opsId );

            boolean ok = rslt == null || rslt.length == 0;

            for (int i = 0; !ok && i < rslt.length; i++)
            {
                ok = rslt[i];
            }

            if ( !ok )
                return;
        }
        else
        {
          Operation op = (Operation) ao;
            if ( !ClientBinderInfo.checkAccessRight( shortcutId, op.getID( ) ) )
                return;
        }

        // Here, user can access the operation
        this.shortcut = shortcut;
        this.operation = ao;
    }

    /**
     * Stores both values as given, with no lookup or access check.
     */
    public StartOperationEvent( DataSet source, AbstractOperation operation, BinderShortcut shortcut )
    {
        super( source, EventConstants.START_OPERATION_ID );
        this.operation = operation;
        this.shortcut = shortcut;
    }

    public AbstractOperation getOperation()
    {
        return operation;
    }

    public BinderShortcut getShortcut()
    {
        return shortcut;
    }

    /**
     * Evento de início de operação não propaga para a raiz
     */
    @Override
    public boolean rootPropagate(){
      return false;
    }
} // End Class

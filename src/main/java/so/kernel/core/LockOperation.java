/*
 * Configures an Operation that issues a lock request. The shorter constructors fill in defaults
 * and all end in the last constructor. The defaults are the id LOCK_OPERATION_ID, the name Lock,
 * the translated name from lng, the lock icon and inFind true. The last constructor makes the
 * operation finish automatically, work on keys only and not require a lock itself.
 */
package so.kernel.core;

import so.i18n.IntlObj;
import so.kernel.core.events.EventConstants;

public class LockOperation extends Operation {
    
    private static final long serialVersionUID = 107473773689635149L;

    /** used as refrence to img/Lock_Operation.gif */
    public static final String LOCK_OPERATION_ICON_NAME = "img/Lock_Operation.gif"; 
    
    public LockOperation() {
        this(LOCK_OPERATION_ID, "Lock");
    }
    
    public LockOperation(int id, String name) {
        this(id, name, true);
    }
    
    public LockOperation(int id, String name, boolean inFind) {
        this(id, name, lng(name), inFind);
    }
    
    public LockOperation(int id, String name, IntlObj humanName, boolean inFind) {
        this(id, name, humanName, LOCK_OPERATION_ICON_NAME, inFind);
    }
    
    public LockOperation(int id, String name, IntlObj humanName, String icon, 
                         boolean inFind) {
        // inFind is applied after delegation because the full constructor has no such parameter.
        this(id, name, humanName, icon, null, null);
        inFind(inFind);
    }
    
    public LockOperation(int id, String name, int command[], 
                         int noCommand[]) {
        this(id, name, lng(name), LOCK_OPERATION_ICON_NAME, command, noCommand);
    }
    
    public LockOperation(int id, String name, IntlObj humanName, String icon, 
            int commitEventsBefore[], int commitEventsAfter[]) {
        super(id, name, humanName, icon, true);

        setAutoFinish(true);
        onlyKeys(true);
        setRequireLock(false);
        // Order matters: commitEventsBefore, then LOCK_REQUESTED, then commitEventsAfter. The
        // constructor taking command and noCommand passes them as these two lists.
        addCommitEvents(commitEventsBefore);
        addEventID(EventConstants.LOCK_REQUESTED);
        setCommitEvent(EventConstants.LOCK_REQUESTED); 
        addCommitEvents(commitEventsAfter);
    }
   
}

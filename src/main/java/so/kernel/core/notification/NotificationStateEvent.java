package so.kernel.core.notification;

import java.util.EventObject;

/**
 * State change event
 *
 */
public class NotificationStateEvent extends EventObject {

    ///////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////
    private static final long serialVersionUID = -1913050249345947066L;

    /**
     * State before the change; together with newState it lets stateChanging listeners veto a
     * specific transition.
     */
    private final Notification.State oldState;

    private final Notification.State newState;

    ///////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////
    /**
     * Create a new instance of this event
     *
     * @param source
     * @param oldState
     * @param newState
     */
    public NotificationStateEvent(Object source, Notification.State oldState, Notification.State newState) {
        // The source is the notification whose state is changing.
        super(source);
        this.oldState = oldState;
        this.newState = newState;
    }

    ///////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////
    /**
     * Getter for the old state
     *
     * @return
     */
    public Notification.State getOldState() {
        return oldState;
    }

    /**
     * Getter for the new state
     *
     * @return
     */
    public Notification.State getNewState() {
        return newState;
    }
}

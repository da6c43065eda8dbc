package so.kernel.core.notification;

import javax.swing.Icon;

/**
 * Information about the current progress
 *
 */
public interface Notification {

    ///////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////

    /**
     * The property name for the state information
     */
    String PROPERTY_NAME = "state";

    /**
     * Context key under which an action handler is looked up.
     */
    String CTX_ACTION_HANDLER = "action";

    /**
     * Action name that closes the notification popup.
     */
    String ACTION_CLOSE_POPUP = "closePopup";

    ///////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////
    /**
     * Cancel the current action
     */
    void cancel();
    
    /**
     * Get the current state
     *
     * @return
     */
    State getState();

    /**
     * Set the current state
     *
     * @param state
     */
    void setState(State state);

    /**
     * Add a state change listener
     *
     * @param listener
     */
    void addStateListener(NotificationStateListener listener);

    /**
     * Remove a state change listener
     *
     * @param listener
     */
    void removeStateListener(NotificationStateListener listener);

    /**
     * Get the name of this notification
     *
     * @return
     */
    String getName();

    /**
     * Get the description...
     *
     * @return
     */
    String getDescription();

    /**
     * Get the icon...
     *
     * @return
     */
    Icon getNotificationIcon();

    /**
     * Indicates if the notification can be stopped
     *
     * @return
     */
    boolean canBeStopped();

    ///////////////////////////////////////////////
    // ENUMS
    ///////////////////////////////////////////////
    /**
     * Various state supported
     */
    enum State {
        

        /**
         * Only WORKING can be stopped; FINISHED and CANCELED are final and may be deleted.
         */
        WORKING("Working"),
        CANCELED("Canceled"),
        FINISHED("Finished");

        ///////////////////////////////////////////////
        // Attribute
        ///////////////////////////////////////////////
        private final String stateName;

        ///////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////
        State(String name) {
            this.stateName = name;
        }

        ///////////////////////////////////////////////
        // Getters
        ///////////////////////////////////////////////
        public String getStateName() {
            return this.stateName;
        }

        ///////////////////////////////////////////////
        // Helper methods
        ///////////////////////////////////////////////
        public static boolean canBeDeleted(State state) {

            // A null state is neither, so it returns false.
            if ((FINISHED.equals(state) || (CANCELED.equals(state)))) {
                return true;
            }

            return false;
        }

        public static boolean canBeStopped(State state) {

            // Null or any other state returns false.
            if ((WORKING.equals(state))) {
                return true;
            }

            return false;
        }
    }
}

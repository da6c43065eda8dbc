package so.kernel.core.notification;

/**
 * State change listener
 *
 */
public interface NotificationStateListener {

    /**
     * Indicates if the state can change
     *
     * @param event
     * @return
     */
    boolean stateChanging(NotificationStateEvent event);

    /**
     * Informs about state change
     *
     * @param event
     */
    void stateChanged(NotificationStateEvent event);
}

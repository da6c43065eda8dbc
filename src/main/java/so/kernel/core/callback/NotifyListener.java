package so.kernel.core.callback;

import so.kernel.core.events.NotifyEvent;

/**
 * The NotifyListener to send a notification to this method.
 */
public interface NotifyListener {

    /**
     * The notify event to client. The method arrive to client.
     * The client (the user) must be implements the {@link #notifyClient}
     * method with any action.
     * 
     * @param event the notify event or null.
     * @see NotifyEvent
     */
    public void notifyClient(NotifyEvent event);
}

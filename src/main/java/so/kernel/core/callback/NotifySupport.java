/*
 * Keeps an ordered list of NotifyListener objects and delivers each NotifyEvent to all of them in
 * list order; the list is created on the first add and set back to null once the last listener is
 * removed.
 */
package so.kernel.core.callback;

import java.util.ArrayList;
import java.util.List;

import so.kernel.core.events.NotifyEvent;

public class NotifySupport {

    private List<NotifyListener> listeners = null;

    /**
     * Puts the listener first, so it is called before those added earlier.
     */
    public synchronized void addTop(NotifyListener scl) {
        if (listeners == null) {
            listeners = new ArrayList<NotifyListener>();
        }
        if (!listeners.isEmpty()) {
            listeners.add(0, scl);
        } else {
            listeners.add(scl);
        }
    }

    public synchronized void addNotifyListener(NotifyListener scl) {
        if (listeners == null) {
            listeners = new ArrayList<NotifyListener>();
        }
        listeners.add(scl);
    }

    public synchronized void removeNotifyListener(NotifyListener scl) {
        if (listeners == null) {
            return;
        }
        listeners.remove(scl);
        if (listeners.isEmpty()) {
            listeners = null;
        }
    }

    public void notify(NotifyEvent rne) {
        final List<NotifyListener> v;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            // Delivery uses a copy taken under the lock, so listeners may add or remove listeners
            // during a callback, and no lock is held while they run.
            v = new ArrayList<NotifyListener>(listeners);
        }
        for (final NotifyListener l : v) {
            l.notifyClient(rne);
        }
    }
}

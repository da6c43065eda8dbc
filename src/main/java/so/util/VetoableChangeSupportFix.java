package so.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.beans.VetoableChangeSupport;

/**
 * VetoableChangeSupport that stops at the first veto and passes it on, without the JDK's second
 * round that notifies the listeners again with a reverting event (the change never happened, so
 * rules must not run a second time for it).
 */
public class VetoableChangeSupportFix extends VetoableChangeSupport {

    private static final long serialVersionUID = 1L;

    public VetoableChangeSupportFix(Object source) {
        super(source);
    }

    @Override
    public void fireVetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
        Object oldValue = event.getOldValue();
        Object newValue = event.getNewValue();
        // Equal non-null values ask no listener. Two nulls still go to every listener.
        if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
            return;
        }
        String name = event.getPropertyName();
        // Listeners are asked in turn. A PropertyVetoException leaves the loop at once, so later
        // listeners never see the event and nothing is re-fired.
        for (VetoableChangeListener l : getVetoableChangeListeners()) {
            if (l instanceof VetoableChangeListenerProxy) {
                VetoableChangeListenerProxy p = (VetoableChangeListenerProxy) l;
                // A listener registered for one property only hears events with that exact name.
                if (p.getPropertyName().equals(name)) {
                    p.getListener().vetoableChange(event);
                }
            } else {
                l.vetoableChange(event);
            }
        }
    }
}

package so.kernel.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.kernel.core.events.special.DataListener;

/**
 * The kernel's DataVar: the rules, listeners and twins of one Data (kept by AbstractDataVar) and its
 * DataListeners.
 */
public class KDataVar extends AbstractDataVar {

    /**
     * Allocated on the first add; a Data without listeners keeps no list.
     */
    private List<DataListener> dataListeners = null;

    @Override
    protected synchronized void addDataListener(final DataListener listener) {
        if (dataListeners == null) {
            dataListeners = new ArrayList<>(1);
        }
        // There is no duplicate check: a listener added twice is told twice, and one remove takes
        // off one registration.
        dataListeners.add(listener);
    }

    @Override
    protected synchronized void removeDataListener(final DataListener listener) {
        if (dataListeners != null) {
            dataListeners.remove(listener);
        }
    }

    /** A snapshot: listeners may be added or removed while it is iterated. */
    @Override
    protected synchronized Iterator<DataListener> dataListeners() {
        return dataListeners == null ? new ArrayList<DataListener>(0).iterator()
                : new ArrayList<>(dataListeners).iterator();
    }

    @Override
    protected void fireDataPrepareMessageToClear(final Data data, final KernelEvent event) {
        // Iterates a copy outside the lock, so a listener may add or remove listeners without
        // holding this DataVar.
        for (Iterator<DataListener> it = dataListeners(); it.hasNext();) {
            it.next().prepareMessageToClear(data, event);
        }
    }

    @Override
    protected void fireDataClearMessage(final KernelEvent event) {
        for (Iterator<DataListener> it = dataListeners(); it.hasNext();) {
            it.next().clearMessage(event);
        }
    }
}

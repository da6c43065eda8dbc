package so.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered collection holding its elements through weak references. get(i) and the iterator give
 * null for a collected element; such slots keep their index and are purged only by add.
 */
public class WeakCollection<T> implements Iterable<T> {

    private final List<WeakReference<T>> refs = new ArrayList<>();

    public synchronized void add(T o) {
        // Cleared slots are dropped only here, so indexes from get shift after an add.
        refs.removeIf(r -> r.get() == null);
        refs.add(new WeakReference<>(o));
    }

    public synchronized T get(int i) {
        // Gives null once the element has been collected. The index still counts in size().
        return refs.get(i).get();
    }

    public synchronized int size() {
        return refs.size();
    }

    public synchronized void clear() {
        refs.clear();
    }

    /** Iterates over the slots present when it was created. */
    public synchronized Iterator<T> iterator() {
        // A copy of the list, so add or clear during iteration cannot disturb it. next() may
        // return null.
        final Iterator<WeakReference<T>> it = new ArrayList<>(refs).iterator();
        return new Iterator<T>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public T next() {
                return it.next().get();
            }
        };
    }
}

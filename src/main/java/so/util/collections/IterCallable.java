package so.util.collections;

import java.util.Iterator;

/** Callback that works through an iterator handed to it and returns a result. */
public interface IterCallable<V, E> {

    /**
     * How far the iterator is advanced is up to the implementation.
     */
    V call(Iterator<E> it);
}

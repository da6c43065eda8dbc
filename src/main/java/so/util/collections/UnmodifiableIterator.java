package so.util.collections;

import java.util.Iterator;

/** Read-only view of an Iterator: remove() is not supported. */
public class UnmodifiableIterator<E> implements Iterator<E> {

    private final Iterator<? extends E> it;

    /**
     * remove() is left to Iterator's default, which throws UnsupportedOperationException.
     */
    public UnmodifiableIterator(Iterator<? extends E> it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public E next() {
        return it.next();
    }
}

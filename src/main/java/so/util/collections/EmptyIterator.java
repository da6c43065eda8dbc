/*
 * Iterator that never yields: hasNext is always false and next always throws.
 */
package so.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterator over nothing. */
public class EmptyIterator<E> implements Iterator<E> {

    public boolean hasNext() {
        return false;
    }

    public E next() {
        throw new NoSuchElementException();
    }
}

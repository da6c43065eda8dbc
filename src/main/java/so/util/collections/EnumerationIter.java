package so.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

/** Enumeration over an Iterator. */
public class EnumerationIter<E> implements Enumeration<E> {

    private final Iterator<? extends E> it;

    public EnumerationIter(Iterator<? extends E> it) {
        this.it = it;
    }

    public boolean hasMoreElements() {
        return it.hasNext();
    }

    public E nextElement() {
        return it.next();
    }
}

package so.util.collections;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Enumeration over the elements an Iterator gives. The elements are taken when it is created, so
 * the collection behind the iterator may change while it is enumerated (SubDataSet.clear deletes
 * the rows it enumerates).
 */
public class EnumerationIter<E> implements Enumeration<E> {

    private final Iterator<E> it;

    public EnumerationIter(Iterator<? extends E> it) {
        // Drains the given iterator here, so it is used up afterwards. Later changes to its
        // collection are not seen.
        List<E> elements = new ArrayList<E>();
        while (it.hasNext()) {
            elements.add(it.next());
        }
        this.it = elements.iterator();
    }

    public boolean hasMoreElements() {
        return it.hasNext();
    }

    public E nextElement() {
        return it.next();
    }
}

/*
 * Keeps an ordered list of result items, with every operation delegated to an internal ArrayList.
 * Duplicates are allowed, and index-based methods throw as ArrayList does for out-of-range
 * positions. The class adds no synchronization.
 */
package so.kernel.core.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import so.util.collections.EnumerationIter;

public class ResultContainer {

    private final List<ResultItem> elements;

    public ResultContainer() {
        super();
        elements = new ArrayList<ResultItem>();
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Wraps a live iterator. Changing the container while enumerating makes the ArrayList iterator
     * throw ConcurrentModificationException.
     */
    public Enumeration<ResultItem> elements() {
        return new EnumerationIter(elements.iterator());
    }

    public int indexOf(ResultItem ri) {
        return elements.indexOf(ri);
    }

    public ResultItem get(int index) {
        return elements.get(index);
    }

    public ResultItem set(int index, ResultItem element) {
        return elements.set(index, element);
    }

    public boolean add(ResultItem ri) {
        return elements.add(ri);
    }

    public boolean addAll(Collection<? extends ResultItem> c) {
        return elements.addAll(c);
    }

    /**
     * Removes the first element equal to item. The remove(int) overload below removes by position
     * instead.
     */
    public boolean remove(ResultItem item) {
        return elements.remove(item);
    }

    public void add(int index, ResultItem element) {
        elements.add(index, element);
    }

    public ResultItem remove(int index) {
        return elements.remove(index);
    }

    public void clear() {
        elements.clear();
    }

    public Iterator<ResultItem> iterator() {
        return elements.iterator();
    }
}

package so.util;

import java.util.Iterator;

/** Iterator holding a resource (such as a read lock) that close() releases. */
public interface CloseableIterator<E> extends Iterator<E> {

    /**
     * Callers close it also when they stop iterating early; otherwise the resource stays held.
     */
    void close();
}

package so.kernel.core.cache;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import so.util.CloseableIterator;
import so.util.WeakCollection;

/**
 * A simple row cache. Asociate values to indexed fields.
 * The values are used as hash keys of the indexes. <br />
 * 
 * The get function support the use of the iterators and 
 * of the enumerators. <br />
 *
 * Enumeration get methods do not lock the cache. <br />
 * Iterator get methods hold the read lock of the cache
 * until the Iterator.close method is called. <br />
 * Locking the cache is necessary when the cache is changed
 * using the remove method of the iterator.
 */
public class Cache<V> {

    /**
     * This iterator is returned if a cache iterator
     * returns an empty list.
     */
    static private final CloseableIterator<?> EMPTY_ITER = new CloseableIterator<Object>() {

        public void close() {
        }

        public boolean hasNext() {
            return false;
        }

        public Object next() {
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    };
    
    /**
     * This is a simple empty enumeration object
     * which will be returned by cache get methods
     * if the Map from the index is empty.
     */
	static private final Enumeration<?> EMPTY = new Enumeration<Object>() {

        @Override
        public boolean hasMoreElements() {
            return false;
        }

        @Override
        public Object nextElement() throws NoSuchElementException {
            throw new NoSuchElementException("Enumeration is empty");
        }
    };
    //holds the cached objects
    private final List<CacheItem<V>> elements = new ArrayList<CacheItem<V>>();
    // the index for the fast loading
    private final Map<String, Map<V, List<CacheItem<V>>>> indexes = new HashMap<String, Map<V, List<CacheItem<V>>>>();
    private final String[] indexNames;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    // collection that holds the SnapshotLists allocated by getAllElements.
    private final WeakCollection<SnapshotList> snapshotLists = new WeakCollection<SnapshotList>();

    /**
     *
     * Creates an empty cache with the given index names.
     * A cache index is a map from the index field value
     * to the list of whole cached objects. <br/> <br />
     * 
     * Example<br/>
     * If the cache uses two indexes ("first_index" and "second_index")
     * and is filled up with:
     * <pre>
     * 	  cache.put(new CacheItem(new String[]{"first_index", "second_index"}, new String[]{"first_val", "second_val"}));
     * </pre>
     * The cache will contain the placed object, the indexes will look like this:
     * <pre>
     * 	  first_index =
     *    	  "first_val" -> (
     *        	  (
     *            	  "first_index" = "first_val",
     *            	  "second_index" = "second_val"
     *        	  ), 
     * 	  // ...
     * 	  second_index= 
     *    	  "second_val" -> (
     *        	(
     *            	"first_index" = "first_val",
     *            	"second_index" = "second_val"
     *        	), 
     *    	 //...
     * </pre>
     *
     * @param   indexNames the names of the valid indexes for the cache
     */
    public Cache(final String[] indexNames) {
        // The index names are copied, so later changes to the caller's array do not affect which
        // indexes are maintained.
        this.indexNames = Arrays.copyOf(indexNames, indexNames.length);
    }

    // Adds a snapshot list to the cache.
    // The calling code must own the cache lock.
    private void addSnapshotList(final SnapshotList list) {
        snapshotLists.add(list);
    }

    // Gives all pending snapshot lists a copy of the current elements.
    // The calling code must own the write lock.
    private void markSnapshots() {
        List<CacheItem<V>> snapshot = null;
        for (Iterator<SnapshotList> it = snapshotLists.iterator(); it.hasNext();) {
            SnapshotList list = it.next();
            if (list != null && list.snapshot == null) {
                if (snapshot == null) {
                    // this is a snapshot of the cache elements
                    // and not a consistent snapshot of the index values.
                    snapshot = new ArrayList<CacheItem<V>>(elements);
                }
                list.snapshot = snapshot;
            }
        }

        snapshotLists.clear();
    }

    /**
     * Adds the given object to the cache.
     * 
     * @param item the object to add
     */
    public void put(final CacheItem<V> item) {
        // Fields whose value is null are not indexed, so such items can only be found through
        // getAllElements.
        lock.writeLock().lock();
        try {
            markSnapshots();

            for (int i = 0; i < indexNames.length; i++) {
                V value = item.get(indexNames[i]);
                if (value == null) {
                    continue;
                }
                Map<V, List<CacheItem<V>>> h = indexes.get(indexNames[i]);
                if (h == null) {
                    h = new HashMap<V, List<CacheItem<V>>>();
                    indexes.put(indexNames[i], h);
                }
                List<CacheItem<V>> v = h.get(value);
                if (v == null) {
                    v = new ArrayList<CacheItem<V>>();
                    h.put(value, v);
                }
                v.add(item);
            }
            elements.add(item);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 
     * Gets a enumeration object which contains all
     * the objects indexed under the given value. <br />
     * A null value is allowed.
     * 
     *
     * @param name - the name of the index
     * @param value  - the value
     * @return An enumeration of all objects.
     */
    @SuppressWarnings("unchecked")
	public <E extends V> Enumeration<CacheItem<V>> get(final String name, final E value) {
        // Returns the shared EMPTY instance when nothing matches. getOnlyField relies on this
        // identity.
        Enumeration<CacheItem<V>> result = (Enumeration<CacheItem<V>>) EMPTY;

        lock.readLock().lock();
        try {
            Map<V, List<CacheItem<V>>> h = indexes.get(name);
            if (h != null) {
                List<CacheItem<V>> v = h.get(value);
                if (v != null) {
                    // Create a copy of the list so that objects can be added and
                    // removed while the enumeration is processed.
                    // Items which are removed from the cache will still be 
                    // returned with the enumeration, but the iterator is 
                    // guaranteed to never throw a ConcurrentModificationException.
                    v = new ArrayList<CacheItem<V>>(v);
                    final Iterator<CacheItem<V>> it = v.iterator();
                    result = new Enumeration<CacheItem<V>>() {

                        public boolean hasMoreElements()
 {
                            return it.hasNext();
                        }

                        public CacheItem<V> nextElement() {
                            return it.next();
                        }
                    };
                }
            }
        } finally {
            lock.readLock().unlock();
        }

        return result;
    }

    /**
     * 
     * Gets a iterator object which contains all
     * the objects indexed under the given value. <br/> <br/>
     * A null value is allowed.
     *<br /><br />
     * Note that iterators lock this cache. <br/>
     * Thus you should call the close() function of the 
     * iterator after consuming all wanted elements.
     *
     * @param name - the name of the index
     * @param value  - the value
     * @return An iterator of all objects.
     */
    public <E extends V> CloseableIterator<CacheItem<V>> iterator(final String name, final E value) {
        return iterator(name, value, false);
    }

    private <E extends V> CloseableIterator<CacheItem<V>> iterator(final String name, 
            final E value, final boolean mutable) {
        // On a match the read lock stays held and is handed to the returned iterator, which the
        // caller must close. Only the empty result releases the lock here.
        CloseableIterator<CacheItem<V>> result = (CloseableIterator<CacheItem<V>>) EMPTY_ITER;

        lock.readLock().lock();
        try {
            Map<V, List<CacheItem<V>>> h = indexes.get(name);
            if (h != null) {
                List<CacheItem<V>> v = h.get(value);
                if (v != null) {
                    // The mutable iterator walks the live index list and removes through
                    // removeImpl while skipping that list, so the iterator's own removal does not
                    // invalidate it.
                    if (mutable) {
                        result = new MutableCloseableIterator(v);
                    } else {
                        Iterator<CacheItem<V>> it = v.iterator();
                        result = new UnmutableCloseableIterator<CacheItem<V>>(it);
                    }
                }
            }
        } finally {
            if (result == EMPTY_ITER) {
                lock.readLock().unlock();
            }
        }

        return result;
    }

    /**
     * 
     * Gets a iterator object which contains all
     * the objects indexed under the given value. <br/>
     * The fieldName parameter defines the name of
     * the field which value will be fetched from the
     * iteror object. <br/>
     * A null value is allowed.
     *<br /><br />
     * Note that iterators lock this cache. <br/>
     * Thus you should call the close() function of the 
     * iterator after consuming all wanted elements.
     *
     * @param       name - the name of the index
     * @param       value  - the value
     * @param       fieldName   the name of the field to return
     * @return      An iterator of the field values.
     */
    @SuppressWarnings("unchecked")
	public <E extends V, R extends V> CloseableIterator<R> iterator(final String name, 
            final E value, final String fieldName) {

        final CloseableIterator<CacheItem<V>> it = iterator(name, value, false);

        // Identity with EMPTY_ITER means no lock is held, so there is nothing to wrap or close.
        if (it == EMPTY_ITER) {
            return (CloseableIterator<R>) EMPTY_ITER;       // in this case the type does not matter
        }

        return new CloseableIterator<R>() {

            @Override
            protected void finalize()
                    throws Throwable {
                close();
                super.finalize();
            }

            public void close() {
                it.close();
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            @SuppressWarnings("unchecked")
			public R next() {
                return (R) it.next().get(fieldName);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

    }

    /**
     * Works like get(String, E), but returns only one field of all indexed objects.
     * Null values are not included in the returned enumeration.
     */
    @SuppressWarnings("unchecked")
	public <E extends V, R extends V> Enumeration<R> getOnlyField(final String name, 
            final E value, final String fieldName) {
        final Enumeration<CacheItem<V>> items = get(name, value);

        if (items == EMPTY) {
            return (Enumeration<R>) EMPTY;      // in this case the type does not matter
        }

        return new Enumeration<R>() {

            R nextValue;

            // Skips items whose field is null, because null also marks "not fetched yet" and
            // "exhausted".
            private R findNextValue() {

                CacheItem<V> item;
                R rval = null;

                while (rval == null && items.hasMoreElements()) {
                    item = items.nextElement();
                    rval = (R) item.get(fieldName);
                }

                return rval;
            }

            public boolean hasMoreElements() {
                if (nextValue == null) {
                    nextValue = findNextValue();
                }

                return nextValue != null;
            }

            public R nextElement() {
                if (nextValue == null && !hasMoreElements()) {
                    throw new NoSuchElementException();
                }

                R rval = nextValue;
                nextValue = null;
                return rval;
            }
        };
    }

    /**
     * Gets the first object with the given index and index=value
     */
    public <E extends V> CacheItem<V> getFirstItem(final String name, final E value) {
        final Enumeration<CacheItem<V>> items = get(name, value);

        if (items.hasMoreElements()) {
            return items.nextElement();
        }

        return null;
    }

    /**
     * Gets the first object with the given index and index=value and get the given
     * value from it
     */
    public <E extends V> E getFirstItem(final String name, final E value, String fieldName) {
        CacheItem<V> item = getFirstItem(name, value);
        if (item == null) {
            return null;
        }

        return (E) item.get(fieldName);
    }

    /**
     * Returns all elements stored into the cache.
     * @return an enumeration of all the cache elements
     */
    public Enumeration<CacheItem<V>> getAllElements() {
        List<CacheItem<V>> v;
        lock.readLock().lock();
        try {
            v = new SnapshotList();
        } finally {
            lock.readLock().unlock();
        }
        final Iterator<CacheItem<V>> it = v.iterator();

        return new Enumeration<CacheItem<V>>() {

            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public CacheItem<V> nextElement() {
                return it.next();
            }
        };
    }

    /**
     * Removes all objects from the cache
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            markSnapshots();

            elements.clear();
            indexes.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /*
     * Removes the item from the cache
     */
    public void remove(final CacheItem<V> item) {
        lock.writeLock().lock();
        try {
            removeImpl(item,null);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Remove all items from the cache where the
     * index has the given value
     */
    public <E extends V> void remove(final String name, final E value) {
        lock.writeLock().lock();
        try {
            // The write lock is already held, so the mutable iterator's remove takes its in-place
            // branch. The read lock acquired by iterator() is released in the private remove's
            // finally block.
            remove(iterator(name, value, true));
            Map<V, List<CacheItem<V>>> h = indexes.get(name);
            if (h != null) {
                List<CacheItem<V>> v = h.get(value);
                if (v != null && v.isEmpty()) {
                    h.remove(value);
                    if (h.isEmpty()) {
                        indexes.remove(name);
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    // The calling code must own the write lock
    private void remove(final CloseableIterator<CacheItem<V>> it) {
        try {
            while (it.hasNext()) {
                // move to the item to remove
                it.next();
                it.remove();
            }
        } finally {
            // the lock must be closed even if an exception has happened
            // the lock may be locked even after the call of remove
            it.close();
        }

    }

    // this implements all the remove functionality
    // The calling code must own the write lock
    private void removeImpl(final CacheItem<V> item, final List<CacheItem<V>> exclude) {
        markSnapshots();

        for (int i = 0; i < indexNames.length; i++) {
            Map<V, List<CacheItem<V>>> h = indexes.get(indexNames[i]);
            if (h == null) {
                continue;
            }
            V value = item.get(indexNames[i]);
            if (value == null) {
                continue;
            }
            List<CacheItem<V>> v = h.get(value);
            // The list being iterated is skipped here. The caller removes the item from that list
            // through its own iterator.
            if (v != null && v != exclude) {
                v.remove(item);
                if (v.isEmpty()) {
                    h.remove(value);
                    if (h.isEmpty()) {
                        indexes.remove(indexNames[i]);
                    }
                }
            }
        }
        elements.remove(item);
    }

    // this implements all the remove functionality
    // The calling code must own the write lock
    private void remove(final CacheItem<V> item, final List<CacheItem<V>> exclude) {
        removeImpl(item, exclude);
    }

    /**
     * Returns a string representation of the cached elements.
     *
     * @return  a string representation of the object.
     */
    @Override
    public String toString() {
        return elements.toString();
    }
    

    /**
     * Base implementation of CloseableIterator interface,
     * holding the read lock of the cache until it is closed
     */
    private abstract class AbstractCloseableIteratorl<E> implements CloseableIterator<E> {

        protected final Iterator<E> it;
        private boolean unlocked = false, closed = false;

        protected AbstractCloseableIteratorl(final Iterator<E> it) {
            this.it = it;
        }

        protected void unlock() {
            lock.readLock().unlock();
            unlocked = true;
        }

        protected void lock() {
            lock.readLock().lock();
            unlocked = false;
        }

        @Override
        protected void finalize()
                throws Throwable {
            close();
            super.finalize();
        }

        /**
         * Releases the read lock only once. After close, hasNext and next no longer take the lock
         * again.
         */
        public void close() {
            if (!unlocked) {
                unlock();
                closed = true;
            }
        }

        public boolean hasNext() {
            if (!closed && unlocked) {
                lock();
            }
            return it.hasNext();
        }

        public E next() {
            if (!closed && unlocked) {
                lock();
            }
            return it.next();
        }
    }

    /**
     * Implementation of CloseableIterator interface,
     * in the case, where the unmodifiable iterator is needed
     */
    private class UnmutableCloseableIterator<E> extends AbstractCloseableIteratorl<E> {

        protected UnmutableCloseableIterator(final Iterator<E> it) {
            super(it);
        }

        public void remove() {
            throw new UnsupportedOperationException("Readonly iterator.");
        }
    }

    /**
     * Implementation of CloseableIterator interface,
     * in the case when the modifiable iterator is used
     */
    private class MutableCloseableIterator extends AbstractCloseableIteratorl<CacheItem<V>> {

        private CacheItem<V> lastReturned;
        private List<CacheItem<V>> invokerList;

        protected MutableCloseableIterator(final List<CacheItem<V>> invokerList) {
            super(invokerList.iterator());
            this.invokerList = invokerList;
        }

        @Override
        public CacheItem<V> next() {
            lastReturned = super.next();
            return lastReturned;
        }

        /**
         * A reader cannot upgrade to the write lock of a ReentrantReadWriteLock, so the read lock
         * is released first, and lastReturned is removed under the write lock. The read lock is
         * taken again afterwards, which means other writers may run in between.
         */
        public void remove() {
            // we only take the write lock if it is not yet held
            boolean b = lock.isWriteLockedByCurrentThread();
            if (!b) {
                unlock();
                lock.writeLock().lock();
                try {
                    Cache.this.remove(lastReturned, invokerList);
                    it.remove();
                } finally {
                    lock.writeLock().unlock();
                }
                lock();
            } else {
                Cache.this.remove(lastReturned, invokerList);
                it.remove();
            }
        }
    }

    // This List implementation provides a list-like 
    // view of the cache elements.
    // Used by getAllElements().
    // The snapshot copy is only created when the cache
    // is modified after the creation of the SnapshotList;
    // until then the list reads the cache elements directly.
    private class SnapshotList extends AbstractList<CacheItem<V>> {

        private List<CacheItem<V>> snapshot;

        SnapshotList() {
            addSnapshotList(this);
        }

        // should only called with the lock hold
        private List<CacheItem<V>> getSnapshot() {
            return snapshot != null ? snapshot : elements;
        }

        @Override
        public CacheItem<V> get(int index) {
            // Once the snapshot is set it does not change anymore,
            // so no lock is taken.
            if (snapshot != null) {
                return snapshot.get(index);
            }
            lock.readLock().lock();
            try {
                List<CacheItem<V>> v = getSnapshot();
                return v.get(index);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public int size() {
            if (snapshot != null) {
                return snapshot.size();
            }
            lock.readLock().lock();
            try {
                List<CacheItem<V>> v = getSnapshot();
                return v.size();
            } finally {
                lock.readLock().unlock();
            }
        }
    }
}

package so.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of values held through AbstractRefs, which rebuild collected values. get gives null for a
 * key without entry; register makes an empty entry that is filled by the reference itself.
 */
public abstract class AbstractCache<K, V> {

    private final Map<K, AbstractRef<V>> refs = new HashMap<>();

    /** An entry already holding value. */
    protected abstract AbstractRef<V> createReference(K key, V value);

    /** An empty entry; its value comes from reconstitute(). */
    protected abstract AbstractRef<V> createReference(K key);

    public V get(K key) {
        AbstractRef<V> ref;
        synchronized (this) {
            ref = refs.get(key);
        }
        // ref.get() runs outside the cache lock, so a slow reconstitute for one key does not block
        // lookups of other keys.
        return ref == null ? null : ref.get();
    }

    public synchronized void register(K key) {
        // Registering a key twice keeps the existing entry and any value it already holds.
        if (!refs.containsKey(key)) {
            refs.put(key, createReference(key));
        }
    }

    public synchronized void remove(K key) {
        // The entry leaves the map before flush, so a concurrent get no longer finds it.
        AbstractRef<V> ref = refs.remove(key);
        if (ref != null) {
            ref.flush();
        }
    }

    public synchronized void clear() {
        for (AbstractRef<V> ref : refs.values()) {
            ref.flush();
        }
        refs.clear();
    }
}

package so.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/** ConcurrentHashMap whose missing values are made by a Builder, at most once per key. */
public class LazyConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> implements LazyMap<K, V> {

    private final Builder<K, V> builder;

    public LazyConcurrentHashMap(Builder<K, V> builder) {
        this.builder = builder;
    }

    /** A checked exception of the Builder comes out wrapped in an IllegalStateException. */
    @Override
    public V getAndCreateIfAbsent(K key) {
        // computeIfAbsent runs the builder at most once per key, and other updates of that key
        // wait. A null result stores nothing, so the key is built again next time. The builder
        // must not update this map.
        return computeIfAbsent(key, k -> {
            try {
                return builder.make(k);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

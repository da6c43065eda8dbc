package so.util;

/** A cache entry that knows its key and can write its value back (upload) before dropping it. */
public interface CachePair<K, V> {

    K getKey();

    void setKey(K key);

    /**
     * Called by AbstractRef.flush with the value still held, just before the reference is dropped.
     */
    void upload(V value);
}

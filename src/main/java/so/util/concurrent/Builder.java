package so.util.concurrent;

/** Makes the value of a key for a {@link LazyMap}. */
public interface Builder<K, V> {

    /**
     * May throw any exception. LazyConcurrentHashMap wraps the checked ones.
     */
    V make(K key) throws Exception;
}

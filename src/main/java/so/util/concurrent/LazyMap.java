package so.util.concurrent;

import java.util.Map;

/** A map that builds the value of a missing key on request. */
public interface LazyMap<K, V> extends Map<K, V> {

    /** The value of key; when absent it is built and stored first. */
    V getAndCreateIfAbsent(K key);
}

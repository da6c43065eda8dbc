package so.util;

import java.util.HashMap;

/** Map from long keys to objects; get gives null for a missing key. Not synchronized. */
public class HashMapLong<V> {

    private final HashMap<Long, V> map = new HashMap<>();

    public V get(long key) {
        // Keys are boxed to Long; a missing key and a null value both give null.
        return map.get(key);
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    public void clear() {
        map.clear();
    }
}

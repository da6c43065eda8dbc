package so.kernel.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds an item of a Cache. The entries of this object are the
 * fields of the item.
 * 
 * The values (V) type parameter is the type of the fields to be cached.
 */
public class CacheItem<V> extends HashMap<String, V> {

    private static final long serialVersionUID = -8463065340582216869L;

    /**
     * Fills in the container with the given name - value pairs.
     * Only as many pairs as the shorter of both arrays has are stored.
     *
     * @param names     the field names of the item
     * @param values    the field values of the item
     */
    public CacheItem(String[] names, V[] values) {

        // Extra names or values beyond the shorter array are ignored. Names {"a","b"} with values
        // {1} store only a=1.
        int min = (values.length < names.length ? values.length : names.length);

        for (int i = 0; i < min; i++) {
            put(names[i], values[i]);
        }
    }

    /**
     * Compares two cached items. The two items are euqal when 
     * they have the same keys and these keys point to equal objects
     */
    public boolean compare(final CacheItem<V> item) {
        if (item == this) {
            return true;
        }

        if (item == null || size() != item.size()) {
            return false;
        }

        for (Map.Entry<String, V> entry : entrySet()) {

            final String key = entry.getKey();

            // A null value matches only a null value stored under the same key.
            final V value = entry.getValue();
            if (value == null ? !(item.get(key) == null && item.containsKey(key)) : !value.equals(item.get(key))) {
                return false;
            }

        }

        return true;
    }
}

package so.util.collections;

import java.util.HashMap;

/** Map keyed by classes; get falls back to the nearest superclass that has an entry. */
public class ClassMap<V> extends HashMap<Class<?>, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public V get(Object key) {
        if (key instanceof Class) {
            // Walks superclasses only, not interfaces. An exact entry wins over one for a
            // superclass, and for an interface only an exact entry matches.
            for (Class<?> c = (Class<?>) key; c != null; c = c.getSuperclass()) {
                if (containsKey(c)) {
                    return super.get(c);
                }
            }
            return null;
        }
        return super.get(key);
    }
}

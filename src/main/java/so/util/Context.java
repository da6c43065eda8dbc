package so.util;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value context; getThreadContext() gives one per thread. Keys given as a Class are stored
 * under the class name. An entry may be computed: get calls the procedure registered with
 * setProcedure. mark runs a task and then restores the entries of the given keys.
 */
public class Context {

    /** One entry: a plain value, or a procedure that computes it on each get. */
    public static class Value {

        private final Object value;
        private final Callable<?> procedure;

        Value(Object value, Callable<?> procedure) {
            this.value = value;
            this.procedure = procedure;
        }

        Object get() {
            if (procedure == null) {
                return value;
            }
            try {
                // The procedure runs on every get; its result is never cached.
                return procedure.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Checked exceptions are wrapped in IllegalStateException; runtime ones pass
                // through unchanged.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Each thread gets its own Context on first use; threads never share one through this.
     */
    private static final ThreadLocal<Context> THREAD_CONTEXT = ThreadLocal.withInitial(Context::new);

    /**
     * ConcurrentHashMap accepts no null keys or values, which is why set and setProcedure remove
     * on null.
     */
    protected final Map<String, Value> values = new ConcurrentHashMap<>();

    public Context() {
    }

    /** A copy holding the same entries as src. */
    public Context(Context src) {
        // Copies the entries, not what they hold: procedures and mutable values stay shared with
        // src.
        values.putAll(src.values);
    }

    public static Context getThreadContext() {
        return THREAD_CONTEXT.get();
    }

    public Object get(String key) {
        Value v = values.get(key);
        return v == null ? null : v.get();
    }

    /** The value if it is an instance of type, otherwise null. */
    public <V> V get(String key, Class<V> type) {
        Object o = get(key);
        // A missing entry and a value of another type both give null.
        return type.isInstance(o) ? type.cast(o) : null;
    }

    public <V> V get(Class<V> key) {
        // Uses the class name as key, the same one set(Class, V) writes.
        return get(key.getName(), key);
    }

    /** A null value removes the entry. */
    public void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, new Value(value, null));
        }
    }

    public <V> void set(Class<V> key, V value) {
        set(key.getName(), value);
    }

    /** Makes get(key) return the result of proc; a null proc removes the entry. */
    public void setProcedure(String key, Callable<?> proc) {
        if (proc == null) {
            values.remove(key);
        } else {
            values.put(key, new Value(null, proc));
        }
    }

    /** The entry under code in the map stored under key; null when key holds no map. */
    public Object getCodeValue(String key, String code) {
        Object o = get(key);
        return o instanceof Map ? ((Map<?, ?>) o).get(code) : null;
    }

    /**
     * Runs task on the calling thread and afterwards, also when it throws, puts back the entries
     * that keys had before (removing those that had none). Returns the task's result.
     */
    public <V> V mark(Callable<V> task, String... keys) throws Exception {
        Value[] saved = new Value[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Saves whole entries, so a procedure entry is restored as a procedure, not as a
            // computed value.
            saved[i] = values.get(keys[i]);
        }
        try {
            // Keys not listed keep whatever the task leaves in them.
            return task.call();
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (saved[i] == null) {
                    // A key that had no entry before is removed, even if the task set it.
                    values.remove(keys[i]);
                } else {
                    values.put(keys[i], saved[i]);
                }
            }
        }
    }
}

package so.util.concurrent;

import java.util.concurrent.Callable;

/** A value created once, on the first getValue(), by the given Callable; thread-safe. */
public class LazyInit<T> {

    private final Callable<T> creator;
    /**
     * volatile, so the unlocked first read sees a fully built value.
     */
    private volatile T value;

    public LazyInit(Callable<T> creator) {
        this.creator = creator;
    }

    /** Creates the value on the first call; a failed creation is tried again on the next call. */
    public T getValue() {
        T v = value;
        // Locks only while the value is missing. A null result counts as missing, so the creator
        // runs again.
        if (v == null) {
            synchronized (this) {
                v = value;
                if (v == null) {
                    try {
                        value = v = creator.call();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return v;
    }
}

package so.util;

import java.lang.ref.Reference;

/**
 * Reference to a value that can be rebuilt: when the held value is gone, get() asks
 * reconstitute() for a new one. Subclasses choose the kind of reference.
 */
public abstract class AbstractRef<T> {

    private Reference<T> ref;

    protected AbstractRef() {
    }

    protected AbstractRef(T value) {
        ref = value == null ? null : newReference(value);
    }

    protected abstract Reference<T> newReference(T value);

    /** Rebuilds the value; null when it cannot be. */
    protected abstract T reconstitute();

    public synchronized T get() {
        T value = ref == null ? null : ref.get();
        if (value == null) {
            value = reconstitute();
            // A null from reconstitute leaves the reference empty, so the next get tries again.
            ref = value == null ? null : newReference(value);
        }
        return value;
    }

    /** Drops the held value, first handing it to upload() when this is a CachePair. */
    @SuppressWarnings("unchecked")
    public synchronized void flush() {
        T value = ref == null ? null : ref.get();
        // Only a value still reachable is uploaded; one already collected is skipped without
        // notice.
        if (value != null && this instanceof CachePair) {
            ((CachePair<?, T>) this).upload(value);
        }
        // Cleared even without upload, so the next get rebuilds through reconstitute.
        ref = null;
    }
}

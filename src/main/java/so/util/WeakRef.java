package so.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/** AbstractRef holding its value weakly, so it is rebuilt after garbage collection. */
public abstract class WeakRef<T> extends AbstractRef<T> {

    protected WeakRef() {
    }

    protected WeakRef(T value) {
        super(value);
    }

    @Override
    protected Reference<T> newReference(T value) {
        // The value can be collected as soon as nothing else holds it strongly.
        return new WeakReference<>(value);
    }
}

package so.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of reusable objects. Subclasses say how objects are created, validated, invalidated and
 * expired. With auto-fill on, the pool creates its objects in advance, up to its capacity.
 */
public abstract class ObjectPool<T> {

    private final int capacity;
    private final List<T> idle = new ArrayList<>();
    private boolean autoFill;

    protected ObjectPool(int initialCapacity) {
        this.capacity = initialCapacity;
    }

    protected abstract T create();

    protected abstract boolean validate(T o);

    protected abstract boolean invalidate(T o);

    protected abstract void expire(T o);

    /** Called after the pool has been filled. */
    protected abstract void initialized();

    /** Switching auto-fill on fills the pool with valid new objects up to its capacity. */
    public synchronized void setAutoFill(boolean b) {
        // Switching auto-fill off keeps the objects already idle.
        autoFill = b;
        if (autoFill) {
            // Nothing is created when the pool already holds capacity idle objects.
            while (idle.size() < capacity) {
                T o = create();
                if (!validate(o)) {
                    // The first invalid object is expired and ends the fill, so the pool may stay
                    // below capacity.
                    expire(o);
                    break;
                }
                idle.add(o);
            }
            // Called after every fill, also one that stopped early.
            initialized();
        }
    }
}

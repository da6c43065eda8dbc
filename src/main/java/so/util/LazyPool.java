package so.util;

/**
 * Fixed number of shared instances, created on first need and handed out in turn. There is no
 * release: an instance is reused after size further gets, so users reset it themselves.
 */
public class LazyPool<T> {

    private final LazyObjectCreator<T> creator;
    private final Object[] items;
    private int next;

    public LazyPool(LazyObjectCreator<T> creator, int size) {
        this.creator = creator;
        // size must be positive: a negative one fails here, and 0 makes get divide by zero.
        this.items = new Object[size];
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        int i = next;
        // Round robin: with size 3, gets use slots 0, 1, 2, 0 and so on.
        next = (next + 1) % items.length;
        if (items[i] == null) {
            items[i] = creator.create();
        }
        return (T) items[i];
    }
}

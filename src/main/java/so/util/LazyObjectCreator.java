package so.util;

/** Creates the objects of a LazyPool. */
public interface LazyObjectCreator<T> {

    /**
     * Called under the pool's lock when a slot is still empty; a null result makes the next turn
     * of that slot call it again.
     */
    T create();
}

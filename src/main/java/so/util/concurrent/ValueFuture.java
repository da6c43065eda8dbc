/*
 * Future that already holds its value: both get variants return it at once, without waiting or
 * using the timeout.
 */
package so.util.concurrent;

import java.util.concurrent.TimeUnit;

/** A done Future holding the given value. */
public class ValueFuture<V> extends AbstractValueFuture<V> {

    private final V value;

    public ValueFuture(V value) {
        this.value = value;
    }

    @Override
    public V get() {
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return value;
    }
}

package so.util.concurrent;

import java.util.concurrent.Future;

/** A Future whose value is already there: done, and never cancelled; subclasses supply get. */
public abstract class AbstractValueFuture<V> implements Future<V> {

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A done Future cannot be cancelled, so this always returns false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}

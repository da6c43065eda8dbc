/*
 * Adapts a Future of S into a Future of V by delegating waiting, cancellation and state queries to
 * the wrapped Future and converting its result with the subclass's get(S). The conversion runs on
 * the caller's thread each time get is called.
 */
package so.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A Future of V that waits on a Future of S and converts its result with get(S). */
public abstract class AbstractProxyFuture<V, S> implements Future<V> {

    private final Future<S> delegate;

    protected AbstractProxyFuture(Future<S> delegate) {
        this.delegate = delegate;
    }

    protected abstract V get(S value);

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        // An exception from the delegate, such as ExecutionException or CancellationException,
        // passes through unchanged before any conversion.
        return get(delegate.get());
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return get(delegate.get(timeout, unit));
    }
}

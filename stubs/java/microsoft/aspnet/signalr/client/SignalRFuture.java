/*
 * Unlike the client's SignalRFuture, this one takes no done, error or cancel callbacks, so a
 * caller learns the outcome only through get or isDone.
 */
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the classic ASP.NET SignalR Java client's SignalRFuture: the result of a start or
 * an invoke, completed once from the client's background threads.
 */
public class SignalRFuture<V> implements Future<V> {
    private final CountDownLatch done = new CountDownLatch(1);
    private V result;
    private Throwable error;
    private boolean cancelled;

    public synchronized void setResult(V value) {
        if (done.getCount() == 0) return;
        result = value;
        done.countDown();
    }

    public synchronized void triggerError(Throwable throwable) {
        if (done.getCount() == 0) return;
        error = throwable;
        done.countDown();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0) return false;
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) throw new TimeoutException();
        return outcome();
    }

    private synchronized V outcome() throws ExecutionException {
        if (cancelled) throw new CancellationException();
        if (error != null) throw new ExecutionException(error);
        return result;
    }
}

/*
 * A ThreadPoolExecutor that can be used in try-with-resources, where close shuts it down and
 * blocks until all queued tasks finish. A Callable that also implements Cancellable gets its own
 * cancel() called when its Future is cancelled, so it can stop blocking work that an interrupt
 * would not reach. Tasks submitted as a Runnable use the default FutureTask and get no such hook.
 */
package com.belrobex.dixim.android.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CancellableThreadPoolExecutor extends ThreadPoolExecutor implements AutoCloseable
{

    public CancellableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static ExecutorService newSingleThreadExecutor()
    {
        // One worker with an unbounded queue, so tasks run one at a time in submission order.
        return new CancellableThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void close()
    {
        // Shuts down and waits for the queued tasks; an interrupt while waiting cancels them and is
        // passed on to the caller.
        boolean terminated = isTerminated();
        if (!terminated)
        {
            shutdown();
            boolean interrupted = false;
            // The one-day timeout only limits each wait, and the loop keeps waiting until the
            // executor terminates.
            while (!terminated)
            {
                try
                {
                    terminated = awaitTermination(1L, TimeUnit.DAYS);
                }
                catch (InterruptedException e)
                {
                    // Only the first interrupt calls shutdownNow. Later interrupts are absorbed,
                    // and the flag is restored once waiting ends.
                    if (!interrupted)
                    {
                        shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Implemented by a Callable that needs its own stop action when its Future is cancelled.
     */
    public interface Cancellable
    {
        void cancel();
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable)
    {
        if (callable instanceof Cancellable)
        {
            return new FutureTask<T>(callable)
            {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning)
                {
                    // The task's own cancel runs before the FutureTask is marked cancelled. If it
                    // throws, the future is still cancelled and the exception is then rethrown.
                    try
                    {
                        ((Cancellable)callable).cancel();
                    }
                    catch (Throwable e)
                    {
                        super.cancel(mayInterruptIfRunning);
                        throw e;
                    }
                    return super.cancel(mayInterruptIfRunning);
                }
            };
        }
        return super.newTaskFor(callable);
    }

}

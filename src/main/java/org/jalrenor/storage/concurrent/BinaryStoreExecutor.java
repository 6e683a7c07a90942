/*
 * A ScheduledThreadPoolExecutor with a bound on waiting tasks: both delayed schedule methods check
 * the queue size first and throw RejectedExecutionException when maxQueueSize or more tasks wait.
 * In the JDK, execute and submit go through schedule, so they are bounded too.
 */
package org.jalrenor.storage.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of named threads that runs submitted and scheduled tasks. A one-shot task is
 * rejected while maxQueueSize tasks wait.
 */
public class BinaryStoreExecutor extends ScheduledThreadPoolExecutor {
    private final int maxQueueSize;

    /**
     * Package-private: pools are made through BinaryStoreExecutorFactory.
     */
    BinaryStoreExecutor(int threads, int maxQueueSize, ThreadFactory threadFactory) {
        super(threads, threadFactory);
        this.maxQueueSize = maxQueueSize;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        checkQueueSize();
        return super.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        checkQueueSize();
        return super.schedule(callable, delay, unit);
    }

    private void checkQueueSize() {
        // For example, with maxQueueSize 2 and two tasks waiting, the third schedule call is
        // rejected.
        if (getQueue().size() >= maxQueueSize) {
            throw new RejectedExecutionException("Queue full: " + maxQueueSize + " tasks wait");
        }
    }
}

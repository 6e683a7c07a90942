package org.jalrenor.storage.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

public class BinaryStoreExecutorFactory {

    /**
     * A pool of {@code threads} threads named "name-N".
     */
    public BinaryStoreExecutor newFixedThreadPool(int threads, String name, boolean daemon) {
        return newFixedThreadPool(threads, Integer.MAX_VALUE, name, daemon);
    }

    /**
     * A pool of {@code threads} threads named "name-N" that rejects a task while maxQueueSize wait.
     */
    public BinaryStoreExecutor newFixedThreadPool(int threads, int maxQueueSize, String name, boolean daemon) {
        AtomicInteger counter = new AtomicInteger();
        return new BinaryStoreExecutor(threads, maxQueueSize, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        });
    }
}

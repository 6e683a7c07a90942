package org.jalrenor.storage.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A fixed pool of named threads that runs submitted and scheduled tasks.
 */
public class BinaryStoreExecutor extends ScheduledThreadPoolExecutor {

    BinaryStoreExecutor(int threads, ThreadFactory threadFactory) {
        super(threads, threadFactory);
    }
}

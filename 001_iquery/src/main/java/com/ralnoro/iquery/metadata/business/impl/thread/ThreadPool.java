package com.ralnoro.iquery.metadata.business.impl.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The pool of threads on which work of the metadata layer runs in the background, such as the
 * resolution of the external resources of a map while the rest of the map is read. Threads are
 * daemons and are reused; idle ones end after a minute.
 */
public final class ThreadPool {

    private static final Logger _logger = Logger.getLogger(ThreadPool.class);

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService _executor;

    private ThreadPool() {
        // Each new thread gets its own number, so threads are named iquery-metadata-1,
        // iquery-metadata-2 and so on.
        final AtomicInteger count = new AtomicInteger();
        // A cached pool has no upper bound on threads: it makes a new thread whenever none is
        // idle, and idle threads end after sixty seconds.
        _executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "iquery-metadata-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM from exiting, so tasks still running at exit
                // are abandoned.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * @return the pool shared by the metadata layer
     */
    public static ThreadPool instance() {
        return INSTANCE;
    }

    /**
     * Runs a task on a pool thread and returns at once. The task must make its own result and
     * completion known to whoever waits for it; an exception it throws is logged.
     *
     * @param task the task to run
     */
    public void executeAsynchronously(final Runnable task) {
        _executor.execute(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    _logger.error("Background task failed: " + task, e);
                    // The exception is rethrown after logging, so the thread ends as it would for
                    // any uncaught exception and the pool makes a new one later. Errors pass
                    // through without being logged here.
                    throw e;
                }
            }
        });
    }
}

// Stand-in for the platform class kd.bos.threads.ThreadPools, written from this project's calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    /** A pool of the given number of threads that carry the caller's request context. */
    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                RequestContext rc = RequestContext.get();
                return executor.submit(() -> {
                    RequestContext.set(rc == null ? null : RequestContext.copy(rc));
                    try {
                        return task.call();
                    } catch (Exception | Error e) {
                        LOGGER.error("Task of pool " + poolName + " failed", e);
                        throw e;
                    } finally {
                        RequestContext.set(null);
                    }
                });
            }

            @Override
            public void close() {
                executor.shutdown();
            }
        };
    }

    /** Runs the task once on a new thread that carries the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(rc == null ? null : RequestContext.copy(rc));
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}

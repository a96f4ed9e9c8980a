// Stand-in for the platform class kd.bos.threads.ThreadPools, written from this project's calls.
package kd.bos.threads;

public class ThreadPools {

    /** A pool of the given number of threads that carry the caller's request context. */
    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        throw new UnsupportedOperationException("ThreadPools.newFixedThreadPool");
    }

    /** Runs the task once on a new thread that carries the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        throw new UnsupportedOperationException("ThreadPools.executeOnce");
    }
}

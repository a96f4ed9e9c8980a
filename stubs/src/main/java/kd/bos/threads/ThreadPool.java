// Stand-in for the platform class kd.bos.threads.ThreadPool, written from this project's calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);

    void close();
}

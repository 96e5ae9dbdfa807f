/*
 * Holds one JVM-wide executor for background work. It has no core threads and at most 40 threads,
 * and idle threads end after 60 seconds. The SynchronousQueue stores no tasks, so a submission
 * made while all 40 threads are busy is rejected with RejectedExecutionException.
 */
package com.valdador.pwfl.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pool executor.
 */
public class ThreadPoolExecutor {
    
    private static final ExecutorService executor = 
            new java.util.concurrent.ThreadPoolExecutor(
                    0, 40, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory("shared"));
    
    public static <T> Future<T> submit(Callable<T> task) {
        // Submissions are serialized on the executor's monitor.
        synchronized (executor) {
            return executor.submit(task);
        }
    }
    
    public static void execute(Runnable command) {
        synchronized (executor) {
            executor.execute(command);
        }
    }
    
    public static void shutdown() {
        // After this call, any later submit or execute is rejected.
        executor.shutdown();
    }

}

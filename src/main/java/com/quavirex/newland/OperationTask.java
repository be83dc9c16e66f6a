package com.quavirex.newland;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs operations off the caller's thread, one after another in the order they were started; an
 * operation may start another, which runs after those already waiting.
 */
public class OperationTask {
    private static final OperationTask INSTANCE = new OperationTask();

    /**
     * A single worker gives the strict start order; an operation that blocks holds up all those
     * after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "OperationTask");
            // A daemon thread, so queued operations do not keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    });

    private OperationTask() {
    }

    public static OperationTask getInstance() {
        return INSTANCE;
    }

    public void start(Runnable operation) {
        // If an operation throws, its worker thread ends, and the executor starts a new thread for
        // the next one.
        worker.execute(operation);
    }
}

/*
 * Holds two process-wide thread pools, both built when the class loads, plus a static enabled
 * flag. execute submits work to the growable pool, and getFixedExecutor exposes a pool capped at
 * five threads. Within this class the flag is only stored and returned by getEnabled.
 */
package com.newland.appsdk.printer.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PrinterExecutors {
	private static boolean enabled = true;
    private static final ExecutorService executor = createThreadPool(5);
    private static final ExecutorService fixedExecutor = Executors.newFixedThreadPool(5);

	/**
     * 设置当前线程池是否开启
     * 
     * @param enabled 开关状态
     */
    public static void setEnabled(boolean enabled) {
		PrinterExecutors.enabled = enabled;
	}

    /**
     * 获取当前线程池是否开启
     * 
     */
    public static boolean getEnabled() {
		return PrinterExecutors.enabled;
	}

    private PrinterExecutors() {
    }

    /**
     * Get current ExecutorService.
     * 
     * @return ExecutorService.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Get current fixed ExecutorService.
     * 
     * @return ExecutorService.
     */
    public static ExecutorService getFixedExecutor() {
        return fixedExecutor;
    }

    private static ThreadPoolExecutor createThreadPool(int threads) {
        if (threads < 0) {
            return null;
        }
        // Five core threads stay alive. A SynchronousQueue buffers nothing, so a task that finds
        // no idle thread gets a new one, up to Integer.MAX_VALUE threads. Threads beyond the five
        // exit after 3 idle seconds.
        return new ThreadPoolExecutor(threads, Integer.MAX_VALUE, 3L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    /**
     * 异步执行线程
     * 
     * @param task
     */
     public static void execute(Runnable task) {
        // submit wraps the task in a Future that is then dropped, so any exception the task throws
        // is held in that Future and never reaches the caller.
        getExecutor().submit(task);
    }
}

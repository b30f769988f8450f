/*
 * Creates a ThreadPoolExecutor whose threads come from a factory that numbers and names them and
 * sets their daemon flag.
 */
package com.lanbelor.generalpurpose.utils.thread.pool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool: corePoolSize threads, growing to maxPoolSize when queueSize tasks wait.
 * Threads are named "name-N".
 */
public class FixedThreadPool extends ThreadPoolExecutor {

	public FixedThreadPool(final String name, int corePoolSize, int maxPoolSize, int queueSize, final boolean daemon) {
		// Threads beyond corePoolSize that stay idle for 60 seconds end; once the queue is full
		// and maxPoolSize threads run, submit throws RejectedExecutionException.
		super(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize),
				new ThreadFactory() {
					private final AtomicInteger cnt = new AtomicInteger();

					public Thread newThread(Runnable r) {
						// The counter belongs to each pool and starts at zero, so the first thread
						// is "name-1".
						Thread t = new Thread(r, name + "-" + cnt.incrementAndGet());
						t.setDaemon(daemon);
						return t;
					}
				});
	}
}

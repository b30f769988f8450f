package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.generalpurpose.stl.STLGenUtilSysOut;
import com.lanbelor.generalpurpose.utils.thread.pool.FixedThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs tasks on a thread pool and waits for all of them.
 */
public class MultiRunnableContainer<T, E> {
	private final List<Future<?>> futures;
	private final FixedThreadPool pool;

	/**
	 * @param n the expected number of tasks
	 */
	public MultiRunnableContainer(int n, STLGenUtilSysOut genutils, FixedThreadPool pool) {
		this.futures = new ArrayList<Future<?>>(n);
		this.pool = pool;
	}

	/** Starts the task on the pool. */
	public synchronized void add(BaseMultiRunnable<T, E> r) {
		futures.add(pool.submit(r));
	}

	/** Blocks until every task added so far has finished. */
	public void waitForAll() throws Exception {
		List<Future<?>> l;
		synchronized (this) {
			l = new ArrayList<Future<?>>(futures);
		}
		for (Future<?> f : l)
			f.get();
	}
}

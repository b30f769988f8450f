package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.generalpurpose.stl.STLGenUtilSysOut;

/**
 * A task of a {@link MultiRunnableContainer}: runs exec(data) once and keeps its result, or the
 * Throwable it threw (which is also logged).
 */
public abstract class BaseMultiRunnable<T, E> implements Runnable {
	private final T data;
	private final STLGenUtilSysOut genutils;
	private E result = null;
	private Throwable error = null;

	public BaseMultiRunnable(T data, STLGenUtilSysOut genutils) {
		this.data = data;
		this.genutils = genutils;
	}

	public abstract E exec(T data) throws Throwable;

	public void run() {
		try {
			result = exec(data);
		} catch (Throwable t) {
			error = t;
			genutils.error("BaseMultiRunnable failed", t);
		}
	}

	public E getResult() {
		return result;
	}

	public Throwable getError() {
		return error;
	}
}

package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.generalpurpose.stl.STLGenUtilSysOut;

/**
 * A task of a {@link MultiRunnableContainer}: runs exec(data) once and logs the Throwable it
 * throws.
 */
public abstract class BaseMultiRunnable<T, E> implements Runnable {
	private final T data;
	private final STLGenUtilSysOut genutils;

	public BaseMultiRunnable(T data, STLGenUtilSysOut genutils) {
		this.data = data;
		this.genutils = genutils;
	}

	public abstract E exec(T data) throws Throwable;

	public void run() {
		try {
			exec(data);
		} catch (Throwable t) {
			genutils.error("BaseMultiRunnable failed", t);
		}
	}
}

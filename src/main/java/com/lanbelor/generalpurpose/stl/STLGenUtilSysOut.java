package com.lanbelor.generalpurpose.stl;

/**
 * Log of the general purpose utilities (e.g. the thread utilities): writes to System.out and
 * System.err.
 */
public class STLGenUtilSysOut {

	public STLGenUtilSysOut() {
	}

	public void error(String msg, Throwable t) {
		System.err.println(msg);
		if (t != null)
			t.printStackTrace();
	}
}

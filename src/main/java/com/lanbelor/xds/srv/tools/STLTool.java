package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

/**
 * Opens and closes the per-thread log that SysOut writes into.
 */
public class STLTool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/** Log of one HTTP request, titled by the configured request name. */
	public static void createHTTPLog(String requestName) {
		SysOut.open("HTTP " + requestName);
	}

	/** Log of a servlet init. */
	public static void createInitLog(String name) {
		SysOut.open("INIT " + name);
	}

	/** Log of one run of a background task. */
	public static void createDaemonLog(String component, String task) {
		SysOut.open(component + " " + task);
	}

	/** Idempotent: safe when no log is open. */
	public static void closeLog() {
		sysLog.closeLog();
	}
}

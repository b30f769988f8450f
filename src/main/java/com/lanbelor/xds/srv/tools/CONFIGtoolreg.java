package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

/**
 * Registry-side hooks of the library. The library keeps no objects of its own in the registry
 * database (the tables come from the project's SQL scripts), so both hooks only log.
 */
public class CONFIGtoolreg {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/** One-time init of the registry side, called from the registry's servlet init. */
	public static void InitRegsBLABLA() {
		sysLog.debug("CONFIGtoolreg: registry init");
	}

	/**
	 * Called before the registry tables are created (true) or dropped (false).
	 *
	 * @param create TRUE for create, otherwise drop
	 */
	public static void dropCreateXdsDto(boolean create) {
		sysLog.debug("CONFIGtoolreg: " + (create ? "create" : "drop") + " XDS DTOs: nothing of its own to do");
	}
}

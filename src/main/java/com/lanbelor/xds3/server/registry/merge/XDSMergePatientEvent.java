/*
 * Holds an ident for patient merge events, but both merge methods throw at once with a message
 * pointing to ITI-64, so no merge is done here.
 */
package com.lanbelor.xds3.server.registry.merge;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.IOException;

public class XDSMergePatientEvent {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC ident = null;

	public XDSMergePatientEvent(IdentC ident) throws Exception {
		this.ident = ident;
	}

	/**
	 * userarg must be an IdentC; returns its configured name.
	 */
	protected String _getServletName(Object userarg) throws IOException {
		IdentC ident = (IdentC)userarg;
		return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.name);
	}
	
	/**
	 * Always throws, so every merge event routed here from XdsHL7Listener fails.
	 */
	public void mergePatient(String oldFullPatID,String newFullPatID) throws Exception {
		throw new Exception("Replaced by ITI-64 !");
	}
	
	public void DeprecatedMergePatient(String oldFullPatID,String newFullPatID) throws Exception {
		throw new Exception("Replaced by ITI-64 !");
	}
}

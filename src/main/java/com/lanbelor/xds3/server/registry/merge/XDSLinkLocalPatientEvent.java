/*
 * Moves approved documents from an old patient identifier pair to a new pair by sending a metadata
 * update submission. The constructor uses the configured redirect URL as the target, falling back
 * to the local URL when that value is empty. linkPatient checks all four ids and finds the
 * approved document ids for the old pair via XPidUtil on the ident's select connection. It then
 * has XPidUtil write the update entries, closes the request XML, and sends it.
 */
package com.lanbelor.xds3.server.registry.merge;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.xpid.XPidUtil;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.IOException;
import java.sql.Connection;
import java.util.Vector;

public class XDSLinkLocalPatientEvent {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC ident = null;
	private String registryurl = null;

	public XDSLinkLocalPatientEvent(IdentC ident) throws Exception {
		this.ident = ident;
		registryurl = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.redirectXPIDMURequest);
		if ((registryurl==null) || (registryurl.length()==0)) {
		registryurl = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.localurl);
		}
	}
	
	/**
	 * userarg must be an IdentC; returns the name configured for that ident.
	 */
	protected String _getServletName(Object userarg) throws IOException {
		IdentC ident = (IdentC)userarg;
		return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.name);
	}
	
	public void linkPatient(String newXADPid,String newSourcePatientID,String oldXADPid,String oldSourcePatientID) throws Exception {
		sysLog.debug("newSourcePatientID:"+newSourcePatientID+" newXADPid:"+newXADPid);
		sysLog.debug("oldSourcePatientID:"+oldSourcePatientID+" oldXADPid:"+oldXADPid);
		
		// All four ids are required; the first missing one raises an exception before any database
		// access.
		if ((newXADPid==null) || (newXADPid.length()==0)) {throw new Exception("XADPid: missing new XADPid");}
		if ((oldSourcePatientID==null) || (oldSourcePatientID.length()==0)) {throw new Exception("XADPid: missing old sourcePatientID");}
		if ((oldXADPid==null) || (oldXADPid.length()==0)) {throw new Exception("XADPid: missing old XADPid");}
		if ((newSourcePatientID==null) || (newSourcePatientID.length()==0)) {throw new Exception("XADPid: missing new sourcePatientID");}
		
		// Only a fully identical pair is rejected; a change in just one of the two ids goes ahead.
		if ((newSourcePatientID.equals(oldSourcePatientID)) && (newXADPid.equals(oldXADPid))) {
			String errorTxt = "Error: Old and New PatientIdentifier are equal. Nothing to change.";
			sysLog.fatal(errorTxt);
			throw new Exception(errorTxt);
		}
		
		Connection conn = null;
		
		try {
			conn = ident.getRegistrySelectDBConnection();
			XPidUtil util = new XPidUtil(conn, ident);

			Vector<String> v = util.getDocumentID(oldXADPid,oldSourcePatientID);
			// When no approved documents exist for the old pair, nothing is built or sent.
			if ((v == null) || (v.size()==0)) {
			sysLog.debug("No Approved Docs found for oldXADPid:"+oldXADPid+" oldSourcePatientID:"+oldSourcePatientID);
			return; //nothing to do ! No approved doc found
		}
		boolean assocprop = false;
		// With old and new XADPid both "P1" and source ids "A" to "B", the XAD pid is unchanged,
		// so association propagation is requested.
		if (newXADPid.equals(oldXADPid)) {
			sysLog.debug("XPID: newXADPid = oldXADPid -> AssociationPropagation is set to YES.");
			assocprop = true;
		}
		
		StringBuffer sb = new StringBuffer();
		util.createMU(sb,ident,v,newXADPid,assocprop,newSourcePatientID);
		// The entries written by createMU are followed by these closing tags, which end the
		// RegistryObjectList and SubmitObjectsRequest elements; the message is complete only after
		// this append.
		sb.append("\n   </RegistryObjectList>\n  </ns3:SubmitObjectsRequest>");
		
		String message = sb.toString();
				
		// false means the message is actually sent rather than only printed.
		boolean dontSendJustPrintMessage = false;

		sysLog.debug("XPID: send MU to:"+registryurl);
		util.sendSubmit(message,registryurl,dontSendJustPrintMessage);
		
		sysLog.debug("--END linkPatient");
		String requestmess = "XADPid link Document: newXADPid:"+newXADPid+" newSourcePatientID:"+newSourcePatientID+" oldXADPid:"+oldXADPid+" oldSourcePatientID:"+oldSourcePatientID+"(Docs:"+v+")";
		sysLog.debug(requestmess);
		
		} catch (Exception e) {
			// Logs the failure and rethrows it, so the caller still sees the exception.
			sysLog.error(e);
			String requestmess = "ERROR: XADPid link Document: newXADPid:"+newXADPid+" sourcePatientID:"+oldSourcePatientID+" oldXADPid:"+oldXADPid;
			sysLog.fatal(requestmess, e);
			throw e;
		}
	}
}

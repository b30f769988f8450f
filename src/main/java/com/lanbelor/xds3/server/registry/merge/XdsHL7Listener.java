/*
 * Connects HL7 v2 tool callbacks to XDS operations. startHLv2Transaction maps the patient domain
 * to a configured XDS instance and returns an IdentC. That object is passed back as userarg to
 * each event method and to one of the stop methods, which commit or roll back and release its
 * database connections. Every event method casts userarg to IdentC, so it must be the object
 * returned by start.
 */
package com.lanbelor.xds3.server.registry.merge;

import com.lanbelor.xds.srv.tools.HL7toollistener;
import com.lanbelor.xds.srv.tools.XDSPATtool;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

public class XdsHL7Listener implements HL7toollistener {

	
	/**
	 * A domain configured for instance "reg1" yields the ident "XDS3/reg1"; an unknown domain
	 * throws.
	 */
	public Object startHLv2Transaction(String patdomain) throws Exception {
		String tmp = ConfigManager.getInstance().getIdentNameForLocalConfiguredDomain(patdomain);		
		if (tmp==null) {
			throw new Exception("No XDS found for Domain:"+patdomain+" check xds.xml !");
		}
		return IdentC.createDBIdent("XDS3/"+tmp);
	}

	/**
	 * Rolls back and releases the ident's connections; the exception passed in is not used.
	 */
	public void stopFailedHLv2Transaaction(Object userarg,Exception e) throws Exception {
		IdentC ident = (IdentC)userarg;
		ident.rollbackAndReleaseDBConnections();
	}
	
	public void stopHLv2Transaaction(Object userarg) throws Exception {
		IdentC ident = (IdentC)userarg;
		ident.commitAndReleaseDBConnections();
	}
	
	
	public void HL7MergePatientEvent(Object userarg,String newFullPatID,String oldFullPatID) throws Exception {
		this._doMerge((IdentC)userarg,newFullPatID, oldFullPatID);	
	}

	public void HL7AdmitPatientEvent(Object userarg, String xadpid) throws Exception {
		this._doAdmitPatient((IdentC)userarg, xadpid);
	}
	
	public void HL7LinkLocalPatientEvent(Object userarg, String newXADPid,String sourcePatientID ,String oldXADPid,String oldSourcePatientID) throws Exception {
		this._doLocalPatientLink((IdentC)userarg, newXADPid, sourcePatientID, oldXADPid, oldSourcePatientID);	
	}
	
	/**
	 * Calls the two-argument createODD overload, not the domain-checking one that needs an HL7 v3
	 * message.
	 */
	public void HL7CreatePatientEvent(Object userarg, String xadPid, String sourcePatientID) throws Exception {
		XDSCreatePatientEvent m = new XDSCreatePatientEvent((IdentC)userarg);
		m.createODD(xadPid, sourcePatientID);
	}
	
	/**
	 * The listener receives new then old, while mergePatient takes old then new, hence the swapped
	 * order.
	 */
	private void _doMerge(IdentC ident, String newFullPatID, String oldFullPatID) throws Exception {
		XDSMergePatientEvent m = new XDSMergePatientEvent(ident);
		m.mergePatient(oldFullPatID,newFullPatID);
	}
	private void _doLocalPatientLink(IdentC ident, String newXADPid, String sourcePatientID, String oldXADPid, String oldSourcePatientID) throws Exception {
		XDSLinkLocalPatientEvent m = new XDSLinkLocalPatientEvent(ident);
		m.linkPatient(newXADPid,sourcePatientID,oldXADPid,oldSourcePatientID);
	}
	/**
	 * Only xadpid goes to the static XDSPATtool call; ident is not passed on.
	 */
	private void _doAdmitPatient(IdentC ident, String xadpid) throws Exception {
		XDSPATtool.admitXDSPatient(xadpid);
	}

}

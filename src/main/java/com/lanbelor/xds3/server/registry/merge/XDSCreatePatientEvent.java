/*
 * Registers an on-demand document entry for a patient when one of the patient's source identifiers
 * belongs to a domain named in configuration. The Element-based createODD picks a matching source
 * id and skips patients that already have a stored value. _createODD then reads a template file,
 * fills its #...# placeholders and its [XPATH:{...}] placeholders from the HL7 v3 message, and
 * posts the result to the local registry URL. The constructor reads that URL once, and every
 * config lookup uses the ident given there.
 */
package com.lanbelor.xds3.server.registry.merge;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.server.util.OIDFactory;
import com.lanbelor.xds3.srv.base.dispatch.StringCompare;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.hl7.v3.HL7V3NamespaceResolver;
import com.lanbelor.xds3.srv.base.hl7.v3.SQLHL7V3Handl;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

public class XDSCreatePatientEvent {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC ident = null;
	private String registryurl = null;

	public XDSCreatePatientEvent(IdentC ident) throws Exception {
		this.ident = ident;
		registryurl = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.localurl);
	}

	/**
	 * Returns true when StringCompare.contains accepts the domain against the configured domain
	 * list; any exception while reading config is logged and yields false.
	 */
	private boolean _useCreatePatient(String sourceDomain) {
		try {
		String tmp = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.createODDforADTDomain);
		if (StringCompare.contains(sourceDomain, tmp)==false) {
			return false;
		}
		return true;
	} catch (Exception e) {
		sysLog.error(e);
		return false;
	}
	}
	
	/**
	 * Throws when the configured file name is null or empty; otherwise allocates a buffer of the
	 * file's length and fills it with a single read.
	 */
	private byte[] _readODDFile() throws Exception {
		String fname = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.fileNameODDonADT);
		if ((fname==null) || (fname.length()==0)) {
			throw new Exception("XDS Config Error: Missing Value for "+ConfigKeys.fileNameODDonADT);
		}
		File f = new File(fname);
		int size = (int) f.length();
		byte[] data = new byte[size];
		FileInputStream fin = new FileInputStream(f);
		fin.read(data);
		fin.close();
		return data;
	}
	
	/**
	 * The map goes from source patient id to its domain; the first id whose domain is found in the
	 * configured list is returned, or null if none is found. With several matches, HashMap
	 * iteration order decides which id wins.
	 */
	private String _useCreatePatient(HashMap<String,String> map) throws Exception {
		String tmp = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.createODDforADTDomain);
		
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {

            String id = it.next();
            String dom = map.get(id);
            
            if (StringCompare.contains(tmp, dom)) return id;
        }
        return null;
	}	
	
	/**
	 * Any non-empty value that SQLHL7V3Handl.select returns for the patient id counts as an
	 * existing entry.
	 */
	private boolean _checkIfODDexistsForPatient(String xadPid) throws Exception {
		SQLHL7V3Handl sqlhandl = new SQLHL7V3Handl(ident);
		String value = sqlhandl.select(xadPid);
		if ((value==null) || (value.length()==0)) return false;
		return true;
	}
	
	/**
	 * Returns without sending when no source id matches a configured domain, or when an entry
	 * already exists for xadPid.
	 */
	public void createODD(Element hl7message,String xadPid,HashMap<String,String> map) throws Exception {
		String sourcePatID = this._useCreatePatient(map);
		if (sourcePatID == null || sourcePatID.length()==0) {
			return;
		}
		
		if (this._checkIfODDexistsForPatient(xadPid)) {
			//nothing todo
			return;
		}
		this._createODD(hl7message, xadPid, sourcePatID);
	}
	
	public void createODD(String xadPid,String sourcePatientID) throws Exception {
	}
	
	
	/**
	 * Replaces each [XPATH:{expr}] marker with the result of evaluating expr against the HL7 v3
	 * message, using HL7 v3 namespaces. For example, "a[XPATH:{/x}]b" gives sindex 1 and eindex
	 * 11, the expression "/x", and, if it evaluates to "7", the text "a7b". Non-empty results are
	 * cached per expression, so a repeated expression is evaluated once; empty results are
	 * evaluated again each time.
	 */
	private void _handleXPath(Element hl7message, StringBuffer oddmessage) throws Exception {
		String startpattern = "[XPATH:{";
		String endpattern = "}]";
		HashMap<String, String> map = new HashMap<String,String>();
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		HL7V3NamespaceResolver nsc = new HL7V3NamespaceResolver();
		xpath.setNamespaceContext(nsc);

		// At most 100 markers are processed; any beyond that stay in the text.
		for (int i = 0;i < 100;i++) {
			int sindex = oddmessage.indexOf(startpattern);
			if (sindex == -1) break;
			// A start marker with no following "}]" leaves eindex at -1, and substring then throws
			// StringIndexOutOfBoundsException.
			int eindex = oddmessage.indexOf(endpattern,sindex);
			
			String xpathPattern = oddmessage.substring(sindex+startpattern.length(), eindex);
			sysLog.debug("found Pattern:"+xpathPattern+" s:"+sindex+" e:"+eindex);
			
			String value = map.get(xpathPattern);
			if ((value == null) || (value.length()==0)) {
				XPathExpression exp = xpath.compile(xpathPattern);
				value = exp.evaluate(hl7message);
				sysLog.debug("-->"+value+"<----");
				if ((value!=null) && (value.length()>0)) map.put(xpathPattern, value);
			} else {
				sysLog.debug("found in map -->"+value+"<----");
			}
			// StringBuffer.replace changes the caller's buffer in place, so _createODD sees the
			// filled text without a return value.
			oddmessage = oddmessage.replace(sindex, eindex+endpattern.length(), value);
	}	
	}
	
	/**
	 * An empty xadPid falls back to the source patient id. The same new OID fills both #SUBID# and
	 * #DOCID#.
	 */
	private void _createODD(Element hl7message,String xadPid,String sourcePatientID) throws Exception {
		sysLog.debug("createODD xadPid:"+xadPid+" sourcePatientID:"+sourcePatientID);
		if ((xadPid==null) || (xadPid.length()==0))
			xadPid = sourcePatientID;
		
		// Escaping '&' keeps ids such as "123^^^&1.2.3&ISO" well formed once they are inserted
		// into the XML template.
		xadPid = xadPid.replaceAll("&", "&amp;");
		sourcePatientID = sourcePatientID.replaceAll("&", "&amp;");
		String datetime = new Tool().createDateTimestampNoFormat(0L);

		byte[] data = _readODDFile();
		
		String subsetid = OIDFactory.getInstance().newOID();
		String message = new String(data,"UTF-8");
		message = message.replaceAll("#XADPID#", xadPid);
		message = message.replaceAll("#SOURCEPID#",sourcePatientID);
		message = message.replaceAll("#SUBID#", subsetid);
		message = message.replaceAll("#DATETIME#", datetime);
		message = message.replaceAll("#DOCID#", subsetid);

		StringBuffer sb = new StringBuffer(message);
		_handleXPath(hl7message, sb);
		
		// Posted to the local registry URL with the RegisterOnDemandDocumentEntry SOAP action.
		new Tool().sendSOAPMessage(ident, sb, true, registryurl, "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", null, false, null);
		sysLog.debug("--END createODD");
	}
}

/*
 * Judges a parsed ebXML registry response by scanning it for AdhocQueryResponse and
 * RegistryResponse elements in their namespaces and reading each one's status attribute.
 * _isQueryOrOtherSuccess combines both scans, so a single failing element of either kind makes the
 * whole result false. A problem inside a scan is logged and reported as success.
 */
package com.lanbelor.xds3.srv.base.soap;

import com.lanbelor.xds.srv.tools.log.SysOut;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XDSServlet extends XdsSOAPServlet {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
 
	/**
	 * Parses the AdhocQueryResponse SOAP Body for Success result.
	 */
	private boolean _isAdhocQueryResponseSuccess(Document doc) {
		String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
		try {
			NodeList node_list = doc.getElementsByTagNameNS(nsp, "AdhocQueryResponse");
			int len = node_list.getLength();
			// Every matching element anywhere in the document is checked. The first one whose
			// status differs from the Success URI, ignoring case, ends the scan with false. An
			// element without a status attribute is skipped.
			for (int i = 0; i < len; i++) {
				Node child = node_list.item(i);
				NamedNodeMap map = child.getAttributes();
				if (map == null) {
					continue;
				}
				if ((map != null) && (map.getNamedItem("status") != null)) {
					String status = map.getNamedItem("status").getNodeValue();
					if (!"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success".equalsIgnoreCase(status)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			sysLog.error(e);
		}
		return true;
	}
 
 
	protected boolean _isQueryOrOtherSuccess(Document doc) {
		boolean stat1 = _isAdhocQueryResponseSuccess(doc);
		boolean stat2 = _isRegistryResponseSuccess(doc);
		// Fails when either check fails. Each check returns true when its element is absent, so
		// a document with neither element counts as success.
		if ((stat1 == false) || (stat2 == false)) {
			return false;
		}
		return true;
 
	}
 
	/**
	 * Parses the RegistryResponse SOAP Body for Success result.
	 */
	protected boolean _isRegistryResponseSuccess(Document doc) {
		String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
		try {
			NodeList node_list = doc.getElementsByTagNameNS(nsp, "RegistryResponse");
			int len = node_list.getLength();
			// Same scan as for AdhocQueryResponse, but over RegistryResponse elements in the rs
			// namespace.
			for (int i = 0; i < len; i++) {
				Node child = node_list.item(i);
				NamedNodeMap map = child.getAttributes();
				if (map == null) {
					continue;
				}
				if ((map != null) && (map.getNamedItem("status") != null)) {
					String status = map.getNamedItem("status").getNodeValue();
					if (!"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success".equalsIgnoreCase(status)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			sysLog.error(e);
		}
		return true;
	}
	 
	 
}

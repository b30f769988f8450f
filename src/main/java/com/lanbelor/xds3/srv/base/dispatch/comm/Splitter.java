/*
 * Fans one stored query out to the registries of all linked patient ids and folds their answers
 * back into one response. splitForPatientIDs reads the WS-Addressing action once. For each linked
 * id it resolves a query URL with _getQueryURL, then sends a patched copy of the request body
 * through _query and _setPatientID, and collects the RegistryErrors and registry objects of the
 * answer. Afterwards it builds a new AdhocQueryResponse and serializes it. The incoming message
 * itself is only read.
 */
package com.lanbelor.xds3.srv.base.dispatch.comm;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;
import com.lanbelor.xds3.server.registry.storedquery.query.AbstractQuery;
import com.lanbelor.xds3.srv.base.dispatch.DispatchTool;
import com.lanbelor.xds3.srv.base.dispatch.StringCompare;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ExternalSystem;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs one stored query once per linked patient id and merges the AdhocQueryResponses into one.
 * Each id is asked at the local registry that holds its domain, else at the external system for
 * the domain, else at the parent.
 */
public class Splitter {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	private static final String QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	private static final String FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
	/**
	 * The merged status is always one of these three constants, while answer statuses are only
	 * matched by suffix.
	 */
	private static final String PARTIAL = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";

	/**
	 * linkedIds maps each patient id (id^^^&domain&ISO) to its domain. queryPatientId is the
	 * patient id of the request; in every copy of the request it is replaced by one linked id.
	 * Returns the merged AdhocQueryResponse as XML without declaration. The status is Success
	 * when every answer succeeded, Failure when none did, PartialSuccess otherwise; the
	 * RegistryErrors and registry objects of all answers are collected.
	 */
	public StringBuffer splitForPatientIDs(SOAPMessage msg, HashMap<String,String> linkedIds, String queryPatientId, IdentC ident) throws Exception {
		// Paired with stopPart in the finally block, so the log section closes even when a query
		// throws.
		sysLog.startPart(this.getClass(), "splitForPatientIDs");
		try {
			// The action is reused for every outgoing request; a request without one fails before
			// any query is sent.
			String action = _getAction(msg);
			// This bare id is what _setPatientID searches for inside the slot values.
			String patid = _bareID(queryPatientId);
			Element request = new DispatchTool().getFirstSoapBodyElement(msg);

			Vector<Element> errorV = new Vector<Element>();
			Vector<Element> objectV = new Vector<Element>();
			int success = 0;
			int failure = 0;
			// The merged errors and objects follow the map's iteration order.
			for (Iterator<Map.Entry<String,String>> it = linkedIds.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String,String> entry = it.next();
				String linkedId = entry.getKey();
				String url = _getQueryURL(entry.getValue(), ident);
				sysLog.debug("splitForPatientIDs: " + linkedId + " -> " + url);

				SOAPMessage resp = _query(msg, request, patid, linkedId, action, url, ident);
				Element answer = new DispatchTool().getFirstSoapBodyElement(resp);
				// Any answer that is not an AdhocQueryResponse aborts the whole split with an
				// XDSException, and nothing gathered so far is returned.
				if (answer == null || !"AdhocQueryResponse".equals(answer.getLocalName())) {
					throw new XDSException("Query for " + linkedId + " at " + url + " gave no AdhocQueryResponse ("
							+ (answer == null ? null : answer.getTextContent()) + ")", "XDSRegistryError");
				}
				String status = answer.getAttribute("status");
				// ":PartialSuccess" does not end with ":Success", so a partial answer reaches the
				// second branch and counts as both a success and a failure. Example: Success,
				// PartialSuccess and Failure give success 2 and failure 2, hence PartialSuccess
				// overall; three Success answers give failure 0, hence Success. An empty status
				// counts as a failure.
				if (status.endsWith(":Success")) {
					success++;
				} else if (status.endsWith(":PartialSuccess")) {
					success++;
					failure++;
				} else {
					failure++;
				}
				// Errors are kept as whole RegistryError elements, while for objects only the
				// children of each RegistryObjectList are kept, so all objects end up in a single
				// list.
				_addChildren(answer.getElementsByTagNameNS(RS, "RegistryError"), errorV, false);
				_addChildren(answer.getElementsByTagNameNS(RIM, "RegistryObjectList"), objectV, true);
			}

			Document doc = ident.getDocumentBuilder().newDocument();
			Element root = doc.createElementNS(QUERY, "query:AdhocQueryResponse");
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:query", QUERY);
			// With no linked ids, both counters stay 0, so the result is Success with an empty
			// object list.
			root.setAttribute("status", failure == 0 ? SUCCESS : (success == 0 ? FAILURE : PARTIAL));
			doc.appendChild(root);
			// The error list appears only when some answer reported an error, whereas the object
			// list below is always present, possibly empty.
			if (errorV.size() > 0) {
				Element errorList = doc.createElementNS(RS, "rs:RegistryErrorList");
				errorList.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rs", RS);
				for (int i = 0; i < errorV.size(); i++) {
					// importNode deep-copies each element from its answer document into the new
					// document, because a node from another document cannot be appended directly.
					errorList.appendChild(doc.importNode(errorV.elementAt(i), true));
				}
				root.appendChild(errorList);
			}
			Element objectList = doc.createElementNS(RIM, "rim:RegistryObjectList");
			objectList.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rim", RIM);
			for (int i = 0; i < objectV.size(); i++) {
				objectList.appendChild(doc.importNode(objectV.elementAt(i), true));
			}
			root.appendChild(objectList);
			sysLog.debug("splitForPatientIDs: " + linkedIds.size() + " queries, " + objectV.size() + " objects, "
					+ errorV.size() + " errors");

			// Only the root element is serialized, without an XML declaration, so the caller can
			// embed the text.
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			tf.transform(new DOMSource(root), new StreamResult(sw));
			return new StringBuffer(sw.toString());
		} finally {
			sysLog.stopPart();
		}
	}

	/**
	 * Collects the elements of the list, or with children set their child elements.
	 */
	private void _addChildren(NodeList nl, Vector<Element> v, boolean children) {
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (!children) {
				v.addElement(e);
				continue;
			}
			// Only element nodes are kept, so whitespace text and comments between objects are
			// dropped.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					v.addElement((Element) n);
				}
			}
		}
	}

	/**
	 * A local registry (LocalSystem with registry DB) of the domain first, then the external
	 * system for the domain, then the parent.
	 */
	private String _getQueryURL(String domain, IdentC ident) throws Exception {
		ConfigManager cm = ConfigManager.getInstance();
		List<String> names = cm.getLocalRegistryIdentNames();
		// Local registries are tried in the order the names are returned. The first one whose
		// configured domain matches according to StringCompare.contains wins, and its local URL is
		// used.
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			if (StringCompare.contains(cm.getConfigValue(name, ConfigKeys.xdsdomainID), domain)) {
				return cm.getConfigValue(name, ConfigKeys.localurl);
			}
		}
		ExternalSystem sys = cm.getExternalSystemsForDomain(domain, ident);
		// An external system with an empty query URL, the form a removed system is announced with,
		// is skipped.
		if (sys != null && sys.getQueryURL() != null && sys.getQueryURL().length() > 0) {
			return sys.getQueryURL();
		}
		// The parent setting of this ident is used directly as the query URL.
		String parent = cm.getConfigValue(ident, ConfigKeys.parent);
		if (parent != null && parent.length() > 0) {
			return parent;
		}
		throw new XDSException("No registry found for patient domain " + domain, "XDSRegistryNotAvailable");
	}

	/**
	 * Sends a copy of the request body with the patient id replaced, in a new message of the
	 * same SOAP version with fresh WS-Addressing headers.
	 */
	private SOAPMessage _query(SOAPMessage msg, Element request, String patid, String linkedId, String action, String url, IdentC ident) throws Exception {
		// The outgoing message uses the same SOAP version as the incoming one, judged by the
		// namespace of the envelope.
		boolean isSoap12 = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(msg.getSOAPPart().getEnvelope().getNamespaceURI());
		MessageFactory mf = MessageFactory.newInstance(isSoap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL);
		SOAPMessage message = mf.createMessage();
		// Importing into the new message's document gives a fresh copy of the original body for
		// each linked id, so the replacement made for one id never carries into the next request.
		Element copy = (Element) message.getSOAPBody().getOwnerDocument().importNode(request, true);
		_setPatientID(copy, patid, linkedId);
		message.getSOAPBody().appendChild(copy);

		SOAPHeader header = message.getSOAPHeader();
		_addHeader(header, "To", url);
		_addHeader(header, "Action", action);
		// Each request gets its own MessageID, and To is the resolved URL rather than the original
		// target.
		_addHeader(header, "MessageID", "urn:uuid:" + UUIDFactory.getInstance().newUUID().toString());
		SOAPElement replyTo = header.addChildElement("ReplyTo", "wsa", WSA);
		replyTo.addChildElement("Address", "wsa", WSA).setTextContent(WSA + "/anonymous");
		// SOAP 1.2 carries the action as a Content-Type parameter, whereas SOAP 1.1 uses a
		// separate SOAPAction header.
		if (isSoap12) {
			message.getMimeHeaders().setHeader("Content-Type", "application/soap+xml;action=\"" + action + "\"");
		} else {
			message.getMimeHeaders().setHeader("Content-Type", "text/xml");
			message.getMimeHeaders().setHeader("SOAPAction", "\"" + action + "\"");
		}
		// saveChanges applies the header and body changes before the message is sent.
		message.saveChanges();

		SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();
		try {
			sysLog.logRequestSoap(message);
			SOAPMessage resp = conn.call(message, SSLinit.ConnectWithCFG(ident, url));
			sysLog.logResponseSoap(resp);
			return resp;
		} catch (Exception e) {
			sysLog.error(e);
			// Any send failure is logged and rethrown as XDSRegistryNotAvailable with the URL and
			// linked id, which ends the whole split.
			throw new XDSException("Query at " + url + " for " + linkedId + " failed", e, "XDSRegistryNotAvailable");
		} finally {
			// The connection is closed on success and on failure alike.
			conn.close();
		}
	}

	private void _addHeader(SOAPHeader header, String name, String value) throws Exception {
		header.addChildElement(name, "wsa", WSA).setTextContent(value);
	}

	/**
	 * In each patient-id Slot, the query patient id inside a Value is replaced by the linked id; a
	 * Value without it becomes 'linkedId'.
	 */
	private void _setPatientID(Element request, String patid, String linkedId) {
		NodeList nl = request.getElementsByTagNameNS(RIM, "Slot");
		for (int i = 0; i < nl.getLength(); i++) {
			Element slot = (Element) nl.item(i);
			// Only slots whose name contains "patientid" in any letter case are changed, e.g.
			// $XDSDocumentEntryPatientId.
			if (slot.getAttribute("name").toLowerCase().indexOf("patientid") == -1) {
				continue;
			}
			NodeList values = slot.getElementsByTagNameNS(RIM, "Value");
			for (int ii = 0; ii < values.getLength(); ii++) {
				Element value = (Element) values.item(ii);
				String text = value.getTextContent();
				// Example: with patid p1^^^&d1&ISO and linked id p2^^^&d2&ISO, the value
				// ('p1^^^&d1&ISO') becomes ('p2^^^&d2&ISO'), keeping its quotes and parentheses. A
				// value without patid, or any value when patid is null or empty, is overwritten
				// with the quoted linked id.
				if (patid != null && patid.length() > 0 && text.indexOf(patid) != -1) {
					value.setTextContent(text.replace(patid, linkedId));
				} else {
					value.setTextContent("'" + linkedId + "'");
				}
			}
		}
	}

	/**
	 * ('id') or 'id' gives id.
	 */
	private String _bareID(String patid) {
		if (patid == null) {
			return null;
		}
		// The first trim runs before the parentheses are removed, so surrounding spaces cannot
		// hide them; the second trim runs after the quotes are stripped.
		return AbstractQuery.removeOuterParentheses(patid.trim()).replace("'", "").trim();
	}

	private String _getAction(SOAPMessage msg) throws Exception {
		NodeList nl = msg.getSOAPHeader().getElementsByTagNameNS(WSA, "Action");
		if (nl == null || nl.getLength() == 0) {
			throw new XDSException("Missing WS-Addressing Action in query request", "XDSRegistryError");
		}
		// Only the first Action header is used, with surrounding whitespace trimmed.
		return nl.item(0).getTextContent().trim();
	}
}

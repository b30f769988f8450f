/*
 * Builds ATNA audit messages with AUDITtool and sends them. auditLog maps the last segment of the
 * request action to a row of EVENTS and collects patient, submission set and document ids from the
 * request with _readIds. It then assembles one message: the event, the requester and destination
 * participants, the audit source, the patients, and objects chosen by the row's kind. For a
 * repository import it sends a second, export message aimed at the registry.
 */
package com.lanbelor.xds3.srv.base.log;

import com.lanbelor.xds.srv.tools.AUDITtool;
import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the ATNA audit record of a registry or repository transaction, chosen by the request
 * action (queries ITI-18/38/51, registration ITI-41/42/57/61, delete ITI-62). The repository also
 * records the ITI-42 export to its registry. Other actions (e.g. DSUB, which has its own log) get
 * no record here. Never throws: failures are logged.
 */
public class AuditLog {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * The three schemes are joined into one string and tested with String.contains, so a scheme
	 * matches wherever it appears in this text.
	 */
	private static final String PATIENT_SCHEMES = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446,"
			+ "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427,urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
	private static final String SUBSET_UNIQUEID = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	private static final String DOC_UNIQUEID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";

	/**
	 * Last part of the request action -> kind (Q query, I import, D delete), EventID, its name,
	 * EventActionCode, transaction and its name.
	 */
	private static final String[][] EVENTS = {
			{ "RegistryStoredQuery", "Q", "110112", "Query", "E", "ITI-18", "Registry Stored Query" },
			{ "MultiPatientStoredQuery", "Q", "110112", "Query", "E", "ITI-51", "Multi-Patient Query" },
			{ "CrossGatewayQuery", "Q", "110112", "Query", "E", "ITI-38", "Cross Gateway Query" },
			{ "RegisterDocumentSet-b", "I", "110107", "Import", "C", "ITI-42", "Register Document Set-b" },
			{ "RegisterDocumentSet", "I", "110107", "Import", "C", "ITI-42", "Register Document Set-b" },
			{ "UpdateDocumentSet", "I", "110107", "Import", "U", "ITI-57", "Update Document Set" },
			{ "RegisterOnDemandDocumentEntry", "I", "110107", "Import", "C", "ITI-61", "Register On-Demand Document Entry" },
			{ "DeleteDocumentSet", "D", "110105", "DICOM Study Deleted", "D", "ITI-62", "Delete Document Set" },
			{ "ProvideAndRegisterDocumentSet-b", "I", "110107", "Import", "C", "ITI-41", "Provide and Register Document Set-b" },
			{ "SaveDocumentSet", "I", "110107", "Import", "C", "ITI-41", "Provide and Register Document Set-b" } };

	/**
	 * @param p5 registry: the servlet path; repository: the registry URL
	 * @param p6 registry: null; repository: the servlet path
	 */
	public void auditLog(String[] role, String[] purposeOfUse, Element request, String user, String p5, String p6,
			long durationMs, boolean isSuccess, XDSDocument reply, boolean isRegistry, String storedQueryIds,
			HashMap queryParams, String transactionID, String remoteAddr, String replyTo, boolean createAuditLog,
			String requestAction, boolean auditDocDesc) {
		// Returns without any record when auditing is off or no action is given.
		if (!createAuditLog || requestAction == null)
			return;
		try {
			String[] ev = null;
			// Example: an action ending in ":RegistryStoredQuery" yields RegistryStoredQuery. An
			// action without a colon is used whole, since lastIndexOf then gives -1.
			String name = requestAction.substring(requestAction.lastIndexOf(':') + 1);
			// The comparison is exact, so RegisterDocumentSet and RegisterDocumentSet-b are
			// separate rows. The loop does not stop at a match, but all row names differ, so at
			// most one row applies.
			for (int i = 0; i < EVENTS.length; i++)
				if (EVENTS[i][0].equals(name))
					ev = EVENTS[i];
			if (ev == null) {
				sysLog.debug("AuditLog: no audit record for " + requestAction);
				return;
			}
			String sourceId = isRegistry ? Util.getRegistryAuditSourceID() : Util.getRepositoryAuditSourceID();
			// The endpoint is taken from p5 for the registry and from p6 for the repository,
			// following the parameter mapping.
			String endpoint = isRegistry ? p5 : p6;
			LinkedHashSet<String> patients = new LinkedHashSet<String>();
			LinkedHashSet<String> subsets = new LinkedHashSet<String>();
			LinkedHashSet<String> docs = new LinkedHashSet<String>();
			_readIds(request, patients, subsets, docs);

			// Row fields 2 to 6 supply the event id, its name, the action code, the transaction
			// and its name; field 1, the kind, decides which objects follow.
			StringBuilder sb = AUDITtool.createMessage(ev[2], ev[3], ev[4], isSuccess, ev[5], "IHE Transactions", ev[6]);
			// XUA purpose of use belongs to the EventIdentification
			for (int i = 0; purposeOfUse != null && i < purposeOfUse.length; i++)
				sb.insert(sb.indexOf("</EventIdentification>"),
						AUDITtool.code("PurposeOfUse", purposeOfUse[i], "", purposeOfUse[i]));
			// The requester is the source participant, identified by replyTo and the remote
			// address; this host is the destination at the endpoint.
			AUDITtool.addParticipant(sb, replyTo, null, true, remoteAddr, AUDITtool.SOURCE_ROLE);
			AUDITtool.addHumanRequestor(sb, user, role);
			AUDITtool.addParticipant(sb, endpoint, null, false, AUDITtool.getLocalHost()[1], AUDITtool.DESTINATION_ROLE);
			AUDITtool.addSource(sb, sourceId);
			for (String p : patients)
				AUDITtool.addPatient(sb, p);
			if ("Q".equals(ev[1])) {
				// The query id comes from storedQueryIds, or, when that is null or empty, from the
				// first AdhocQuery element; the whole request XML is attached as the query bytes.
				String queryId = storedQueryIds;
				NodeList l = request.getElementsByTagNameNS("*", "AdhocQuery");
				if ((queryId == null || queryId.length() == 0) && l.getLength() > 0)
					queryId = ((Element) l.item(0)).getAttribute("id");
				AUDITtool.addObject(sb, "2", "24", AUDITtool.code("ParticipantObjectIDTypeCode", ev[5], "IHE Transactions",
						ev[6]), queryId, _toBytes(request), "QueryEncoding", "UTF-8");
			} else if ("I".equals(ev[1])) {
				_addSubmission(sb, subsets, auditDocDesc ? docs : null);
			} else {
				// A delete records the id of each ObjectRef as a report-number object.
				NodeList l = request.getElementsByTagNameNS("*", "ObjectRef");
				for (int i = 0; i < l.getLength(); i++)
					AUDITtool.addObject(sb, "2", "3", AUDITtool.code("ParticipantObjectIDTypeCode", "9", "RFC-3881",
							"Report Number"), ((Element) l.item(i)).getAttribute("id"), null, null, null);
			}
			// The main record is sent before the export record is built, so a later failure there,
			// such as a malformed p5 in new URL, still leaves this record sent; that failure is
			// only logged.
			AUDITtool.send(sb, ev[5] + " transaction " + transactionID + " " + durationMs + " ms");

			// the repository registers the submission at its registry (ITI-42 export)
			if (!isRegistry && "I".equals(ev[1])) {
				sb = AUDITtool.createMessage("110106", "Export", "R", isSuccess, "ITI-42", "IHE Transactions",
						"Register Document Set-b");
				AUDITtool.addParticipant(sb, endpoint, null, true, AUDITtool.getLocalHost()[1], AUDITtool.SOURCE_ROLE);
				AUDITtool.addHumanRequestor(sb, user, role);
				// The destination host is taken from the registry URL p5; a null p5 gives a null
				// host.
				AUDITtool.addParticipant(sb, p5, null, false, p5 == null ? null : new URL(p5).getHost(),
						AUDITtool.DESTINATION_ROLE);
				AUDITtool.addSource(sb, sourceId);
				for (String p : patients)
					AUDITtool.addPatient(sb, p);
				_addSubmission(sb, subsets, auditDocDesc ? docs : null);
				AUDITtool.send(sb, "ITI-42 export transaction " + transactionID);
			}
		} catch (Exception e) {
			sysLog.error("AuditLog failed for " + requestAction, e);
		}
	}

	/** Submission set (type 2, role 20) and, if docs is given, each document (role 3). */
	private void _addSubmission(StringBuilder sb, LinkedHashSet<String> subsets, LinkedHashSet<String> docs) {
		for (String s : subsets)
			AUDITtool.addObject(sb, "2", "20", AUDITtool.code("ParticipantObjectIDTypeCode",
					"urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd", "IHE XDS Metadata",
					"submission set classificationNode"), s, null, null, null);
		// With docs null, as when auditDocDesc is false, only the submission set objects are
		// added.
		if (docs == null)
			return;
		for (String d : docs)
			AUDITtool.addObject(sb, "2", "3", AUDITtool.code("ParticipantObjectIDTypeCode", "9", "RFC-3881",
					"Report Number"), d, null, null, null);
	}

	/**
	 * Patient ids (patientId identifiers and "$...PatientId" or GetAll's "$patientId" query slots),
	 * submission set and document uniqueIds of the request.
	 */
	private void _readIds(Element request, LinkedHashSet<String> patients, LinkedHashSet<String> subsets,
			LinkedHashSet<String> docs) {
		// With no request the sets stay empty, and the message lists no patients.
		if (request == null)
			return;
		NodeList l = request.getElementsByTagNameNS("*", "ExternalIdentifier");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			String scheme = e.getAttribute("identificationScheme");
			String value = e.getAttribute("value");
			// Identifiers lacking a scheme or a value are skipped.
			if (scheme.length() == 0 || value.length() == 0)
				continue;
			if (PATIENT_SCHEMES.contains(scheme))
				patients.add(value);
			else if (SUBSET_UNIQUEID.equals(scheme))
				subsets.add(value);
			else if (DOC_UNIQUEID.equals(scheme))
				docs.add(value);
		}
		l = request.getElementsByTagNameNS("*", "Slot");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			String name = e.getAttribute("name");
			// For example, $XDSDocumentEntryPatientId passes, and $patientId passes through the
			// second test because its lower-case p fails endsWith("PatientId"). Names without a
			// leading "$" are ignored.
			if (!name.startsWith("$") || !(name.endsWith("PatientId") || name.equals("$patientId")))
				continue;
			NodeList v = e.getElementsByTagNameNS("*", "Value");
			for (int j = 0; j < v.getLength(); j++) {
				// ('a','b') or 'a'
				String[] ids = v.item(j).getTextContent().trim().replace("(", "").replace(")", "").split(",");
				for (int k = 0; k < ids.length; k++) {
					// Trace: "('a','b')" becomes "'a','b'", which splits into 'a' and 'b' and then
					// gives a and b. Empty pieces are dropped, and the LinkedHashSet keeps
					// first-seen order and ignores a repeated id.
					String id = ids[k].trim().replace("'", "");
					if (id.length() != 0)
						patients.add(id);
				}
			}
		}
	}

	private byte[] _toBytes(Element e) throws Exception {
		// A null element yields null bytes rather than an empty array.
		if (e == null)
			return null;
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(e), new StreamResult(out));
		return out.toByteArray();
	}
}

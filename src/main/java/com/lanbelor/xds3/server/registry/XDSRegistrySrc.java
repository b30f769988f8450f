/*
 * Handles registry traffic for one servlet: HTTP GET parameters run ID lookups and patient admit,
 * link and merge events, and SOAP messages go through onMessage. onMessage sends subscriptions to
 * XDSSubscribe and one fixed response action to Importer. Other non-stored-query requests go
 * through _onMessage, and stored queries go through RegistrySQ or _doV3StoredQuery, which runs
 * each handler's SQL and merges the results into one DOM document. _onMessage validates the
 * request with XDSRegistry and builds a Request. _createResponseString then either marshals it to
 * a string or appends it into a given node, counting rows in a SqlRows holder. Each onMessage call
 * writes an audit record in its finally block, and per-identity settings are read from
 * ConfigManager.
 */
package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.AUDITtool;
import com.lanbelor.xds.srv.tools.CONFIGtoolreg;
import com.lanbelor.xds.srv.tools.HL7tool;
import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.cfg.db.InitRegistry;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.communication.Request;
import com.lanbelor.xds3.server.ebxml.communication.Response;
import com.lanbelor.xds3.server.ebxml.communication.Utility;
import com.lanbelor.xds3.server.registry.importer.Importer;
import com.lanbelor.xds3.server.registry.merge.XdsHL7Listener;
import com.lanbelor.xds3.server.registry.storedquery.query.AbstractQuery;
import com.lanbelor.xds3.server.registry.storedquery.query.PrepareSQLData;
import com.lanbelor.xds3.server.registry.storedquery.query.RegistrySQ;
import com.lanbelor.xds3.server.registry.storedquery.query.XDS3StoredQueryReader;
import com.lanbelor.xds3.server.subscribe.XDSSubscribe;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.log.AuditLog;
import com.lanbelor.xds3.srv.base.messages.XDSSuccessMessage;
import com.lanbelor.xds3.srv.base.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.oasis.ebxml.registry.bindings.query.AdhocQueryResponse;
import org.oasis.ebxml.registry.bindings.rs.RegistryResponse;
import org.oasis.ebxml.registry.bindings.rs.RegistryResponseType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XDSRegistrySrc
{

	/**
	 * Static, so one logger under the "XDS3" name is shared by every instance of this class.
	 */
	private static final SysOut	sysLog	= SysOut.getInstance("XDS3");

	public XDSRegistrySrc()
	{
	}

	/**
	 * Stops the audit actor named by the registry audit source ID; any failure is only logged, so
	 * shutdown goes on.
	 */
	public void destroy()
	{
		String name;
		name = Util.getRegistryAuditSourceID();
		try {
			AUDITtool.actorStop(name, false);
		}
		catch (Exception e) {
			sysLog.error(e);
		}
		return;
	}

	/**
	 * Reads createAuditLogs for the caller's identity with default "true", so a missing key turns
	 * audit on; any value other than a case-insensitive "true" turns it off. userarg must be an
	 * IdentC, or the cast throws ClassCastException.
	 */
	protected boolean _createAuditLogs(Object userarg)
			throws IOException
	{
		IdentC ident = (IdentC) userarg;
		String stat = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.createAuditLogs, "true");
		return "true".equalsIgnoreCase(stat);
	}

	/**
	 * Same pattern for useFastGetAll (default "true"); onMessage uses it to decide whether the
	 * listed stored query IDs try RegistrySQ first.
	 */
	protected boolean _useFastGetAll(Object userarg)
			throws IOException
	{
		IdentC ident = (IdentC) userarg;
		String stat = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.useFastGetAll, "true");
		return "true".equalsIgnoreCase(stat);
	}

	/**
	 * Always true; onMessage passes the result as the last argument to AuditLog.
	 */
	protected boolean _isAuditDocDescConfigured(Object userarg)
			throws XDSException
	{
		return true;
	}

	public String _getServletName()
			throws ServletException
	{
		return "XDSRegistry";
	}

	/**
	 * Checks the parameters in a fixed order: id, patidsearch, xpid, merge, admit. The first
	 * non-empty one is handled and the method returns true; false means none matched, so the
	 * caller can serve the request another way. A missing required sub-parameter throws an
	 * Exception whose message is the usage text.
	 */
	public boolean handlHttpGet(HttpServletRequest req, HttpServletResponse resp, IdentC ident)
			throws Exception
	{
		// first check id
		String id = req.getParameter("id");
		String mess;
		if (id != null && id.length() != 0) {
			DBIdSearcher dbid = new DBIdSearcher(ident);
			String type = dbid.selectTypeforID(id);
			dbid.sendIdType(id, type, resp);
			return true;
		}
		String patidsearch = req.getParameter("patidsearch");
		if (patidsearch != null && patidsearch.length() != 0) {
			String pattern = req.getParameter("pattern");
			DBIdSearcher dbid = new DBIdSearcher(ident);
			dbid.selectAndSendPatientIDs(pattern, resp);
			return true;
		}
		String xpid = req.getParameter("xpid");
		if (xpid != null && xpid.length() != 0) {
			String domain = req.getParameter("domain");
			String newpid = req.getParameter("newpid");
			String oldSourcePatientID = req.getParameter("spid");
			String oldpid = req.getParameter("oldpid");
			String newSourcePatientID = req.getParameter("newspid");
			// domain, newpid, oldpid and spid are required here, but newspid is not checked and
			// may reach the link event as null. IDs are built as pid + "^^^&" + domain + "&ISO",
			// so newpid 123 with domain 1.2.3 gives "123^^^&1.2.3&ISO".
			mess = "usage ( & == %26) :"
					+ "http://<host>:<port>/XDS3/C1?xpid=1&domain=<domain>&newpid=<pid without domain>&oldpid=<pid without domain>&spid=<oldSourcePatientID>&newspid=<newSourcePatientID>";
			if (domain != null && domain.length() != 0) {
				if (newpid != null && newpid.length() != 0) {
					if (oldpid != null && oldpid.length() != 0) {
						if (oldSourcePatientID == null || oldSourcePatientID.length() == 0) {
							throw new Exception(mess);
						}
						// The new patient is admitted before the link event so that it exists when
						// the old ID is linked to it.
						new XdsHL7Listener().HL7AdmitPatientEvent(ident, newpid + "^^^&" + domain
								+ "&ISO");
						new XdsHL7Listener().HL7LinkLocalPatientEvent(ident, newpid + "^^^&"
								+ domain + "&ISO", newSourcePatientID, oldpid + "^^^&" + domain
								+ "&ISO", oldSourcePatientID);
						return true;
					}
					throw new Exception(mess);
				}
				throw new Exception(mess);
			}
			throw new Exception(mess);
		}
		String mergepat = req.getParameter("merge");
		if (mergepat != null && mergepat.length() != 0) {
			String domain = req.getParameter("domain");
			String newpid = req.getParameter("newpid");
			String oldpid = req.getParameter("oldpid");
			// Unlike the xpid branch, the domain is appended verbatim after "^^^", so the caller
			// sends the ampersands as %26: domain "&1.2.3&ISO" with newpid 123 gives
			// "123^^^&1.2.3&ISO".
			mess = "usage:" + "http://<host>:<port>/XDS3/registry?merge=1&domain=%26<domain>%26<domaintype>&newpid=<pid without domain>&oldpid=<pid without domain>";
			if (domain != null && domain.length() != 0) {
				if (newpid != null && newpid.length() != 0) {
					if (oldpid != null && oldpid.length() != 0) {
						// Admit the surviving ID first, then merge the old ID into it.
						new XdsHL7Listener().HL7AdmitPatientEvent(ident, newpid + "^^^" + domain);
						new XdsHL7Listener().HL7MergePatientEvent(ident, newpid + "^^^" + domain, oldpid + "^^^" + domain);
						return true;
					}
					throw new Exception(mess);
				}
				throw new Exception(mess);
			}
			throw new Exception(mess);
		}
		String admitpat = req.getParameter("admit");
		if (admitpat != null && admitpat.length() != 0) {
			// xadpid is passed on whole as an already composed patient ID; nothing is added to it.
			String xadpid = req.getParameter("xadpid");
			if (xadpid != null && xadpid.length() != 0) {
				new XdsHL7Listener().HL7AdmitPatientEvent(ident, xadpid);
				return true;
			}
			else {
				throw new Exception(
						"usage:http://<host>:<port>/XDS3/registry?admit=1&xadpid=<pid>^^^%26<domain>%26<domaintype>");
			}
		}
		return false;
	}

	public void reinit(IdentC ident)
			throws IOException
	{
		// Clears SSL state for this one identity only.
		SSLinit.clearSSLforIdent(ident);
	}

	public void init()
			throws Exception
	{
		// Registry configuration init runs first, and its exceptions propagate; a failure to
		// register the HL7 listener below is only logged, so init still completes.
		CONFIGtoolreg.InitRegsBLABLA();
		try {
			HL7tool.addHL7Listener(new XdsHL7Listener());
			sysLog.debug("Add HL7-Link&Merge Listener !");
		}
		catch (Exception e) {
			sysLog.error(e);
		}
	}

	public void initWithIdent(IdentC ident)
			throws Exception
	{
		// Runs the "createdb" path, which creates the registry tables and fills them if creation
		// reports true.
		doDeleteRequest("createdb", ident);
	}

	/**
	 * Turns xsdRequestVerification off for the duration of the DB action. The earlier value is put
	 * back in finally, so it is restored even when _dropCreate throws, as long as a non-null value
	 * was read.
	 */
	public void doDeleteRequest(String dbid, IdentC ident)
			throws Exception
	{
		String inuse = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.xsdRequestVerification, "false");
		ConfigManager.getInstance().setConfigValue(ident,
				ConfigKeys.xsdRequestVerification, "false");
		try {
			_dropCreate(dbid, ident);
		}
		finally {
			if (inuse != null) {
				ConfigManager.getInstance().setConfigValue(ident,
						ConfigKeys.xsdRequestVerification, inuse);
			}
		}
	}

	protected org.w3c.dom.Document _createDocumentFromString(IdentC ident, String mess)
			throws Exception
	{
		// Encodes the text as UTF-8 bytes and parses them with the identity's document builder;
		// parse errors propagate to the caller.
		ByteArrayInputStream bin = new ByteArrayInputStream(mess.getBytes("utf-8"));
		return ident.getDocumentBuilder().parse(bin);
	}

	/**
	 * reply and isSuccess are set on each branch and read in finally, so an audit record is
	 * written even when an exception leaves reply null. An XDSException is rethrown unchanged, and
	 * any other Exception is wrapped with code "XDSRegistryError".
	 */
	public XDSDocument onMessage(SOAPRequestData data, Object userarg)
			throws XDSException
	{
		IdentC ident = (IdentC) userarg;
		sysLog.startPart(getClass(), "onMessage");
		long starttime = System.currentTimeMillis();
		HashMap queryParams = new HashMap();
		StringBuffer QueryIDS = new StringBuffer();
		XDSDocument reply = null;
		boolean isSuccess = false;
		boolean auditLog = true;
		try {
			// Read inside the try so that finally sees the setting; if reading it throws, auditLog
			// keeps its default of true.
			auditLog = _createAuditLogs(userarg);
			if (data.getMessageType().equals("SUBSCRIBE")) {
				reply = new XDSDocument(new XDSSubscribe(ident).process(data.getRequestElement(),
						data.getResponseAction(), data.servletPath, data.getSubscribeID(),
						ident.getTransactionID(), data.reqNode));
				isSuccess = true;
			}
			else {
				XDS3StoredQueryReader stq = new XDS3StoredQueryReader(data.getRequestElement());
				boolean isV3Query = stq.isV3StoredQuery();
				if (!isV3Query) {
					// This one response action is copied by Importer and answered with an empty
					// success, without going through _onMessage.
					if (data.getResponseAction().equals(
							"urn:spirit:2012:RegisterDocumentSet-bResponse")) {
						Importer it = new Importer();
						it.copy(data, ident);
						reply = new XDSDocument(new XDSSuccessMessage(data.getResponseAction())
								.createEmptySuccess(ident));
						isSuccess = true;
					}
					else {
						// _onMessage may replace the id map, so it travels in a holder and is
						// copied back to data afterwards.
						IDMapHandl idmaphandl = new IDMapHandl();
						idmaphandl.idMap = data.idMap;
						String resp = _onMessage(data.getRequestElement(), idmaphandl, ident,
								null, false, data.getRequestAction(), null, new SqlRows());
						data.idMap = idmaphandl.idMap;
						reply = new XDSDocument(_createDocumentFromString(ident, resp));
						// Success comes from the status attributes in the response document; a
						// failure status is still returned as a normal reply, not thrown.
						if (!_isQueryOrOtherSuccess((org.w3c.dom.Document) reply.get())) {
							isSuccess = false;
						}
						else {
							isSuccess = true;
						}
					}
				}
				else {
					try {
						// The RegistrySQ fast path is tried only when useFastGetAll is on and the
						// stored query ID is one of the six listed. Its exceptions are logged and
						// rethrown, and the outer catch wraps them.
						if (_useFastGetAll(ident)
								&& ("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3"
										.equals(stq.getStoredQueryID())
										|| "urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f"
												.equals(stq.getStoredQueryID())
										|| "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d"
												.equals(stq.getStoredQueryID())
										|| "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9"
												.equals(stq.getStoredQueryID())
										|| "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155"
												.equals(stq.getStoredQueryID()) || "urn:uuid:958f3006-baad-4929-a4de-ff1114824431"
										.equals(stq.getStoredQueryID()))) {
							reply = new RegistrySQ().V3StoredQuery(data, queryParams, QueryIDS, stq,
									ident, true);
						}
					}
					catch (Exception e) {
						sysLog.error(e);
						throw e;
					}
					// Falls back to the generic handler path when the fast path was not taken or
					// returned null.
					if (reply == null) {
						reply = _doV3StoredQuery(data, queryParams, QueryIDS, stq, ident);
					}
					isSuccess = true;
				}
			}
		}
		catch (XDSException e) {
			sysLog.error(e);
			isSuccess = false;
			throw e;
		}
		catch (Exception e) {
			sysLog.error(e);
			isSuccess = false;
			throw new XDSException(e, "XDSRegistryError");
		}
		finally {
			long endtime = System.currentTimeMillis();
			new AuditLog().auditLog(data.role, data.purposeOfUse, data.getRequestElement(),
					data.user, data.servletPath, null, endtime - starttime, isSuccess, reply, true,
					QueryIDS.toString(), queryParams, ident.getTransactionID(), data.reqNode,
					"http://www.w3.org/2005/08/addressing/anonymous", auditLog,
					data.getRequestAction(), _isAuditDocDescConfigured(ident));
			sysLog.stopPart();
		}
		return reply;
	}

	/**
	 * True for exactly the two IDs listed; _doV3StoredQuery then skips the same-patient check.
	 */
	private boolean _isMPQ(String storedQueryID)
	{
		if ("urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f".equals(storedQueryID)) {
			return true;
		}
		if ("urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df".equals(storedQueryID)) {
			return true;
		}
		return false;
	}

	/**
	 * Mutable counter handed down by reference so that _createResponseString can add up
	 * identifiable counts over all SQL statements of one query handler.
	 */
	private class SqlRows
	{

		public int	rows;

		private SqlRows()
		{
			rows = 0;
		}

	}

	/**
	 * Handlers run in array order, and an association handler builds its SQL from IDs already in
	 * docResults, so earlier handlers must have filled it. The counts passed to XDSDocument come
	 * from the last handler of each kind, so with two document handlers numdocs holds the second
	 * one's rows.
	 */
	private XDSDocument _doV3StoredQuery(SOAPRequestData data, HashMap queryParams,
			StringBuffer QueryIDS, XDS3StoredQueryReader stq, IdentC ident)
			throws Exception
	{
		int numdocs = 0;
		int numassoc = 0;
		int numrp = 0;
		boolean isMPQ = _isMPQ(stq.getStoredQueryID());
		AbstractQuery absqh[] = stq.getQueryHandler(queryParams, QueryIDS, ident, true, true);
		Document docResults = ident.getDocumentBuilder().newDocument();
		Node docResultsNode = docResults;
		boolean marshalOnlyIdentifiable = false;
		IDMapHandl idmapHandl = new IDMapHandl();
		for (int i = 0; i < absqh.length; i++) {
			AbstractQuery queryHanlder = absqh[i];
			boolean isAssocQuery = queryHanlder.isAssocQuery();
			int MaxResults = queryHanlder.getMaxResults();
			int StartIndex = queryHanlder.getStartIndex();
			PrepareSQLData newMsgV3[] = null;
			HashMap idsH = null;
			HashMap assoc_idsH;
			if (isAssocQuery) {
				idsH = queryHanlder.getResultIDsArray(docResults, queryHanlder.getReturnType());
				newMsgV3 = queryHanlder.getSQLQuery(idsH, docResults);
			}
			else {
				newMsgV3 = queryHanlder.getSQLQuery(docResults);
			}
			// A handler with no statements, a null first statement or empty SQL in the first
			// statement adds nothing and is skipped.
			if (newMsgV3 == null || newMsgV3.length == 0 || newMsgV3[0] == null
					|| newMsgV3[0].getSQL().length() == 0) {
				continue;
			}
			// from the second query on, only the identifiables are added to the first result list
			if (i == 1) {
				// Moves two levels down, from the document to its root's first child, so later
				// identifiables land in the first response's object list. This assumes that the
				// handler at index 0 marshalled a response whose root's first child is that list.
				docResultsNode = docResultsNode.getFirstChild();
				docResultsNode = docResultsNode.getFirstChild();
				marshalOnlyIdentifiable = true;
			}
			// A fresh counter for each handler; its rows add up across all of that handler's
			// statements.
			SqlRows querycnt = new SqlRows();
			for (int lw = 0; lw < newMsgV3.length; lw++) {
				PrepareSQLData newMsg = newMsgV3[lw];
				sysLog.debug(newMsg);
				Document document = _createDocumentFromString(ident, queryHanlder
						.createV3Message(newMsg.getSQL()));
				try {
					_onMessage(document.getDocumentElement(), idmapHandl, ident,
							docResultsNode, marshalOnlyIdentifiable, data.getRequestAction(), newMsg
									.getParams(), querycnt);
				}
				catch (Error e) {
					sysLog.error(e);
					throw new Exception(e);
				}
			}

			if (isAssocQuery) {
				numassoc = querycnt.rows;
				// Associations are pruned only when neither MaxResults nor StartIndex is set (both
				// -1); idsH holds the result IDs that their endpoints are checked against.
				if (MaxResults == -1 && StartIndex == -1) {
					assoc_idsH = new HashMap();
					_checkAssoc(docResults, idsH, assoc_idsH, stq.getStoredQueryID());
				}
			}
			else if (queryHanlder.getResultType() == AbstractQuery.DOCUMENT_RT) {
				numdocs = querycnt.rows;
			}
			else if (queryHanlder.getResultType() == AbstractQuery.REGISTRY_PACKAGE_RT) {
				numrp = querycnt.rows;
			}
		}

		// With return type OBJECTREF the full objects are replaced by references and the
		// same-patient check is not run.
		if (stq.getReturnType().equalsIgnoreCase("OBJECTREF")) {
			docResults = _replaceWithObjectRef(docResults, ident);
		}
		else if (isMPQ) {
			sysLog.debug("Don't check same Patient -> MPQ");
		}
		else {
			_checkSamePatientIDs(docResults, ident);
		}
		return new XDSDocument(docResults, numdocs, numassoc, numrp);
	}

	/**
	 * Runs only when checkPatientID is "true" (default "false"). Among ExternalIdentifier elements
	 * with one of the three schemes, and skipping those with a deprecated parent, the first value
	 * becomes the reference and any differing value throws "XDSResultNotSinglePatient". For
	 * example, the values A, A, B throw at B.
	 */
	private void _checkSamePatientIDs(Document doc, IdentC ident)
			throws Exception
	{
		String inuse = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.checkPatientID, "false");

		if (!"true".equalsIgnoreCase(inuse)) {
			return;
		}
		NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		// A response with no RegistryObjectList has nothing to compare, so it passes.
		if (list == null || list.getLength() == 0) {
			return;
		}
		String onlyOnePatID = null;
		list = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
		int lcnt = list.getLength();
		for (int i = 0; i < lcnt; i++) {
			Element el = (Element) list.item(i);
			if (_haveDeprecatedParent(el)) {
				sysLog.debug("_haveDeprecatedParent = true -> next (id:" + el.getAttribute("id")
						+ ")");
				continue;
			}
			String identificationScheme = el.getAttribute("identificationScheme");
			if ("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427"
					.equalsIgnoreCase(identificationScheme)
					|| "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446"
							.equalsIgnoreCase(identificationScheme)
					|| "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a"
							.equalsIgnoreCase(identificationScheme)) {
				String patid = el.getAttribute("value");
				if (onlyOnePatID == null) {
					onlyOnePatID = patid;
				}
				if (!onlyOnePatID.equals(patid)) {
					sysLog
							.debug("Found different Patient-Ids for same response !! ("
									+ onlyOnePatID + "/" + patid + ")");
					throw new XDSException("Found different Patient-Ids for same response !!",
							"XDSResultNotSinglePatient");
				}
			}
		}

	}

	/**
	 * Looks only at the direct parent. It is true when that parent's local name contains
	 * RegistryPackage or ExtrinsicObject and its status attribute contains "Deprecated"; every
	 * other case gives false.
	 */
	private boolean _haveDeprecatedParent(Element child)
			throws Exception
	{
		if (child == null) {
			return false;
		}
		Node n = child.getParentNode();
		if (n == null) {
			return false;
		}
		Element e = (Element) n;
		String name = e.getLocalName();
		sysLog.debug("_haveDeprecatedParent el-name:" + name);
		if (name.indexOf("RegistryPackage") != -1 || name.indexOf("ExtrinsicObject") != -1) {
			String status = e.getAttribute("status");
			sysLog.debug("_haveDeprecatedParent el-name:" + name + " status:" + status);
			if (status == null) {
				return false;
			}
			if (status.indexOf("Deprecated") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns doc unchanged when it already holds ObjectRef elements or has no RegistryObjectList.
	 * Otherwise it builds a new success response with one ObjectRef for each element child of the
	 * first RegistryObjectList; children with ids a and b give two ObjectRefs.
	 */
	private Document _replaceWithObjectRef(Document doc, IdentC ident)
			throws Exception
	{
		String homeid = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.homeCommunityID);
		String hometxt = "home='" + homeid + "'";
		String tmp = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.setHomeId, "true");
		// Only the exact string "false" drops the home attribute; any other value, including the
		// default "true", keeps home='<homeCommunityID>'.
		if ("false".equals(tmp)) {
			hometxt = "";
		}

		NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ObjectRef");
		if (list != null && list.getLength() > 0) {
			return doc;
		}
		list = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		if (list == null || list.getLength() == 0) {
			return doc;
		}
		StringBuffer newdoc = new StringBuffer();
		newdoc
				.append("<AdhocQueryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\">");
		newdoc
				.append("  <ns1:RegistryObjectList xmlns:ns1=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">");
		Element el = (Element) list.item(0);
		list = el.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++) {
			// Node type 1 is ELEMENT_NODE, so text and whitespace nodes between objects are
			// skipped.
			if (list.item(i).getNodeType() != 1) {
				continue;
			}
			Element e = (Element) list.item(i);
			String id = e.getAttribute("id");
			newdoc.append(" <ns1:ObjectRef id='" + id + "' " + hometxt + "/>");
		}

		newdoc.append("  </ns1:RegistryObjectList>");
		newdoc.append("</AdhocQueryResponse>");
		return _createDocumentFromString(ident, newdoc.toString());
	}

	/**
	 * Removes associations that repeat an id or whose endpoints are not in the result. An endpoint
	 * counts as present when it is in idsH or is itself an association id in assoc_idsH.
	 */
	private void _checkAssoc(Document doc, HashMap idsH, HashMap assoc_idsH, String storedQueryID)
	{
		sysLog.debug("-- start _checkAssoc:");
		Vector mustDeleteV = new Vector();
		NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
		int lcnt = list.getLength();
		for (int i = 0; i < lcnt; i++) {
			Element el = (Element) list.item(i);
			String associd = el.getAttribute("id");
			// Second and later occurrences of the same association id are marked; these duplicate
			// removals alone do not trigger another pass.
			if (assoc_idsH.containsKey(associd)) {
				mustDeleteV.addElement(el);
			}
			assoc_idsH.put(associd, associd);
		}

		boolean mustdelete = false;
		for (int i = 0; i < lcnt; i++) {
			Element el = (Element) list.item(i);
			String associd = el.getAttribute("id");
			String sourceobj = el.getAttribute("sourceObject");
			String targetobj = el.getAttribute("targetObject");
			boolean s_stat = idsH.containsKey(sourceobj);
			if (!s_stat) {
				s_stat = assoc_idsH.containsKey(sourceobj);
			}
			boolean t_stat = idsH.containsKey(targetobj);
			if (!t_stat) {
				t_stat = assoc_idsH.containsKey(targetobj);
			}
			sysLog.debug("associd:" + associd + " sourceobj:" + s_stat + " targetobj:" + t_stat);
			// For this stored query ID an association is kept if either end is present; for all
			// others both ends must be present.
			if ("urn:uuid:f2".equals(storedQueryID)) {
				if (!s_stat && !t_stat) {
					sysLog.debug("_checkAssoc: sourceO:" + sourceobj + " OR targetO:" + targetobj
							+ " --> Must Delete !");
					mustDeleteV.addElement(el);
					mustdelete = true;
				}
				continue;
			}
			if (!s_stat || !t_stat) {
				sysLog.debug("_checkAssoc: sourceO:" + sourceobj + " AND targetO:" + targetobj
						+ " --> Must Delete !");
				mustDeleteV.addElement(el);
				mustdelete = true;
			}
		}

		// Removal waits until both loops finish, because the NodeList is live and removing nodes
		// during the loops would shift the indexes.
		Enumeration en = mustDeleteV.elements();
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			Element el = (Element) en.nextElement();
			if (el.getParentNode() != null) {
				el.getParentNode().removeChild(el);
			}
		} while (true);
		// Removing an association can orphan another association that points at it. The method
		// therefore repeats with a fresh id map until a pass removes nothing for missing
		// endpoints; if X targets Y and Y was removed, the next pass removes X.
		if (mustdelete) {
			_checkAssoc(doc, idsH, new HashMap(), storedQueryID);
		}
	}

	private boolean _checkDBTablesDuringStartup(IdentC ident)
			throws Exception
	{
		String tmp = ConfigManager.getInstance().getConfigValue(ident,
				ConfigKeys.checkDBTablesDuringStartup, "true");
		// Boolean.valueOf gives true only for a case-insensitive "true"; any other value disables
		// the drop and create actions.
		return Boolean.valueOf(tmp).booleanValue();
	}

	/**
	 * A null dbid does nothing. When startup table checks are disabled the method logs and returns
	 * without touching the database. Otherwise dropdb, createdb and initdb are matched
	 * case-insensitively, and any other value throws.
	 */
	private void _dropCreate(String dbid, IdentC ident)
			throws Exception
	{
		InitRegistry xdsinit = null;
		if (dbid != null) {
			xdsinit = new InitRegistry(ident);
			if (!_checkDBTablesDuringStartup(ident)) {
				sysLog.debug(" !!!!!!!!! isProductiveSite !!!!!!!!! don't do it !!");
				sysLog.debug("Dop/create not allowed !! isProductiveSite ");
				return;
			}
			if (dbid != null && dbid.equalsIgnoreCase("dropdb")) {
				xdsinit.dropXdsDB();
			}
			else if (dbid != null && dbid.equalsIgnoreCase("createdb")) {
				// The tables are only filled when creation reports true.
				if (xdsinit.createRegistryXdsDB()) {
					xdsinit.initRegistryXdsDB();
				}
			}
			else if (dbid != null && dbid.equalsIgnoreCase("initdb")) {
				xdsinit.initRegistryXdsDB();
			}
			else {
				throw new Exception("Can't proccess this arg:" + dbid);
			}
		}
	}

	/**
	 * Holder through which _onMessage hands back the id map that the request context produced.
	 */
	private class IDMapHandl
	{

		public HashMap	idMap;

		private IDMapHandl()
		{
			idMap = null;
		}

	}

	/**
	 * Only descendants of root are checked, not root's own id.
	 */
	public void checkDuplicateIDs(Element root)
			throws Exception
	{
		_checkDuplicateIDs(root, new Vector());
	}

	/**
	 * Children are recursed into before their own id is recorded, so nested ids are stored first.
	 * A repeated id throws unless the element found later has ObjectRef in its node name, in which
	 * case it is only logged. Two ExtrinsicObjects with id a throw; an ExtrinsicObject a followed
	 * by an ObjectRef a does not, but the reverse order does.
	 */
	private void _checkDuplicateIDs(Element root, Vector idsV)
			throws Exception
	{
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				Element e = (Element) child;
				_checkDuplicateIDs(e, idsV);
				String id = e.getAttribute("id");
				if (id != null && id.length() != 0) {
					if (idsV.contains(id)) {
						String name = e.getNodeName();
						if (name.indexOf("ObjectRef") == -1) {
							sysLog.debug("id:" + id + "idsV:" + idsV);
							throw new Exception("EntryUUID " + id
									+ " identifies multiple objects !");
						}
						sysLog.debug(name + " -> EntryUUID " + id
								+ " identifies multiple objects !");
					}
					idsV.addElement(id);
				}
			}
		}

	}

	/**
	 * Validation runs in a fixed order: duplicate IDs, binding, required fields, double documents,
	 * subUniqueId, document IDs, patient IDs and associations, then XML and LID update. Returns
	 * null if binding yields no object. The returned string is also null when queryResultNode is
	 * given, because results are then written into that node.
	 */
	private String _onMessage(Element elem, IDMapHandl idmapHandl, IdentC ident,
			Node queryResultNode, boolean marshalOnlyIdentifiable, String requestAction,
			List storedQueryParams, SqlRows querycnt)
			throws Exception
	{
		sysLog.debug(elem.getNodeName());
		checkDuplicateIDs(elem);
		sysLog.startPart(getClass(), "create request object");
		Object o = BindingUtility.getInstance().getRequestObject(elem);
		sysLog.debug("BindingUtility.getInstance().getRequestObject:" + o);
		sysLog.stopPart();
		if (o == null)
			return null;
		XDSRegistry reg = new XDSRegistry();
		reg.checkRequiredMetadataFields(o, requestAction, ident);
		reg.checkDoubleDocs(o, ident);
		double stt = System.currentTimeMillis();
		reg.checkIfSubUniqueIDExists(o, ident);
		boolean isOnlyRplc = reg.handleDocIDs(o, ident, requestAction);
		// When handleDocIDs reports a replace-only request, a plain success is answered without
		// building or processing a Request.
		if (isOnlyRplc) {
			RegistryResponse obj = Utility.getInstance().createRegistryResponseSuccess();
			return _createResponseString(obj, null, false, querycnt);
		}
		reg.handlePatientIdAndAssocs(o, ident, requestAction);
		reg.updateXMLAndLidCheck(requestAction, o, ident);
		Request request = new Request(o, ident);
		if (request == null) {
			throw new Exception("InvalidRequest: Unknown element -> Request is null:"
					+ elem.getNodeName());
		}
		// The server context gets the stored query parameters and the incoming id map; after
		// processing, its id map is stored back into the holder.
		request.getServerRequestContext().setStoredQueryParams(storedQueryParams);
		request.getServerRequestContext().setIdToLidMap(idmapHandl.idMap);
		String response = _doResponse(request, ident, queryResultNode, marshalOnlyIdentifiable,
				querycnt);
		idmapHandl.idMap = (HashMap) request.getServerRequestContext().getIdMap();
		return response;
	}

	private String _doResponse(Request request, IdentC ident, Node queryResultNode,
			boolean marshalOnlyIdentifiable, SqlRows querycnt)
			throws Exception
	{
		Response response = request.process();
		String resp = _createResponseString(response, queryResultNode, marshalOnlyIdentifiable,
				querycnt);
		sysLog.debug("Sending Response Mess:" + request.getMessage().getClass() + " stat:"
				+ response.getMessage().getStatus());
		return resp;
	}

	/**
	 * Accepts a Response, a Throwable or a RegistryResponse; any other type leaves resp null. With
	 * a target node it adds AdhocQueryResponse identifiables to querycnt, appends either the whole
	 * response or only its identifiables, and returns null; without a node it returns the
	 * marshalled string.
	 */
	private String _createResponseString(Object obj, Node queryResultNode,
			boolean marshalOnlyIdentifiable, SqlRows querycnt)
			throws Exception
	{
		String respStr = null;
		try {
			RegistryResponseType resp = null;
			if (obj instanceof Response) {
				Response r = (Response) obj;
				resp = r.getMessage();
			}
			else if (obj instanceof Throwable) {
				Throwable t = (Throwable) obj;
				resp = Utility.getInstance().createRegistryResponseFromThrowable(t,
						"XDSRegistry", "XDSRegistryError");
			}
			else if (obj instanceof RegistryResponse) {
				resp = (RegistryResponse) obj;
			}
			if (queryResultNode != null) {
				if (resp instanceof AdhocQueryResponse) {
					List l = ((AdhocQueryResponse) resp).getRegistryObjectList()
							.getIdentifiable();
					if (l != null) {
						querycnt.rows += l.size();
					}
				}
				if (marshalOnlyIdentifiable && (resp instanceof AdhocQueryResponse)) {
					MarshalUnmarshalUtil mu = new MarshalUnmarshalUtil();
					List l = ((AdhocQueryResponse) resp).getRegistryObjectList().getIdentifiable();
					for (Iterator it = l.iterator(); it.hasNext();) {
						mu.marshall3(it.next(), queryResultNode);
					}

				}
				else {
					new MarshalUnmarshalUtil().marshall3(resp, queryResultNode);
				}
			}
			else {
				respStr = new MarshalUnmarshalUtil().marshall(resp);
			}
			return respStr;
		}
		catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}

	/**
	 * Returns false only when some AdhocQueryResponse carries a status other than Success,
	 * compared case-insensitively. A missing element, a missing status or any exception gives
	 * true.
	 */
	private boolean _isAdhocQueryResponseSuccess(Document doc)
	{
		String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
		try {
			NodeList node_list = doc.getElementsByTagNameNS(nsp, "AdhocQueryResponse");
			int len = node_list.getLength();
			for (int i = 0; i < len; i++) {
				Node child = node_list.item(i);
				NamedNodeMap map = child.getAttributes();
				if (map != null && map.getNamedItem("status") != null) {
					String status = map.getNamedItem("status").getNodeValue();
					if (!"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success"
							.equalsIgnoreCase(status)) {
						return false;
					}
				}
			}
		}
		catch (Exception e) {
			sysLog.error(e);
			return true;
		}
		return true;
	}

	protected boolean _isQueryOrOtherSuccess(Document doc)
	{
		boolean stat1 = _isAdhocQueryResponseSuccess(doc);
		boolean stat2 = _isRegistryResponseSuccess(doc);
		// each check reports success when its response element is absent
		if (!stat1 || !stat2) {
			return false;
		}
		return true;
	}

	/**
	 * Same rule for RegistryResponse elements in the rs namespace: only an explicit non-Success
	 * status gives false.
	 */
	protected boolean _isRegistryResponseSuccess(Document doc)
	{
		String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
		try {
			NodeList node_list = doc.getElementsByTagNameNS(nsp, "RegistryResponse");
			int len = node_list.getLength();
			for (int i = 0; i < len; i++) {
				Node child = node_list.item(i);
				NamedNodeMap map = child.getAttributes();
				if (map != null && map.getNamedItem("status") != null) {
					String status = map.getNamedItem("status").getNodeValue();
					if (!"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success"
							.equalsIgnoreCase(status)) {
						return false;
					}
				}
			}
		}
		catch (Exception e) {
			sysLog.error(e);
			return true;
		}
		return true;
	}

}

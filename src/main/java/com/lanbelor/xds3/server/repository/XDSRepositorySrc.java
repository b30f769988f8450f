/*
 * Handles the repository side of XDS document transactions. onMessage picks a handler by the
 * request's response action. Submissions store each attachment and forward the metadata to the
 * registry as a new SOAP message with WS-Addressing headers, removing what was stored if the
 * registry rejects it; retrieve and delete go to their own helper classes. init() must run before
 * any forward, because it sets the two SAAJ message factories that _sendSOAPMessage reads. Each
 * step reads its settings through ConfigManager for the given IdentC. Admin entry points drop or
 * create the repository tables and answer HTTP GET lookups.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.AUDITtool;
import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.XUAtool;
import com.lanbelor.xds.srv.tools.auditlog.RepositoryAuditLog2;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.cfg.db.InitRepository;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;
import com.lanbelor.xds3.server.registry.DBIdSearcher;
import com.lanbelor.xds3.server.repository.store.StorageFactory;
import com.lanbelor.xds3.server.repository.store.StoreData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.log.AuditLog;
import com.lanbelor.xds3.srv.base.messages.XDSSuccessMessage;
import com.lanbelor.xds3.srv.base.soap.OneAttachment;
import com.lanbelor.xds3.srv.base.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XDSRepositorySrc {

    /**
     * Shared logger for every instance; each startPart call in onMessage and _sendSOAPMessage is
     * paired with a stopPart so the timed sections nest correctly.
     */
    private static final SysOut sysLog = SysOut.getInstance("XDS3");

    /**
     * Stops the audit actor registered under the repository audit source ID; any failure is only
     * logged, so shutdown continues.
     */
    public void destroy() {
        String name = Util.getRepositoryAuditSourceID();
        try {
            AUDITtool.actorStop(name, true);
        } catch (Exception e) {
            sysLog.error(e);
        }
    }


    /**
     * Reads forwardSecurityToken with a default of "false"; only the text "true", in any letter
     * case, enables it. _sendSOAPMessage uses it to decide whether the incoming XUA token is
     * copied into the forwarded message.
     */
    protected boolean _forwardSecToken(IdentC ident) throws IOException {
        String stat = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.forwardSecurityToken, "false");
        return "true".equalsIgnoreCase(stat);
    }

    /**
     * userarg must be an IdentC, or the cast throws. A missing createAuditLogs key defaults to
     * "true", so audit logs are written unless they are switched off explicitly.
     */
    protected boolean _createAuditLogs(Object userarg) throws IOException {
        IdentC ident = (IdentC) userarg;
        String stat = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.createAuditLogs, "true");
        return "true".equalsIgnoreCase(stat);
    }

    /**
     * Always returns true here; it is protected, so a subclass can supply another value. onMessage
     * passes the result to the audit log.
     */
    protected boolean _isAuditDocDescConfigured(Object userarg) throws XDSException {
        return true;
    }

    public String getServletName() throws ServletException {
        return "XDSRepository";
    }

    /**
     * True only when the configured store mode equals 9. Any failure while reading the mode is
     * wrapped in an XDSException.
     */
    public boolean isIntegratedSourceRepository(IdentC ident) throws XDSException {
        try {
            int mode = StorageFactory.getConfigStoreMode(ident);
            if (9 != mode) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new XDSException(e);
        }
    }

    /**
     * Returns false when docuid or repuid is missing or empty, which leaves the request for the
     * caller to handle. Otherwise it looks up the stored URI record and lets DBIdSearcher write
     * the response. repuid is passed on only when a record was found; otherwise null is passed.
     */
    public boolean handlHttpGet(HttpServletRequest req, HttpServletResponse resp, IdentC ident) throws Exception {
        String docuid = req.getParameter("docuid");
        String repuid = req.getParameter("repuid");

        if (docuid == null || docuid.length() == 0 || repuid == null || repuid.length() == 0)
            return false;

        SQLUriHandler sqlu = new SQLUriHandler(ident);
        SQLUriHandler.RepUriData repdata = sqlu.select(docuid, repuid);
        DBIdSearcher dbid = new DBIdSearcher(ident);
        dbid.sendIdType(docuid, repdata == null ? null : repuid, resp);
        return true;
    }

    /**
     * Clears the SSL setup cached for this ident, so the next registry connection builds it again
     * from the current configuration.
     */
    public void reinit(IdentC ident)  throws IOException  {
        SSLinit.clearSSLforIdent(ident);
    }



    /**
     * These stay null until init() runs. If creating a factory fails, the error is logged and the
     * field stays null; _sendSOAPMessage picks the 1.2 or 1.1 factory to match the incoming
     * request.
     */
    protected MessageFactory msgFactory_11 = null;
    protected MessageFactory msgFactory_12 = null;

    public void init() throws Exception {
        try {
            msgFactory_11 = MessageFactory.newInstance("SOAP 1.1 Protocol");
            msgFactory_12 = MessageFactory.newInstance("SOAP 1.2 Protocol");
        } catch (Exception e) {
            sysLog.error(e);
        }
    }
    
    /**
     * Runs the table-creation path through doDeleteRequest with the "createdb" argument.
     */
    public void initWithIdent(IdentC ident) throws Exception {
        doDeleteRequest("createdb", ident);
    }


    /**
     * Turns off XSD request verification while _dropCreate runs, then puts back the value read
     * before the change. The restore is in a finally block, so it also happens when dropping or
     * creating fails.
     */
    public void doDeleteRequest(String dbid, IdentC ident) throws Exception {

        String inuse = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.xsdRequestVerification, "false");
        ConfigManager.getInstance().setConfigValue(ident, ConfigKeys.xsdRequestVerification, "false");
        try {
            _dropCreate(dbid, ident);
        } finally {
            if (inuse != null) {
                ConfigManager.getInstance().setConfigValue(ident, ConfigKeys.xsdRequestVerification, inuse);
            }
        }
    }

    //================================ PRIVATE ====================================//
    private boolean _checkDBTablesDuringStartup(IdentC ident) throws Exception {
        String tmp = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.checkDBTablesDuringStartup, "true");
        return Boolean.valueOf(tmp);
    }

    /**
     * A null dbid does nothing. When table checking is off, the method returns before any action,
     * createdb included. Otherwise "dropdb", "createdb" and "initdb" are accepted in any letter
     * case; "initdb" changes nothing, and any other value throws.
     */
    private void _dropCreate(String dbid, IdentC ident) throws Exception {
        InitRepository xdsinit = null;
        if (dbid != null) {
            xdsinit = new InitRepository(ident);
            if (!_checkDBTablesDuringStartup(ident)) {
                sysLog.debug(" !!!!!!!!! isProductiveSite !!!!!!!!! don't do it !!");
                sysLog.debug("Dop/create not allowed !! isProductiveSite ");
                return; // do nothing
            }
            if (dbid != null && dbid.equalsIgnoreCase("dropdb")) {
                if (!_checkDBTablesDuringStartup(ident)) {
                    sysLog.debug(" !!!!!!!!! isProductiveSite !!!!!!!!! don't do it !!");
                } else {
                    xdsinit.dropXdsDB();
                }
            } else if (dbid != null && dbid.equalsIgnoreCase("createdb")) {
                xdsinit.createRepositoryXdsDB();
            } else if (dbid != null && dbid.equalsIgnoreCase("initdb")) {
                // nothing to do
            } else {
                throw new Exception("Can't proccess this arg:" + dbid);
            }
        }
    }

    /**
     * Searches by the rim 3.0 namespace first. If that finds nothing, it falls back to elements
     * whose qualified name is exactly ExtrinsicObject, which covers trees parsed without namespace
     * awareness.
     */
    private NodeList _findExtrinsicObject(Element el) throws Exception {

        String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

        NodeList nl = el.getElementsByTagNameNS(nsp, "ExtrinsicObject");
        if ((nl == null) || (nl.getLength() == 0)) {
            nl = el.getElementsByTagName("ExtrinsicObject");
        }
        return nl;
    }

    /**
     * Throws XDSMissingDocumentMetadata only when there are no ExtrinsicObjects at all. If some
     * exist but none has a matching id, it returns null, and the caller reports that case itself.
     * For example, an attachment "Doc1" checked against elements "Doc2" and "Doc3" gives null. id
     * must be non-null.
     */
    private Element _findExtrinsicObjectWithID(Element el, String id) throws Exception {

        NodeList nl = _findExtrinsicObject(el);

        if ((nl == null) || (nl.getLength() == 0)) {
            throw new XDSException("Can't find ExtrinsicObject with attachment id (" + id + ") !",
                "XDSMissingDocumentMetadata");
        } else {

            int len = nl.getLength();
            for (int i = 0; i < len; i++) {
                Element e = (Element) nl.item(i);
                String ex_id = e.getAttribute("id");
                if (id.equals(ex_id)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Undoes stored submissions. For each record collected while storing, it deletes the database
     * row and the stored content, then commits and releases the ident's connections. An empty
     * vector deletes nothing but still commits.
     */
    private void _deleteStoredURIs(Vector storedRepData, IdentC ident) throws Exception {
        SQLUriHandler h = new SQLUriHandler(ident);
        StoreData fsd = StorageFactory.createStorageHandl(ident);
        Enumeration en = storedRepData.elements();
        while (en.hasMoreElements()) {
            SQLUriHandler.RepUriData repdata = (SQLUriHandler.RepUriData) en.nextElement();
            h.delete(repdata.getDocuid(), repdata.getRepuid());
            fsd.delete(repdata);
            sysLog.debug("XDS REPOSITORY DELETE FILE: " + repdata + " and DB-Row");
        }
        ident.commitAndReleaseDBConnections();
    }


    /**
     * Returns false as soon as any rs 3.0 RegistryResponse has a status attribute other than the
     * Success status, compared without letter case. Elements without a status, and documents with
     * no such element, count as success. An exception is logged and also gives true.
     */
    protected boolean _isRegistryResponseSuccess(Document doc) {
        String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
        try {
            NodeList node_list = doc.getElementsByTagNameNS(nsp, "RegistryResponse");
            int len = node_list.getLength();
            for (int i = 0; i < len; i++) {
                Node child = node_list.item(i);
                NamedNodeMap map = child.getAttributes();
                if (map != null) {
                    if (map.getNamedItem("status") != null) {
                        String status = map.getNamedItem("status").getNodeValue();
                        if ("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success".equalsIgnoreCase(status) == false) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            sysLog.error(e);
            return true;// say yes
        }
    }

    //============================= MAIN ==========================//
    public XDSDocument onMessage(SOAPRequestData data, Object userarg) throws XDSException {

        IdentC ident = (IdentC) userarg;

        sysLog.startPart(getClass(), "onMessage");
        long starttime = System.currentTimeMillis();
        Document repsonse = null;
        // Reported to the audit log. It is cleared when the registry response is not a success or
        // when any exception occurs.
        boolean isSuccess = true;
        boolean auditLog = true;
        try {
            // Read first inside the try. If reading fails, the flag keeps its initial true and the
            // audit entry in finally is still attempted.
            auditLog = _createAuditLogs(userarg);

            if ("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse".equals(data.getResponseAction())) {
                repsonse = _SubmitObjectsRequest(data, ident);
                // A failed registry status does not throw here: the registry's response is still
                // returned to the caller, and only the audit entry records the failure.
                if (_isRegistryResponseSuccess(repsonse) == false) {
                    isSuccess = false;
                }
            } else if ("urn:spirit:2012:SaveDocumentSet-bResponse".equals(data.getResponseAction())) {
                repsonse = _SubmitObjectsRequest(data, ident);
                if (_isRegistryResponseSuccess(repsonse) == false) {
                    isSuccess = false;
                }
            } else if ("urn:ihe:iti:2007:RetrieveDocumentSetResponse".equals(data.getResponseAction())
                    || "urn:ihe:iti:2007:CrossGatewayRetrieveResponse".equals(data.getResponseAction())) {
                repsonse = _RetrieveDocumentRequest(data, ident, auditLog);
            } else if ("urn:spirit:2012:DeleteRepositoryDocumentResponse".equals(data.getResponseAction())) {
                repsonse = _DeleteDocumentRequest(data, ident);
            } else {
                throw new XDSException("Unknown Message Type:" + data.getRequestElement().getNodeName() + " Type:" + data.getResponseAction(), "XDSRepositoryMetadataError");
            }

            return new XDSDocument(repsonse);
        } catch (Exception e) {
            isSuccess = false;
            if (e instanceof XDSException) {
                throw (XDSException) e;
            }
            throw new XDSException(e, "XDSRepositoryError");
        } finally {
            // The audit entry is written for submissions and for unknown actions. Retrieve passes
            // its own audit flag to its handler, and delete is not audited here. This runs even
            // after an exception, with repsonse possibly still null. Audit failures are only
            // logged, so they never replace the result or the original exception.
            if (    ("urn:ihe:iti:2007:RetrieveDocumentSetResponse".equals(data.getResponseAction()) == false) && 
                    ("urn:ihe:iti:2007:CrossGatewayRetrieveResponse".equals(data.getResponseAction()) == false) && 
                    ("urn:spirit:2012:DeleteRepositoryDocumentResponse".equals(data.getResponseAction()) == false)
                    ) {
	            long endtime = System.currentTimeMillis();
	            try {
	                new AuditLog().auditLog(data.role, data.purposeOfUse, data.getRequestElement(),
	                        data.user, _getRegistryURL(data.scheme, ident),
	                        data.servletPath, endtime - starttime, isSuccess,
	                        new XDSDocument(repsonse), false, null, null, ident.getTransactionID(), data.reqNode, "http://www.w3.org/2005/08/addressing/anonymous", auditLog, data.getRequestAction(), _isAuditDocDescConfigured(ident));
	            } catch (Exception e) {
	                sysLog.error(e);
	            }
            }
            sysLog.stopPart();
        }
    }

    /**
     * Deletion is done entirely by RepositoryDeleteDocument. On return, an empty success document
     * carrying the delete response action is built; failures propagate, wrapped as
     * XDSRepositoryError unless already XDSExceptions.
     */
    private Document _DeleteDocumentRequest(SOAPRequestData data, IdentC ident) throws XDSException {
        try {
            boolean isIntegratedSourceRepository = isIntegratedSourceRepository(ident);
            //main
            RepositoryDeleteDocument retr = new RepositoryDeleteDocument(data);
            retr.delete(ident.getTransactionID(), data.reqNode, isIntegratedSourceRepository, ident);
            return _createDummySuccessDocument(ident, data.getResponseAction());
        } catch (Exception e) {
            if (e instanceof XDSException) {
                throw (XDSException) e;
            }
            throw new XDSException(e, "XDSRepositoryError");
        }
    }
  /**
   * Passes the XOP flag, transaction ID and audit flag to RepositoryRetrieveDocument and returns
   * its document unchanged.
   */
  private Document _RetrieveDocumentRequest(SOAPRequestData data, IdentC ident, boolean createauditLog) throws XDSException {
        try {
            boolean isIntegratedSourceRepository = isIntegratedSourceRepository(ident);

            // main
            RepositoryRetrieveDocument retr = new RepositoryRetrieveDocument(data);
            Document doc = retr.retrieve(data.useXOP, ident.getTransactionID(), data.reqNode, isIntegratedSourceRepository, ident, createauditLog);
            //end main

            return doc;
        } catch (Exception e) {
            if (e instanceof XDSException) {
                throw (XDSException) e;
            }
            throw new XDSException(e, "XDSRepositoryError");
        }
    }

    private Document _SubmitObjectsRequest(SOAPRequestData data, IdentC ident) throws XDSException {

        Iterator it;

        Map sqlHandlMap = new HashMap();

        // store adds a record for each stored document; _deleteStoredURIs reads the entries as
        // RepUriData to undo them if a later step fails.
        Vector storedfnames = new Vector();
        try {

            String regurl = _getRegistryURL(data.scheme, ident);

            // Set to true here and passed to each store call.
            boolean verifyHashAndSize = true;

            sysLog.debug("_SubmitObjectsRequest AttachmentCnt:" + data.attachments.size());
            // Save Attachments in Storage
            it = data.attachments.keySet().iterator();
            // Every attachment must match an ExtrinsicObject by id. A missing attachment or a
            // missing match throws, and the catch block then removes the documents already stored
            // by earlier iterations.
            while (it.hasNext()) {
                String id = (String) it.next();
                OneAttachment oneatt = data.attachments.get(id);
                if (oneatt == null) throw new XDSException("Attachment Missmatch: Can't find attachment with ID:" + id, "XDSMissingDocument");
                Element exelem = _findExtrinsicObjectWithID(data.getRequestElement(), id);
                if (exelem == null) { // check, its not ok
                    throw new XDSException("Attachment ExtrinsicObject Missmatch, can't find ExtrinsicObject with id:" + id, "XDSMissingDocument");
                }
  
                RepositoryStoreDocument rsd = new RepositoryStoreDocument(oneatt, exelem);
                StoreInfo storeinf = rsd.store(storedfnames, ident, verifyHashAndSize, data.getResponseAction());
                storeinf.log(regurl);
            }

            // A submission with ExtrinsicObjects but no attachments is rejected with
            // XDSMissingDocument. One with neither is passed on to the registry.
            if (data.attachments.size() == 0) {// check to avoid receiving from XDSRegistry
                NodeList nl = _findExtrinsicObject(data.getRequestElement());
                if ((nl != null) && (nl.getLength() > 0)) {
                    Element exelem = (Element) nl.item(0);
                    String lid = exelem.getAttribute("lid");
                    String id = exelem.getAttribute("id");
                    if ((lid != null) && (lid.length() != 0) && (id.equals(lid))) {// it's to send to the Registry
                    }
                    throw new XDSException("Missing Attachment, XDSRepository got Submission containing ExtrinsicObject(s), but without any Attachment -> this  kind of request must be send to the XDSRegistry.", "XDSMissingDocument");
                }// no ExtrinsicObject
            } // no attachment

            Document doc = null;
            // The SaveDocumentSet-b action stores only: nothing goes to the registry, and an empty
            // success document is returned.
            if (data.getResponseAction().equals("urn:spirit:2012:SaveDocumentSet-bResponse")) {
                doc = _createDummySuccessDocument(ident, data.getResponseAction());
            } else {

                // If the registry does not report success, the documents stored above are removed.
                // The registry's response is still converted and returned, so the caller sees its
                // errors. If the response has no RegistryResponse at all, the check throws and the
                // catch block does the removal.
                SOAPMessage soapResponse = _sendSOAPMessage(data.xua, data.getRequestElement(), data.scheme, data.isSoap12, data.spiritElem, ident, data.tianiTransactionID, regurl);
                if (_isRegistryResponseSuccess(soapResponse) == false) {
                    _deleteStoredURIs(storedfnames, ident);

                }

                doc = _createResponseDocument(ident, soapResponse);

            }

            return doc;
        } catch (Exception e) {
            // Stored documents are removed on any failure. A failure during removal is only
            // logged, so the original exception is the one rethrown.
            try {
                _deleteStoredURIs(storedfnames, ident);
            } catch (Exception ex) {
                sysLog.error(ex);
            }
            if (e instanceof XDSException) {
                throw (XDSException) e;
            } else {
                throw new XDSException(e, "XDSRepositoryError");
            }
        }
    }

    private Document _createDummySuccessDocument(IdentC ident, String IHEResponseActionType) {
        return new XDSSuccessMessage(IHEResponseActionType).createEmptySuccess(ident);

    }

    /**
     * Encodes the string as UTF-8 and parses it with the ident's DocumentBuilder.
     */
    protected Document _createDocumentFromString(IdentC ident, String mess) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(mess.getBytes("utf-8"));
        return ident.getDocumentBuilder().parse(bin);
    }

    /**
     * Takes the first SOAPElement child of the body, skipping text and other non-element nodes. It
     * then serializes and re-parses it, so the returned Document no longer depends on the SOAP
     * message.
     */
    private Document _createResponseDocument(IdentC ident, SOAPMessage soapResponse) throws Exception {

        Iterator iter = soapResponse.getSOAPBody().getChildElements();
        SOAPElement elem = null;
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof SOAPElement) {
                elem = (SOAPElement) obj;
                break;
            }
        }

        // Create a new Document out of the element
        String mess = _elementToString(elem);
        // "fiktive" Document creation from the output above
        return _createDocumentFromString(ident, mess);
    }

    /**
     * Checks only the first RegistryResponse, namespace-aware first, then by plain tag name.
     * Success means the status attribute contains the text "Success", so a status ending in
     * Failure gives false. If no such element exists, the response is logged and an exception is
     * thrown. A null message or body throws XDSRepositoryMetadataError.
     */
    private boolean _isRegistryResponseSuccess(SOAPMessage mess) throws Exception {
        String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";

        if (mess != null && mess.getSOAPBody() != null) {

            NodeList nl = mess.getSOAPBody().getElementsByTagNameNS(nsp, "RegistryResponse");
            if ((nl == null) || (nl.getLength() == 0)) {
                nl = mess.getSOAPBody().getElementsByTagName("RegistryResponse");
            }
            if ((nl != null) && (nl.getLength() != 0)) {
                Element el = (Element) nl.item(0);
                String stat = el.getAttribute("status");
                return stat.indexOf("Success") != -1;
            } else {
                sysLog.logResponseSoap(mess);
                throw new Exception("Can't find Element RegistryResponse!");
            }
        } else {
            throw new XDSException("Can't find Element RegistryResponse!", "XDSRepositoryMetadataError");
        }
    }

    /**
     * When this configuration extends another one, the metadataServiceURL value is used; otherwise
     * the localurl value is used.
     */
    private String _getRegistryURL(String scheme, IdentC ident) throws Exception {
        if (ConfigManager.getInstance().extendsOther(ident)) {
            return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.metadataServiceURL);
        } else {
            return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.localurl);
        }
    }

    /**
     * Only logs the document that owns the parent returned by _createRegistryRequestToSoap;
     * nothing in it is changed.
     */
    private void _modifyRegistryRequestBack(IdentC ident, Element submitobjectsreq, Node submitobjectsreqParent) throws Exception {

        sysLog.debug("start _modifyRegistryRequestBack");
        // the request element itself never left its document: only a copy was sent
        Document doc = submitobjectsreqParent.getOwnerDocument();
        sysLog.debug("stop _modifyRegistryRequestBack");

        sysLog.logSoap(doc.getDocumentElement());
    }

    private Node _createRegistryRequestToSoap(IdentC ident, Element submitobjectsreq, SOAPBody soapBody) throws Exception {
        sysLog.debug("start _createRegistryRequestToSoap");

        // A copy goes into the SOAP body: SAAJ does not adopt nodes of another SOAP document. The
        // returned parent is what the finally block in _sendSOAPMessage logs.
        Node parent = submitobjectsreq.getParentNode();
        // A deep import copies the whole subtree with its attributes into the SOAP document.
        Node n = soapBody.getOwnerDocument().importNode(submitobjectsreq, true);
        sysLog.debug("importNode: " + n);
        soapBody.appendChild(n);
        sysLog.debug("stop _createRegistryRequestToSoap");

        return parent;
    }

    /**
     * Builds a SOAP 1.2 or 1.1 message to match the incoming request and copies the request
     * element into its body. It adds the RegisterDocumentSet-b action to the content type and the
     * addressing headers, plus an optional extra header element and an optional SAML token, then
     * sends it to regurl. On a send failure, it probes the SSL certificates and throws
     * XDSRegistryNotAvailable.
     */
    private SOAPMessage _sendSOAPMessage(Object xua, Element submitobjectsreq, String scheme, boolean isSoap12, Element spiritElem, IdentC ident, String tianiTransactionID, String regurl) throws Exception {
        // SENDTO
        String headervalue = " ";
        MimeHeaders mheaders = new MimeHeaders();
        SOAPMessage message = null;
        ContentType contentType = null;
        if (isSoap12) {
            contentType = new ContentType("application/soap+xml");
            message = msgFactory_12.createMessage();
        } else {
            contentType = new ContentType("text/xml");
            message = msgFactory_11.createMessage();
        }
        mheaders = message.getMimeHeaders();

        mheaders.addHeader("Content-Type", contentType.toString());
        SOAPPart soapPart = message.getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        SOAPHeader soapHeader = envelope.getHeader();
        SOAPBody soapBody = envelope.getBody();
        Node submitobjectsreqParent = null;
        try {
            Document doc = null;
            // This copies the caller's request element into the SOAP body.
            submitobjectsreqParent = _createRegistryRequestToSoap(ident, submitobjectsreq, soapBody);
            // The SOAPAction header is an empty quoted string; the action travels in the
            // content-type action parameter instead.
            String sa = "\"\"";
            mheaders.addHeader("SOAPAction", sa);
            String mm = mheaders.getHeader("Content-Type")[0];
            sysLog.debug("mm:" + mm);
            // Spaces are stripped before the action is appended. For example,
            // "application/soap+xml" becomes "application/soap+xml;action=" followed by the quoted
            // RegisterDocumentSet-b action.
            mm = mm.replace(" ", "");
            mm = mm.concat(";action=\"urn:ihe:iti:2007:RegisterDocumentSet-b\"");
            mheaders.setHeader("Content-Type", mm);
            // Left null so that _createAddressing generates a fresh urn:uuid MessageID.
            String soapmessID = null;
            _createAddressing(soapHeader, regurl, "urn:ihe:iti:2007:RegisterDocumentSet-b", soapmessID);
            try {
                // A failure while adding this header element is only logged, and the message is
                // sent without it.
                if (spiritElem != null) {
                    SOAPElement soapel = soapHeader.addChildElement((SOAPElement) spiritElem);
                    soapHeader.appendChild(soapel);
                }
            } catch (Exception e) {
                sysLog.error(e);
            }
            if (xua != null) {
                if (_forwardSecToken(ident)) {
                    // addSamlToken returns the message to use from here on. It runs before
                    // saveChanges, so the token is part of what is sent.
                    message = XUAtool.addSamlToken(message, xua);
                }
            }
            sysLog.debug("START *******************" + scheme + " -> FORWARD to URL:" + regurl);
            sysLog.logRequestSoap(message);
            sysLog.debug("start saveChanges");
            // saveChanges must come after every header and body change, so that the MIME headers
            // and content reflect them before the call.
            message.saveChanges();
            sysLog.debug("stop saveChanges ");
            SOAPConnectionFactory connFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection conn = connFactory.createConnection();
            SOAPMessage response = null;
            try {
                sysLog.startPart(getClass(), "Send to Registry:" + regurl);
                // SSLinit.ConnectWithCFG supplies the endpoint, using the SSL settings configured
                // for this ident.
                response = conn.call(message, SSLinit.ConnectWithCFG(ident, regurl));
                sysLog.stopPart();
            } catch (Exception e) {
                sysLog.error(e);
                // The certificate probe only logs and writes an alert; the exception thrown
                // afterwards replaces the original send error.
                _checkSSLConnectionCerts(regurl, tianiTransactionID);
                throw new XDSException("RegistryURL:" + regurl + " submit error", "XDSRegistryNotAvailable");
            } finally {
                try {
                    // The connection is closed whether the call succeeded or not; a close error is
                    // only logged.
                    conn.close();
                } catch (Exception e) {
                    sysLog.error(e);
                }
            }
            sysLog.debug("END *******************" + scheme + " -> FORWARD to URL:" + regurl);
            sysLog.logResponseSoap(response);
            return response;
        } finally {
            // Logs the original request document, even when sending failed. The audit log in
            // onMessage and later processing read data.getRequestElement(), which stayed in it.
            _modifyRegistryRequestBack(ident, submitobjectsreq, submitobjectsreqParent);
        }
    }

    /**
     * Opens an SSL connection to the given URL and closes it right after the
     * handshake. If the handshake fails, a secure alert is written to the
     * audit log.
     *
     * @param url
     * @param transactionID
     */
    private void _checkSSLConnectionCerts(String url, String transactionID) {
        SSLSocket socket = null;
        try {
            // Non-https URLs, and null, are skipped, because there is no handshake to test.
            if (url == null || !url.startsWith("https")) {
                return;
            }
            URL u = new URL(url);
            String host = u.getHost();
            int port = u.getPort();
            // URL.getPort returns -1 when no port is given; for https the default port is 443.
            if (port == -1) {
                port = u.getDefaultPort();
            }
            // Uses the JVM's default SSL socket factory, not the per-ident configuration used for
            // the real call.
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            sysLog.debug("Opening connection to " + host + ":" + port + "...");

            socket = (SSLSocket) factory.createSocket(host, port);
            // Ten-second read timeout, so a silent peer cannot hold the handshake open
            // indefinitely.
            socket.setSoTimeout(10000);
            try {
                sysLog.debug("Starting SSL handshake...");
                socket.startHandshake();
                sysLog.debug("No errors, certificate is already trusted");
            } catch (SSLException e) {
                sysLog.error(e);
                new RepositoryAuditLog2().secureAlert(transactionID, host, true);
            }
        } catch (Exception e) {
            sysLog.error(e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Serializes with the Xerces serializer as UTF-8, without an XML declaration or comments.
     * Namespaces are turned on so the re-parsed copy in _createResponseDocument keeps its
     * namespace declarations.
     */
    private String _elementToString(Element elem) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat();
        format.setLineWidth(65);
        format.setIndenting(false);
        format.setIndent(2);
        format.setEncoding("UTF-8");
        format.setMediaType("application/xml");
        format.setOmitComments(true);
        format.setOmitXMLDeclaration(true);
        format.setVersion("1.0");
        format.setStandalone(true);
        XMLSerializer serializer = new XMLSerializer(bout, format);
        serializer.setNamespaces(true);
        serializer.serialize(elem);
        return new String(bout.toByteArray(), "UTF-8");
    }

    /**
     * Adds the WS-Addressing To, Action, MessageID and ReplyTo headers. ReplyTo holds an Address
     * with the anonymous address, so the reply comes back on the same connection.
     */
    private void _createAddressing(SOAPHeader soapHeader, String url, String action, String messID) throws Exception {

        Element add = soapHeader.addChildElement("To", null, "http://www.w3.org/2005/08/addressing");
        add.setTextContent(url);
        soapHeader.appendChild(add);

        add = soapHeader.addChildElement("Action", null, "http://www.w3.org/2005/08/addressing");
        add.setTextContent(action);
        soapHeader.appendChild(add);
        String id = messID;
        // A null or empty messID gets a new random urn:uuid identifier.
        if (id == null || id.length() == 0) {
            id = "urn:uuid:" + UUIDFactory.getInstance().newUUID().toString();
        }
        add = soapHeader.addChildElement("MessageID", null, "http://www.w3.org/2005/08/addressing");
        add.setTextContent(id);
        soapHeader.appendChild(add);
        Element repl = soapHeader.addChildElement("ReplyTo", null, "http://www.w3.org/2005/08/addressing");
        Element address = soapHeader.addChildElement("Address", null, "http://www.w3.org/2005/08/addressing");
        address.setTextContent("http://www.w3.org/2005/08/addressing/anonymous");
        // Address was first added directly under the header; the DOM appendChild moves it, so it
        // ends up only inside ReplyTo.
        repl.appendChild(address);
        soapHeader.appendChild(repl);
    }

}

/*
 * Runs one SOAP request through a shared pipeline and leaves the actual message handling to
 * subclasses. invokeMess classifies the first body element by namespace and validates and indexes
 * the request. It then lets the subclass modify it, checks the license and the XUA token, and
 * builds attachment and submission-set data for submit actions. A response stored for the same
 * message is replayed; otherwise onMessage and the follow-up hooks run. Exceptions inside the main
 * try become an error document, and _createResponseSOAPMessage wraps either outcome in a SOAP
 * reply with WS-Addressing headers, attachments and an action parameter. Every abstract hook
 * receives the same per-request userarg.
 */
package com.lanbelor.xds3.srv.base.soap;

import com.lanbelor.license.LicenseManager;
import com.lanbelor.license.Product;
import com.lanbelor.license.ValidationStatus;
import com.lanbelor.license.ihe.Profile;
import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.XUAtool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.http.SOAPResultData;
import com.lanbelor.xds3.http.XdsHTTPServlet;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.extended.ExtendedMetadata;
import com.lanbelor.xds3.srv.base.messages.SOAPFaultError;
import com.lanbelor.xds3.srv.base.messages.SQLMessageHandl;
import com.lanbelor.xds3.srv.base.messages.XDSErrorMessage;
import com.lanbelor.xds3.srv.base.verify.JAXPValidator;
import com.lanbelor.xds3.srv.base.verify.VerficiatonListener;
import com.lanbelor.xds3.srv.base.wsdl.WSDLFileHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Abstract base whose subclasses supply the policy flags, the request modification and the message
 * handler that invokeMess calls in a fixed order.
 */
public abstract class XdsSOAPServlet extends XdsHTTPServlet{
	
	/**
	 * Shared logger that also collects the search indexes that the validation listener adds for
	 * the request.
	 */
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Called once from _initSOAPServlet; any exception it throws is logged and turned into a
	 * ServletException, so the servlet does not start.
	 */
	protected abstract void _init() throws ServletException;
	
	/**
	 * prüfe ob nur erlaubte Slots in den Nachrichten auftauchen  
	 * @throws IOException */
	protected abstract boolean _removeNotAllowedSlots(Object userarg) throws IOException;
	/**
	 * Read once per request before validation; the result is passed to validateValues, while
	 * _removeNotAllowedSlots decides whether removeUnknownSlots strips slots.
	 */
	protected abstract boolean _checkNotAllowedSlots(Object userarg) throws IOException;
	/**
	 * Read at the very start of invokeMess and handed to the per-request SQLMessageHandl.
	 */
	protected abstract boolean _saveSubmitResponseToDB(Object userarg) throws IOException;
	
	protected abstract boolean _createAuditLogs(Object userarg) throws IOException;
	protected abstract boolean _createSpiritLogs(Object userarg) throws IOException;

	/**
	 * Its result is passed to validateXML as the second argument.
	 */
	protected abstract boolean _verifyXML(Object userarg) throws IOException;
	/**
	 * soll der XUAToken geprüft werden
	 * @throws IOException */
	protected abstract boolean _verifyXUA(Object userarg, String action) throws IOException;
	
	/**
	 * modify transaction
	 * @param map2 
	 */
	protected abstract boolean _modifyRequestMessage(Element req, HashMap map2, Object userarg) throws Exception;
	
	/**
	 * Runs only when no stored response was found, after onMessage, and receives the idMap that
	 * _modifyRequestMessage filled for this request.
	 */
	protected abstract void _doSubscribe(String action,Element req,HashMap map2, Object userarg, String servletPath) throws Exception;

	/**
	 * do some thing, after message handling
	 */
	protected abstract void _doFinished(SOAPRequestData requestData,XDSDocument resp, Object userarg) throws Exception;
		
	/**
	 * Builds the response document; any exception it throws is caught in invokeMess and converted
	 * into an error response.
	 */
	public abstract XDSDocument onMessage(SOAPRequestData requestData, Object userArg) throws XDSException;

	/**
	 * Runs after _createDataStruct; throwing here rejects the request through the normal error
	 * response path.
	 */
	protected abstract void checkIHEResponseActionTypeForThisService(String responseAction, String requestAction, Object userarg) throws XDSException;
	
	
	@Override
	protected void _initSOAPServlet() throws ServletException {
		try {
			_init();
		} catch (Exception ex){
			sysLog.error(ex);
			
			throw new ServletException("Error unable to create MessageFactory"+ex.getMessage());			
		}
	}

	/**
	 * A new WSDLFileHandler is created on every call, so no handler state carries over between
	 * requests.
	 */
	@Override
	protected boolean _isWSDLFile(String ServletName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		return new WSDLFileHandler().isWSDLFile(ServletName, req, resp);
	}


	/**
	 * A static map, so every listener of every request and every subclass instance receives the
	 * same object.
	 */
	private final static HashMap myhashtmp=new HashMap();
		
	/**
	 * Identification scheme compared case-insensitively, both when indexing log values and when
	 * _findSubmissionSetUniqueID picks the submission set's uniqueId.
	 */
	protected final static String XDSSubmissionSet_uniqueId="urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
 
	/**
	 * validate the request XML and its values, add log indexes and remove unknown slots
	 */
	private void _verifyXMLAndRemoveSlots(SOAPRequestData requestData, Object userarg) throws Exception {
	// The listener is handed to JAXPValidator; its callbacks copy selected identifier and slot
	// values into the log indexes and ignore everything else.
	VerficiatonListener listener=new VerficiatonListener(myhashtmp,userarg) {

		@Override
		public void checkExternalIdentifier(String identificationScheme, String value) {
			// Four schemes are indexed as exact (non-text) indexes; an ExternalIdentifier with any
			// other scheme adds nothing.
			if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equalsIgnoreCase(identificationScheme)) {
				_addLog2Index(identificationScheme, value, null, false);				
			} else if (XDSSubmissionSet_uniqueId.equalsIgnoreCase(identificationScheme)) {
				_addLog2Index(identificationScheme, value, null, false);				
			} else if ("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab".equalsIgnoreCase(identificationScheme)) {
				_addLog2Index(identificationScheme, value, null, false);				
			} else if ("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832".equalsIgnoreCase(identificationScheme)) {
				_addLog2Index(identificationScheme, value, null, false);				
			}
		}

		// If the ExtendedMetadata lookup throws, the error is logged and true is returned, so the
		// name is then treated as extended.
		public boolean isExtendedSlotName(String name, Object userarg) {
			try{
				return ExtendedMetadata.isExtendedSlotName(name, userarg);
			} catch (Exception e){
				sysLog.error(e);
			}
			return true;
		}
		
		// Parser errors reported through this callback are ignored here.
		@Override
		public void parserError(SAXParseException exception) {
			//hier nicht
		}

		@Override
		public void checkSlot(String name, Vector values) {
			// Slot names match case-insensitively; authorInstitution and authorPerson go to the
			// text index, the other three go to the exact index, and other names are ignored.
			if ("sourcePatientId".equalsIgnoreCase(name)) {
				_addLog2Index(name, null, values, false);
			} else if ("authorInstitution".equalsIgnoreCase(name)) {
				_addLog2Index(name, null, values, true);				
			} else if ("authorPerson".equalsIgnoreCase(name)) {
				_addLog2Index(name, null, values, true);
			} else if ("studyInstanceUID".equalsIgnoreCase(name)) {
				_addLog2Index(name, null, values, false);
			} else if ("accessionNumber".equalsIgnoreCase(name)) {
				_addLog2Index(name, null, values, false);
			}
		}
	
		// When a single value is given, it wins and the vector is not read; with both null nothing
		// happens. Null or empty vector entries are skipped, so for values ["A", "", null] only
		// "A" is indexed. Exceptions are logged at debug level, so indexing never stops
		// validation.
		private void _addLog2Index(String name, String value, Vector<String>valuesV,boolean isTextIndex) {
			if(valuesV == null && value==null){
				return;
			}
			try {
				if(value!=null){
					if (!isTextIndex) sysLog.addIndex(value);
					else sysLog.addIndexText(value);
					sysLog.debug("add Index for field:"+name+" -> "+value);
					} else{
					for(String object:valuesV){
						if (object != null && object.length()>0){
							if (!isTextIndex) sysLog.addIndex(object);
							else sysLog.addIndexText(object);
							sysLog.debug("add Index for field:"+name+" -> "+object);
						}
					}
				}
			} catch (Exception ex){
				sysLog.debug("_addIndex", ex);
			}			
		}
		
		@Override
		public void checkClassification(String classScheme, String code,
				String display, String codingScheme) {
		}

	};
	// Both slot flags are read before validation starts; the validator then checks the schema,
	// then the values, then removes slots, in that order.
	try {
		boolean checkNotAllowedSlots=_checkNotAllowedSlots(userarg);
		boolean removeNotAllowedSlots=_removeNotAllowedSlots(userarg);
		// Uses the message type that invokeMess sets beforehand, so this must not run before
		// setMessageType.
		JAXPValidator validator = new JAXPValidator(requestData.getMessageType(), listener, requestData.getResponseAction(), userarg);
        validator.validateXML(requestData.getRequestElement(), _verifyXML(userarg));
        validator.validateValues(requestData.getRequestElement(), checkNotAllowedSlots);
        validator.removeUnknownSlots(requestData.getRequestElement(),removeNotAllowedSlots);
	} catch(Exception e){
		throw e;
	}
	
	}

	/**
	 * getElementsByTagNameNS searches descendants in document order and the first match is
	 * returned. With no match, elem itself is returned only when its namespace plus local name
	 * equal ns plus name, e.g. "urn:a"+"B" against "urn:a"+"B"; otherwise null is returned.
	 */
	protected Element _getFirstElement(Element elem,String ns,String name) throws Exception {
		NodeList list=elem.getElementsByTagNameNS(ns,name);
		
		if (list==null || list.getLength()==0) {
			String tmp=elem.getNamespaceURI()+""+elem.getLocalName();
			String tmp2=ns+""+name;
			if (tmp.equals(tmp2)) return elem;
			return null;
		}
		return (Element)list.item(0);
	}

	/**
	 * get new jaxp builder object from user object
	 */
	protected abstract DocumentBuilder getDocumentBuilder(Object userarg) throws Exception;
	
	/**
	 * Encodes the string as UTF-8 and parses it with the subclass's builder; this is how stored
	 * responses are turned back into documents.
	 */
	protected Document _createDocumentFromString(Object userarg,String mess) throws Exception {
		ByteArrayInputStream bin=new ByteArrayInputStream(mess.getBytes("utf-8"));
		return getDocumentBuilder(userarg).parse(bin);
	}
	
	/**
	 * URL-decodes a content id, e.g. "abc%40host" becomes "abc@host"; if decoding throws, the
	 * input is returned unchanged.
	 */
	private String _decodeURLCid(String u) {
		String result=u;
		try {
			result=URLDecoder.decode(u);
		} catch (Exception e){
			sysLog.error(e);
		}
		sysLog.debug("_decodeURLCid input:"+u+" output:"+result);
		return result;
	}
	
	/**
	 * Fills requestData.attachments from the xds-b Document elements of the body. An element with
	 * a xop:Include waits for the MIME part whose content id matches the decoded href. An element
	 * without one holds its text inline. Matched parts are then re-keyed by document id, and a
	 * count of Includes against parts detects missing parts.
	 */
	protected void _handleAttachments(SOAPMessage msg,SOAPRequestData requestData) throws Exception{
		NodeList list=msg.getSOAPBody().getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","Document");
		// Without any Document element, the attachment map is left untouched.
		if (list==null || list.getLength()==0) return;

		String [] cls=requestData.msg.getMimeHeaders().getHeader("Content-Length");
		
		if (cls!=null) {
			sysLog.debug("_createSoapMessage Content-Length ="+cls[0]);
		} else {
			sysLog.debug("_handleAttachments Content-Length =0");
		}

		int xopcounter=0;
		boolean _searchForAttachments=false;
		for (int i=0;i<list.getLength();i++) {
			Element el=(Element) list.item(i);
			String docid=el.getAttribute("id");
			OneAttachment oneatt=new OneAttachment();
			oneatt.id=docid;
			sysLog.debug("_handleAttachments: found document-entry with id:"+docid);
			
			NodeList doclist=el.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include","Include");
			sysLog.debug("search for Include without  -> "+(doclist!=null?doclist.getLength():doclist));
			
			// Only the first Include inside a Document element is used.
			if (doclist!=null && doclist.getLength()!=0) { //MTOM mode	
				Element docel=(Element) doclist.item(0);
				String tmp=docel.getAttribute("href");
				// For href "cid:a%40b" the map key becomes "a@b", while oneatt.id keeps the
				// document id until the parts are matched.
				if (tmp.startsWith("cid:")) tmp=tmp.substring("cid:".length());
				_searchForAttachments=true;
				xopcounter++;
				tmp=_decodeURLCid(tmp);
				requestData.attachments.put(tmp,oneatt);
			} else { //kein MTOM wir packen einfach alles in Dokumentnode 		
				sysLog.debug("!doclist == null try to get firstchild !");
				// Inline mode needs a first child with a node value; an empty element, or one
				// whose first child is an element, fails with XDSMissingDocumentMetadata.
				if (el.getFirstChild()==null || el.getFirstChild().getNodeValue()==null) {
					throw new XDSException("Document Attach Missmatch ! DocumentNode doesn't contain any text ! ", "XDSMissingDocumentMetadata");
				}
				String doc=el.getFirstChild().getNodeValue();					
				oneatt.datahandl = new DataHandler(new InputDataSource(doc,"text/xml",docid));
				requestData.attachments.put(oneatt.id,oneatt);						
			}
			sysLog.debug("Add Document:"+oneatt.id);
		}	
		
		cls=requestData.msg.getMimeHeaders().getHeader("Content-Length");
		if (cls!=null) {
			sysLog.debug("_createSoapMessage Content-Length ="+cls[0]);
		} else {
			sysLog.debug("_handleAttachments Content-Length =0");
		}

		// When no Include was found, the MIME parts are not examined at all.
		if (!_searchForAttachments) return; 
		
		sysLog.debug("found "+requestData.attachments.size()+" Doc Metadata (xop-size:"+xopcounter+")");
		
		// Each part lowers xopcounter, so with 3 Includes and 2 parts the counter ends at 1 and
		// the request fails below.
		Iterator apIter = msg.getAttachments();
		while (apIter.hasNext()) {
			xopcounter--;
			AttachmentPart ap = (AttachmentPart) apIter.next();
			String id = ap.getContentId();
			id=id.trim();
			// Angle brackets are stripped, so "<a@b>" matches the key "a@b" stored from the href.
			if (id.startsWith("<")) id=id.substring(1,id.length()-1);
			sysLog.debug("Try to find att:"+id);
			
			// Every MIME part must be referenced by some Include; an unreferenced content id
			// aborts the request.
			OneAttachment oneatt=requestData.attachments.get(id);
			if (oneatt==null) {
				throw new XDSException("Document Attach Missmatch, search for href:"+id, "XDSMissingDocumentMetadata");
			}
			oneatt.datahandl=ap.getDataHandler();
			oneatt.attachMimeType=ap.getContentType();
			// Moves the entry from the content-id key to the document-id key, so later code finds
			// attachments by document id; when both ids are equal, nothing moves.
			if (!oneatt.id.equals(id)) {
				requestData.attachments.remove(id);
				requestData.attachments.put(oneatt.id, oneatt);
			}	
		}
		
		cls=requestData.msg.getMimeHeaders().getHeader("Content-Length");
		if (cls!=null) {
			sysLog.debug("_createSoapMessage Content-Length ="+cls[0]);
		} else {
			sysLog.debug("_handleAttachments Content-Length =0");
		}

		if (xopcounter!=0) {
			throw new XDSException("Can't find all XOP-Attachments missing are:"+xopcounter, "XDSMissingDocument");
		}
	}

	/**
	 * Returns the first element child of the body, skipping text and whitespace nodes, or null
	 * when the body has no element.
	 */
	public SOAPElement getFirstSoapBodyElement(SOAPMessage msg) throws Exception {
		Iterator iter=msg.getSOAPBody().getChildElements();
		SOAPElement elem=null;
		while(iter.hasNext()) {
			Object obj=iter.next();
			if (obj instanceof SOAPElement) {
				elem=(SOAPElement)obj;
				break;
			}
		}
		return elem;
	}
	
	/**
	 * A null action gives "XDS_ACTION"; an action not listed falls back to "XDS_SUBMIT".
	 */
	private String _getLogActionType(String IHEResponseActionType) {
		String act="XDS_SUBMIT";
		
		if (IHEResponseActionType==null) return "XDS_ACTION";
		
		if (IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse")) {
			act="SubscribeResponse";
		} else if (IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewResponse")) {
			act="RenewResponse";
		} else if (IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse")) {
			act="UnsubscribeResponse";
		} else if (IHEResponseActionType.equals("urn:ihe:iti:2007:RegistryStoredQueryResponse")) {
			act="XDS_QUERY";
		} else if (IHEResponseActionType.equals("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0:AdhocQueryRequest-Response")) {
			act="XDS_QUERY";
		} else if (IHEResponseActionType.equals("urn:ihe:iti:2007:RetrieveDocumentSetResponse")) {
			act="XDS_EXPORT";
		}
		return act;
	}
	
	/**
	 * The order of checks decides the type: any namespace ending in ":3.0", such as the lcm or
	 * query namespaces, counts as V3. An unknown namespace throws before the main try in
	 * invokeMess, so it is not turned into an error document.
	 */
	private String _identifyRequestEbxmlVersion(SOAPElement elem) throws Exception {
		String nodeName=elem.getNodeName();
		String namespace=elem.getNamespaceURI();
		
		sysLog.debug("NodeName:"+nodeName+" namespace:"+namespace);
			
		if ("http://docs.oasis-open.org/wsn/b-2".equals(namespace)) {
			return "SUBSCRIBE";
		} else if ("urn:ihe:iti:xds-b:2007".equals(namespace)) {
			return "WSDL";
		} else if (namespace.endsWith(":3.0")) {
			return "V3";
		} else if (namespace.equals("urn:hl7-org:v3")) {
			return "HL7_V3";
		} else {
			throw new Exception("Unknown Namespace:"+namespace+" Node:"+nodeName);
		}
	}
	
	/**
	 * Finds the SubmitObjectsRequest inside the element, or the element itself if it is one;
	 * otherwise returns null.
	 */
	private Element _getV3SubmitObjectsRequest(Element elem) throws Exception {
		return _getFirstElement(elem,"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0","SubmitObjectsRequest");
	}
	
	/**
	 * Returns the value attribute of the first rim ExternalIdentifier whose scheme matches, or
	 * null when none matches or the search throws.
	 */
	protected String _findSubmissionSetUniqueID(SOAPRequestData requestData) {
		String subUID=null;
		try {
			String nsp="urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
			NodeList nl=requestData.getRequestElement().getElementsByTagNameNS(nsp,"ExternalIdentifier");
			if (nl==null || nl.getLength()==0) {
				sysLog.debug("Can't find XDSSubmissionSet.uniqueId !");
				return subUID;
			}
			int size=nl.getLength();
			for (int i=0;i<size;i++) {
				Element el=(Element)nl.item(i);
				String identificationScheme=el.getAttribute("identificationScheme");
		
				if (XDSSubmissionSet_uniqueId.equalsIgnoreCase(identificationScheme)) {
					subUID=el.getAttribute("value");
					break;
				}
			}
		} catch (Exception e){
			sysLog.error(e);
		}
		sysLog.debug("Requested XDSSubmissionSet.uniqueId:"+subUID);
		return subUID;
	}

	/**
	 * For the two submit response actions, attachments are collected from the whole SOAP body
	 * before the request is narrowed to SubmitObjectsRequest, and the uniqueId search then runs on
	 * that narrowed element. The register action only records the uniqueId, and other actions
	 * change nothing.
	 */
	protected void _createDataStruct(SOAPRequestData requestData) throws Exception {
		if (requestData.getResponseAction().equals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse") || 
			requestData.getResponseAction().equals("urn:spirit:2012:SaveDocumentSet-bResponse")){
			_handleAttachments(requestData.msg, requestData);
			Element submitObjectsRequest=_getV3SubmitObjectsRequest(requestData.getRequestElement());
			requestData.setRequest(submitObjectsRequest);
			requestData.setSubmissionSetUniqueID(_findSubmissionSetUniqueID(requestData));
		} else if (requestData.getResponseAction().equals("urn:ihe:iti:2007:RegisterDocumentSet-bResponse")){
			requestData.setSubmissionSetUniqueID(_findSubmissionSetUniqueID(requestData));
		}
	}

	@Override
	protected SOAPResultData invokeMess(SOAPRequestData requestData, Object userarg) throws Exception {
		sysLog.startPart(this.getClass(), "invokeMess");
		boolean isFailed=false;
		XDSDocument response = null;
		// Read before the body is checked, because the SQL handler below needs it.
		boolean saveSubmitResponseToDB=_saveSubmitResponseToDB(userarg);
	
		SOAPElement firstSoapElem=getFirstSoapBodyElement(requestData.msg);
		// Thrown outside the main try, so an empty body reaches the caller as an exception rather
		// than as an error document.
		if (firstSoapElem==null) { //Body ist leer
			throw new XDSException("Empty SOAPBody found!","XDSRegistryMetadataError");
		}
		// The message type must be set before validation and before any XDSErrorMessage is built
		// from it.
		requestData.setMessageType(_identifyRequestEbxmlVersion(firstSoapElem));
		requestData.setRequest(firstSoapElem);
		sysLog.debug(requestData);
		boolean isXUAError=false;
		SQLMessageHandl messSqlHandl=new SQLMessageHandl(userarg,saveSubmitResponseToDB);
		
		try {
			_verifyXMLAndRemoveSlots(requestData,userarg);
			//modify XML-element
			requestData.idMap=new HashMap();
			_modifyRequestMessage(requestData.getRequestElement(),requestData.idMap,userarg);

			try{
				// A status other than VALID is only reported to the consoles and the log; the
				// request continues.
				LicenseManager lm = LicenseManager.getInstance(Product.EHR);
				ValidationStatus vs = lm.isLicensed(Profile.XDS_b);
				
				if(!vs.equals(ValidationStatus.VALID)){
					System.err.println(vs);
					System.out.println(vs);
					sysLog.error(vs.toString());
					new Exception("License NOT valid:"+vs).printStackTrace();
				}
				sysLog.debug("IS printed:"+vs.isActivated());
				
				try {
					boolean verifySecurityToken=_verifyXUA(userarg,requestData.getRequestAction());
					sysLog.info("Token:"+verifySecurityToken+" Action:"+requestData.getRequestAction());
					// From the result, entry 0 becomes the user when it is non-empty and entry 1
					// the XUA data. Only a result of exactly four entries also sets role and
					// purposeOfUse, so ["u1", token] leaves both unset.
					Object[] o=new XUAtool().checkXUA(requestData.msg,requestData.tianiTransactionID,ServletName, verifySecurityToken);
					sysLog.debug("IS printed2:"+o);
					if (o!=null && o.length>=2) {
						if (o[0]!=null && ((String)o[0]).length()>0) requestData.user=(String)o[0];
						requestData.xua=o[1];
					}
					if (o!=null && o.length==4){
						sysLog.debug("Adding the purpose of use");
						requestData.role=(String[]) o[2];
						requestData.purposeOfUse=(String[]) o[3];
					}
				} catch (Exception e){
					// Marks the failure as an XUA error, so the catch below answers with a SOAP
					// fault instead of a registry error.
					isXUAError=true;
					throw e;
				}
			} catch(Exception e){
				// Logs the error, closes the open log part and rethrows to the main catch.
				sysLog.error(e);
				sysLog.stopPart();
				throw e;	
			}

			//XDS3 Layer Datenstrukturen bauen
			_createDataStruct(requestData);
			checkIHEResponseActionTypeForThisService(requestData.getResponseAction(),requestData.getRequestAction(),userarg);
			
			//check DB for vorherige response
			response = _checkIfResponeExists(userarg,messSqlHandl,requestData.getSOAPMessageID(),
					requestData.getSubmissionSetUniqueID());

			if (response==null) {		
				response = onMessage(requestData,userarg);
				_doSubscribe(requestData.getRequestAction(), requestData.getRequestElement(),requestData.idMap,userarg,requestData.servletPath);
				
				_doFinished(requestData,response,userarg);
				
				_writeSuccessResponeToDB(messSqlHandl,requestData,response);
			}	
			// Called for both fresh and replayed responses.
			_stopSuccessRequest(userarg);
		} catch (Exception ex){ //Fehler aufgetreten, schreibe Fehlermeldung zurück !!	
			_stopFailedRequest(userarg,ex);
			isFailed=true;
			if (isXUAError){
				// XUA failures get a SOAP fault that follows the request's SOAP version; every
				// other error becomes an XDS error message built from the response action and
				// message type.
				response = new XDSDocument(new SOAPFaultError(ex.getMessage(), "", requestData.isSoap12).createError(userarg));
			}else{
				response = new XDSDocument(new XDSErrorMessage(ex, requestData.getResponseAction() ,requestData.getMessageType()).createError(userarg, HW));
			}
			sysLog.error(ex);
		}
		
		// Success and failure both reach this point; an exception while building the reply
		// propagates to the caller.
		sysLog.startPart(this.getClass(), "_createResponseSOAPMessage");
		SOAPResultData reply = _createResponseSOAPMessage(requestData, response,userarg);
		reply.isFailed=isFailed;
		reply.requestSOAPMessID=requestData.getSOAPMessageID();
		sysLog.stopPart();
		sysLog.stopPart();
		
		return reply;
	}
	
	/**
	 * Stores the serialized response only for the five listed submit and update actions and only
	 * when the handler is active; responses to any other action are never stored, so they are
	 * never replayed.
	 */
	private void _writeSuccessResponeToDB(SQLMessageHandl messSqlHandl, SOAPRequestData requestData,XDSDocument resp) throws Exception {
		if (!messSqlHandl.isActive()) return;

		if (requestData.getRequestAction().equals("urn:ihe:iti:2007:RegisterDocumentSet-b") || 
			requestData.getRequestAction().equals("urn:ihe:iti:2010:UpdateDocumentSet") || 
			requestData.getRequestAction().equals("urn:ihe:iti:2010:DeleteDocumentSet") || 
			requestData.getRequestAction().equals("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry") || 
			requestData.getRequestAction().equals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"))  {
			sysLog.debug("_writeResponeToDB: save response for this action:"+requestData.getRequestAction());
			
			String mess=resp.documentToString();
			messSqlHandl.insert(requestData.getSOAPMessageID(), requestData.getSubmissionSetUniqueID(), 
					requestData.reqNode, mess, false);
			return;
		}
		sysLog.debug("_writeResponeToDB: don't do it for this action:"+requestData.getRequestAction());
	}
	
	/**
	 * Looks up a stored response by message id and submission uniqueId; null means none exists,
	 * otherwise the text is parsed back into a document.
	 */
	private XDSDocument _checkIfResponeExists(Object userarg,SQLMessageHandl messSqlHandl,String messageID,String subuid) throws Exception {
		String mess=messSqlHandl.select(messageID, subuid);
		if (mess==null) return null;
		sysLog.debug("_checkIfResponeExists: found ! m:"+messageID+" s:"+subuid);
		return new XDSDocument(_createDocumentFromString(userarg,mess));
	}
	
	/**
	 * Builds the reply message, copies the document and association counts, and fixes the
	 * Content-Type after saveChanges has produced it.
	 */
	private SOAPResultData _createResponseSOAPMessage(SOAPRequestData requestData,XDSDocument response, Object userarg) throws Exception {
		SOAPResultData responseMess=new SOAPResultData();
		responseMess.numdocs=response.numdocs;
		responseMess.numassoc=response.numassoc;
		responseMess.numrp=response.numrp;
		
		sysLog.debug(requestData);
		
		boolean useFastinfoset=false;
		if (requestData.allowFastinfoset && "urn:ihe:iti:2007:RegistryStoredQueryResponse".equalsIgnoreCase(requestData.getResponseAction())) {
			useFastinfoset=true;
		}
		sysLog.debug("useFastinfoset:"+useFastinfoset+" isSoap12:"+requestData.isSoap12);
		
		// The reply uses the same SOAP version as the request.
		if (requestData.isSoap12) {
			responseMess.response = msgFactory_12.createMessage();
		} else {
			responseMess.response = msgFactory_11.createMessage();
		}
		if (requestData.isMtom) {
			ContentType contentType = new ContentType("application/xop+xml");
			responseMess.response.getMimeHeaders().addHeader("Content-Type", contentType.toString());
		}
		
		// extend response header
		try {
			// Any failure while adding headers is logged, and the reply is still built without the
			// headers that remain.
			SOAPHeader header = responseMess.response.getSOAPHeader();

			SOAPElement sel=header.addChildElement("Action",null,"http://www.w3.org/2005/08/addressing");
			sel.addTextNode(requestData.getResponseAction());
			String hprefix=header.getPrefix();
			try {
				// mustUnderstand is qualified with the SOAP 1.2 envelope namespace and the
				// header's prefix, or an empty prefix when it has none.
				sel.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope","mustUnderstand",hprefix==null?"":hprefix),"1");
			} catch (Exception he){
				sysLog.error(he);
			}
			sel=header.addChildElement("MessageID",null,"http://www.w3.org/2005/08/addressing");
			// The reply id is the request id with "1" appended, e.g. "urn:uuid:x" becomes
			// "urn:uuid:x1"; RelatesTo carries the request id itself.
			sel.addTextNode(requestData.getSOAPMessageID()+"1");
			sel=header.addChildElement("RelatesTo",null,"http://www.w3.org/2005/08/addressing");
			sel.addTextNode(requestData.getSOAPMessageID());
			// A To header is added only when the request asked for an asynchronous reply.
			if (requestData.asyncReplyURL!=null) {
				sel=header.addChildElement("To",null,"http://www.w3.org/2005/08/addressing");
				sel.addTextNode(requestData.asyncReplyURL.toString());
				try {
					sel.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope","mustUnderstand",hprefix==null?"":hprefix),"1");
				} catch (Exception he){
					sysLog.error(he);
				}
			}
		} catch (Exception e){
			sysLog.error(e);
		}
		
		// A DOM response goes into the SOAP body; otherwise the raw bytes are kept in responseB
		// and the body stays empty.
		if (response.isDocument()) {
		
			responseMess.response.getSOAPBody().addDocument((Document)response.get());
			
		} else {
			responseMess.responseB=(byte[])response.get();
		}
		
		if (response.isDocument()) {
			sysLog.logResponseSoap(responseMess.response);
		} else {
			sysLog.logResponseSoap(responseMess.responseB);
		}
		
		// For retrieve responses, each map entry becomes a MIME part with its key in angle
		// brackets as content id. Last-Modified is added only for a stored timestamp longer than
		// one character, and Expires is the current time.
		if ("urn:ihe:iti:2007:RetrieveDocumentSetResponse".equals(requestData.getResponseAction()) || 
			"urn:ihe:iti:2007:CrossGatewayRetrieveResponse".equals(requestData.getResponseAction())	) {
			Iterator<String> it=requestData.attachments.keySet().iterator();
			while (it.hasNext()) {
				String id=it.next();
				OneAttachment oneatt=requestData.attachments.get(id);
				
				AttachmentPart att = responseMess.response.createAttachmentPart(oneatt.datahandl);
				att.setContentId("<"+id+">");
				
				if (oneatt.lastModified!=null && oneatt.lastModified.length()>1) {
					att.addMimeHeader("Last-Modified",_getLastModified(oneatt.lastModified));
				}
				att.addMimeHeader("Expires",_getExpires());
				att.addMimeHeader("Content-Transfer-Encoding", "binary");
			        
				responseMess.response.addAttachmentPart(att);
			}
		}
		
		if (requestData.isMtom) {
			// Fixed content id of the root part; the same value is repeated as the start parameter
			// below, so both must change together.
			responseMess.response.getSOAPPart().addMimeHeader("Content-Id","<123-be865acd-afe7-4f72-9a2f-c3d846ddf092>");
			responseMess.response.getSOAPPart().addMimeHeader("Content-Transfer-Encoding", "binary");
			// saveChanges generates the multipart Content-Type that the next lines read and
			// rewrite.
			responseMess.response.saveChanges();
			
			String mm=responseMess.response.getMimeHeaders().getHeader("Content-Type")[0];
			mm=mm.replace(" ", "");
			// Spaces are removed and the type is lowercased, so "Multipart/Related; boundary=x"
			// becomes "multipart/related;boundary=x" before the start and action parameters are
			// appended.
			mm=mm.replaceAll("Multipart/Related;", "multipart/related;");
			responseMess.response.getMimeHeaders().setHeader("Content-Type", mm+";start=\"<123-be865acd-afe7-4f72-9a2f-c3d846ddf092>\";action=\""+requestData.getResponseAction()+"\"");
		} else {
			responseMess.response.saveChanges();
			MimeHeaders mheaders=responseMess.response.getMimeHeaders();
			
			String mm=mheaders.getHeader("Content-Type")[0];
			sysLog.debug("mm:"+mm);
			mm=mm.replace(" ", "");
			// For example, "text/xml; charset=utf-8" becomes
			// "text/xml;charset=utf-8;action=\"...\"" with the response action.
			mm=mm.concat(";action=\""+requestData.getResponseAction()+"\"");
			mheaders.setHeader("Content-Type",mm);
		}
		return responseMess;
	}
	
	/**
	 * Parses yyyyMMddHHmmss in the default time zone and formats it as a GMT string; an unparsable
	 * value is returned unchanged.
	 */
	private String _getLastModified(String lastm) {
		try {
			SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
			Date date=format.parse(lastm);
			return date.toGMTString();
		} catch (Exception e){
			sysLog.error(e);
			return lastm;
		}
	}

	/**
	 * Formats the current time as a GMT string for the Expires header.
	 */
	private String _getExpires() {
		try {
			Date date=new Date();
			return date.toGMTString();
		} catch (Exception e){
			sysLog.error(e);
			return null;
		}
	}
}

/*
 * Reads and rewrites XDS SOAP message content through DOM calls. It extracts identifiers from
 * request bodies, overwrites them in place, copies SOAP attachments into a request holder and
 * edits WS-Addressing headers. filterRequest ties several helpers together: it gathers a source
 * ID, the domain of the source patient ID (via _getSlotValue and getDomain) and an author
 * institution (via _getClassification), then tests each configured filter through _containsValue
 * and StringCompare.contains. The only shared field is the logger, and the mutating methods change
 * the passed DOM trees directly.
 */
package com.lanbelor.xds3.srv.base.dispatch;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.soap.OneAttachment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispatchTool {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");



	
	
	/**
	 * Overwrites the text of each DocumentRequest's RepositoryUniqueId with repuid. A request with
	 * zero or several such children is left unchanged, and so is one whose ID element has no child
	 * node.
	 */
	public void setRetrieveRepuidIDs(Element elem, String repuid) throws Exception{
		//DocumentRequest
		HashMap Ret = new HashMap();
        
		NodeList nldocs = elem.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","DocumentRequest");
		if (nldocs==null) return ;

		int size = nldocs.getLength();
		for (int i=0; i<size; i++) {
			Element el = (Element) nldocs.item(i);
			//RepositoryUniqueId
			NodeList nl = el.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","RepositoryUniqueId");
			if (nl==null || nl.getLength()!=1){
			}else {
				Element docel = (Element) nl.item(0);
				if (docel!=null && docel.getFirstChild()!=null) {
					docel.getFirstChild().setNodeValue(repuid);
				}
			}
		}
		
	}
	
	/**
	 * Returns the first key of repH whose filter string matches the request, or null when none
	 * matches or repH is null. Matching uses three values: the value of the first
	 * ExternalIdentifier with the scheme marked as sourceId, the domain part of the
	 * sourcePatientId slot, and the authorInstitution slot inside the matching Classification. Any
	 * of these may stay null, which makes its filter fail. HashMap iteration order decides which
	 * key wins when several match, and an unrecognised filter name throws and ends the search.
	 */
	public String filterRequest(HashMap<String,String> repH, Element request) throws Exception{
		if (repH==null) return null;
		
		//eb:ExternalIdentifier identificationScheme:urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832 value=sourceId
		String sourceId=null;
		String sourcePatID=null;
		String sourcePatIDDomain=null;
		String authorInstitution=null;
		
		//sourceId
		NodeList nldocs = request.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" , "ExternalIdentifier");
		if (nldocs==null) return null;
		int size = nldocs.getLength();
		for (int i=0; i<size; i++) {
			Element el = (Element) nldocs.item(i);
			String identificationScheme = el.getAttribute("identificationScheme");
			
			if ("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832".equals(identificationScheme)){
				//das richtige
				sourceId=el.getAttribute("value");
				break;				
			}
		}//for

		
		//sourcePatID
		sourcePatID = _getSlotValue(request, "sourcePatientId"); 
		
		//authorInstitution//Classification classificationScheme="urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d"
		Element classel = _getClassification(request, "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");
		if (classel != null) authorInstitution = _getSlotValue(classel, "authorInstitution");
		
		//get Domain
		if (sourcePatID != null && sourcePatID.length()>0) sourcePatIDDomain = getDomain(sourcePatID);
		
		sysLog.debug("sourceId:"+sourceId+" sourcePatID:"+sourcePatID+ " sourcePatIDDomain:"+sourcePatIDDomain+" authorInstitution:"+authorInstitution);
		
		Iterator<String> it = repH.keySet().iterator();
		while (it.hasNext()){
			String key = it.next();
			String filter = repH.get(key); 
			boolean stat = _containsValue(sourceId, sourcePatIDDomain, authorInstitution, filter);
			if (stat) return key;
		}
		return null; 
	}
	
	/**
	 * Filter strings have the form name#list. For example, sourceId#1.2,1.3 splits into filter
	 * sourceId and values 1.2,1.3, and it matches a sourceId of 1.3 but not 1.30, because
	 * StringCompare.contains wraps both sides in commas and so compares whole entries. The name is
	 * matched case-insensitively, and a string without # yields false.
	 */
	private boolean _containsValue(String sourceId, String sourcePatIDDomain, String authorInstitution, String filterValue) throws Exception{
		int index = filterValue.indexOf("#");
		if (index==-1) {
			//Ooops
			sysLog.debug("No filter given !"+filterValue);
			return false;
		}
		String filter = filterValue.substring(0,index);
		String values = filterValue.substring(index+1);
		// checken
		if ("sourcePatientId".equalsIgnoreCase(filter)) return StringCompare.contains(values, sourcePatIDDomain);
		if ("authorInstitution".equalsIgnoreCase(filter)) return  StringCompare.contains(values, authorInstitution); 
		if ("sourceId".equalsIgnoreCase(filter)) return  StringCompare.contains(values, sourceId) ; 
		//ooops
		throw new Exception("Unknown Filter! Must be one of sourcePatientId,authorInstitution or sourceId! and got:"+filterValue);		 
		
	}
	
	
	
	/**
	 * Returns the first Classification descendant, in document order, whose classificationScheme
	 * equals the given scheme, or null.
	 */
	private Element _getClassification(Element request, String classificationScheme) {
		NodeList nldocs = request.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" , "Classification");
		if (nldocs==null) return null;
		int size = nldocs.getLength();
		for (int i=0; i<size; i++) {
			Element el = (Element) nldocs.item(i);
			String elclassificationScheme = el.getAttribute("classificationScheme");
			if (classificationScheme.equals(elclassificationScheme) ) {
				//Ok
				return el;
			}
		}//for
		return null;
	}
	
	/**
	 * Finds the first Slot descendant at any depth named name and returns the node value of the
	 * first child of its first Value. No matching slot, a slot without Value, or an empty Value
	 * all give null, and later Values are ignored.
	 */
	private String _getSlotValue(Element request , String name) {
		NodeList nldocs = request.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" , "Slot");
		if (nldocs==null) return null;
		int size = nldocs.getLength();
		for (int i=0; i<size; i++) {
			Element el = (Element) nldocs.item(i);
			String elname = el.getAttribute("name");
			if (name.equals(elname) ) {
				//Ok
				NodeList list = el.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" , "Value");
				if (list==null || list.getLength()==0) return null;//ooops
				Element v = (Element) list.item(0);
				if (v.getFirstChild()==null) return null;
				String value = v.getFirstChild().getNodeValue();//N.B. nur eine Value sowieso!
				return value;
			}
		}//for
		return null;
	}
	

	
	
	

	/**
	 * Maps each DocumentRequest's RepositoryUniqueId to its HomeCommunityId; the home is null when
	 * it is absent or repeated. Two requests for the same repository collapse into one entry
	 * holding the later home. A request without exactly one non-empty RepositoryUniqueId throws an
	 * XDSException coded XDSRepositoryMetadataError, so no partial map is returned.
	 */
	public HashMap<String,String> getRetrieveHomeCommunityRepuidIDs(Element elem) throws Exception{
		//DocumentRequest
		HashMap<String,String> map = new HashMap<String,String>();
        
		NodeList nldocs = elem.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","DocumentRequest");
		if (nldocs==null) return null;
		int size = nldocs.getLength();
		for (int i=0; i<size; i++) {

			Element el = (Element) nldocs.item(i);

			//RepositoryUniqueId
			String repuid = null;
			NodeList nl = el.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","RepositoryUniqueId");
			if (nl==null || nl.getLength()!=1){
			}else {
				Element docel = (Element) nl.item(0);
				if (docel!=null && docel.getFirstChild()!=null) {
					repuid = docel.getFirstChild().getNodeValue();
				}
			}

			//HomeCommunityId
			String homeuid = null;
			nl = el.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007","HomeCommunityId");
			if (nl==null || nl.getLength()!=1){
			}else {
				Element docel = (Element) nl.item(0);
				if (docel!=null && docel.getFirstChild()!=null) {
					homeuid = docel.getFirstChild().getNodeValue();
				}
			}

			if (repuid==null) {
				//Exception
				throw new XDSException("Missing RepositoryUniqueId Value.", "XDSRepositoryMetadataError");
			}
			
			map.put(repuid,homeuid);

		}//for
		
		return map;

	}

	
	/**
	 * Uses the first AdhocQuery descendant, or elem itself if its local name is AdhocQuery, and
	 * returns its trimmed home attribute. A missing AdhocQuery gives null, while a query without
	 * home gives whatever DOM getAttribute returns for an absent attribute.
	 */
	public String getQueryHomeCommunityID(Element elem) throws Exception{
		//home
		Element el = (Element) elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery").item(0);
		if (el==null) {
			String name = elem.getLocalName();
			if ("AdhocQuery".equals(name)) el=elem;//Ok
		}
		if (el==null) {		
			return null;
		}
		String 	id= el.getAttribute("id").trim();
		return el.getAttribute("home").trim();
	}

	/**
	 * Copies every attachment of msg into data.attachments, keyed by its Content-ID with
	 * surrounding angle brackets removed (<doc1@host> becomes doc1@host). Content type and data
	 * handler are kept, and Last-Modified is stored only when the part carries exactly one such
	 * header.
	 */
	public void handlAttach(SOAPMessage msg, SOAPRequestData data) throws Exception{

		//Ablage
		Iterator apIter = msg.getAttachments();
		while (apIter.hasNext()){
			AttachmentPart ap = (AttachmentPart) apIter.next();
			String id = ap.getContentId().trim();
			if (id.startsWith("<")) id = id.substring(1,id.length()-1);
			sysLog.debug("Try to find att:"+id);
			OneAttachment oneatt = new OneAttachment();
			oneatt.id = id;
			oneatt.datahandl = ap.getDataHandler();
			oneatt.attachMimeType=ap.getContentType();

			String[] tmp = ap.getMimeHeader("Last-Modified");
			if (tmp==null || tmp.length!=1) {
				//Ooops not possible
			}else oneatt.lastModified = tmp[0];			
			data.attachments.put(oneatt.id, oneatt);
		}

	         
	}
	
	//empty ExtrinsicObject template
	private Element _createElement(IdentC ident, String name) throws Exception{
		String s = "<ExtrinsicObject xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' id='' home='' mimeType ='' objectType=''/>";
		ByteArrayInputStream bin = new ByteArrayInputStream(s.getBytes("utf-8"));
		Document doc = ident.getDocumentBuilder().parse(bin);
		return doc.getDocumentElement();
	}
	
	
	/**
	 * Sets home to homeid on each direct child of the first RegistryObjectList whose node name
	 * contains ExtrinsicObject, RegistryPackage or Association. Prefixed names such as
	 * rim:Association also match, while text nodes named #text do not. Returns the last non-empty
	 * home seen before overwriting, or null if there was none or the list is missing or empty.
	 */
	public String addHomeID(Element elem , String homeid) throws Exception {
		
		String home = null;
		double stt = System.currentTimeMillis();
		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryObjectList");
		if (nl==null || nl.getLength()==0) return null;
		Element e = (Element)nl.item(0);
		nl=e.getChildNodes();
		if (nl==null || nl.getLength()==0) return null;
		int size= nl.getLength();
		for (int i=0;i<size;i++){			
			Node n = nl.item(i);
			String name = n.getNodeName();
			if (name == null) continue;		
			if (name.indexOf("ExtrinsicObject")!=-1 || name.indexOf("RegistryPackage")!=-1 || name.indexOf("Association")!=-1) {
				Element el = (Element)n;
				String tmp = el.getAttribute("home");
				//remember old home for later usages
				if (tmp!=null && tmp.length()>0) home=tmp;//old home
				el.setAttribute("home", homeid);//Homeid!!!!
				sysLog.debug("Set HOME:"+homeid);
			}
		}
		sysLog.debug("addHomeID:"+(System.currentTimeMillis()-stt)+"old home:"+home);
		return home;		
	}
	
	

	//Hier auch Adhocs!!!
	public void replaceDocumentIDAndOtherIDs(Element msgbody, HashMap idMap) throws  Exception {

		// After Tool has rewritten the metadata IDs, the loop below renames the id of each xds-b
		// Document element through the same idMap, so both follow one old-to-new mapping. IDs
		// absent from idMap stay unchanged.
		new Tool().replaceAndCreateIDs(msgbody, idMap);//includes Adhocs!!!

		NodeList list = msgbody.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "Document");
		if (list==null || list.getLength()==0) return;
		int size=list.getLength();
		for (int i=0;i<size;i++){
			Element el = (Element) list.item(i);
			String docid = el.getAttribute("id");
			String newid = (String)idMap.get(docid);
			if (newid!=null) {
				el.setAttribute("id", newid);
				sysLog.debug("set New DocumentID (Attach) "+docid+ " -> "+newid);
			}		
		}

	}

	/**
	 * Returns the patient ID from the first Slot whose name contains patientid in any case,
	 * concatenating each Value's text children; when the slot has several Values, the last one
	 * wins. The loop stops after that first matching slot, so a matching slot with no Value gives
	 * null even if later slots would match.
	 */
	public String getQueryPatientID(Element elem) throws Exception {

		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Slot");
		if (nl==null) return null;
		
		String patIDs=null;
		int size = nl.getLength();
		for (int i=0; i<size; i++){
			Element el = (Element) nl.item(i);
			String slotname = el.getAttribute("name").toLowerCase();
			if (slotname.indexOf("patientid")==-1) continue;

			NodeList listv = el.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"	, "Value");
			for (int lw=0;listv!=null && lw<listv.getLength(); lw++ ){

				Element elv = (Element) listv.item(lw);
				NodeList li = elv.getChildNodes();
				String oneValue = "";
				for (int ii=0;ii<li.getLength();ii++){
					Node n = li.item(ii);
					if (n.getNodeValue()!=null) oneValue = oneValue.concat(n.getNodeValue());
				}
				
				patIDs=oneValue;
			}
			break;//Nur eine patID
		}//for

		return patIDs;
	}
	
	/**
	 * Returns one sourcePatientId per ExtrinsicObject in document order, with null entries for
	 * objects lacking the slot. Returns null when there is no ExtrinsicObject. Because
	 * _getSlotValue searches all descendants, a slot nested deeper inside an object is also found.
	 */
	public Vector<String> getSourcePatientIDs(Element elem) throws Exception {

		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExtrinsicObject");
		if (nl==null || nl.getLength()==0) return null;
		
		Vector<String> v = new Vector<String>();
			
		int size = nl.getLength();
		for (int i=0; i<size; i++){
			Element e = (Element) nl.item(i);
			String sourcePatID = _getSlotValue(e, "sourcePatientId"); 
			v.addElement(sourcePatID);
		}

		return v;
	}
	

	/**
	 * Writes newPatientID into the value attribute of every ExternalIdentifier using one of the
	 * three schemes below, the same set getSubmitPatientID reads, so all of them agree after the
	 * call.
	 */
	public void setSubmitPatientID(Element elem , String newPatientID) throws Exception {
		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExternalIdentifier");
		if (nl==null ) return ;//ok
		
		int size = nl.getLength();
		for (int i=0; i<size; i++){				
			Element el = (Element) nl.item(i);
			String scheme = el.getAttribute("identificationScheme");
			//RegistryObject			
			if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equals(scheme) ||
				"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equals(scheme) ||	
				"urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equals(scheme)	) {
				el.setAttribute("value", newPatientID);						
			}
		}//for
	}

	/**
	 * Returns the value of the first ExternalIdentifier in document order using one of those three
	 * schemes, or null.
	 */
	public String getSubmitPatientID(Element elem) throws Exception {
		NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExternalIdentifier");
		if (nl==null ) return null;//ok
		
		int size = nl.getLength();
		for (int i=0; i<size; i++){				
			Element el = (Element) nl.item(i);
			String scheme = el.getAttribute("identificationScheme");
						
			if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equals(scheme) ||
					"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equals(scheme) ||	
					"urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equals(scheme)	) {
				return el.getAttribute("value");						
			}
		}//for
		
		return null;
	}

	/**
	 * Takes the part before the first ^^^& delimiter, trimmed, so 123^^^&1.2.3&ISO gives 123. Null
	 * or empty input gives null, and input without the delimiter gives an empty string.
	 */
	public String getID(String patID) {

		sysLog.debug("getID:"+patID);
		if (patID==null || patID.length() ==0) return null;
		String idDelim="^^^&";
		int index = patID.indexOf(idDelim);
		if (index==-1) {
			//Ooops
			return "";
		}

		
		//ID
		patID = patID.substring(0,index).trim();
		return patID;
	}
	
	/**
	 * Returns the text after ^^^& up to the next &, trimmed: 123^^^&1.2.3&ISO gives 1.2.3, and so
	 * does 123^^^&1.2.3. Null or empty input gives null, and input without the delimiter gives an
	 * empty string, which StringCompare.contains never matches.
	 */
	public String getDomain(String patID) {

		sysLog.debug("getDomain:"+patID);
		if (patID==null || patID.length() ==0) return null;
		String idDelim="^^^&";
		int index = patID.indexOf(idDelim);
		if (index==-1) {
			//Ooops
			return "";
		}

		patID = patID.substring(index+idDelim.length(), patID.length()).trim();
		String domain = patID.indexOf("&")==-1 ? patID : patID.substring(0,patID.indexOf("&")).trim();
		String id = patID.substring(patID.indexOf("&")+1,patID.length()).trim();
		return domain;
	}

	
	
	
	/**
	 * Sets the Address inside the first WS-Addressing ReplyTo header to the anonymous address; a
	 * header without ReplyTo is left unchanged.
	 */
	private void _changeReplyTo(SOAPHeader soapHeader) throws Exception{
		NodeList nl = soapHeader.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "ReplyTo");
		if (nl==null || nl.getLength()==0) return;//Ok
		Element add = (Element) nl.item(0);
		//Address
		nl = add.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Address");
		add = (Element) nl.item(0);
		add.setTextContent("http://www.w3.org/2005/08/addressing/anonymous");
	
	}

	/**
	 * Replaces the text of the first WS-Addressing To header with url and then the first Action
	 * header with action.
	 */
	private void _changeAddressing(SOAPHeader soapHeader, String url, String action) throws Exception{
		NodeList nl = soapHeader.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To");
		Element add = (Element) nl.item(0);
		add.setTextContent(url);

		nl = soapHeader.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action");
		add = (Element) nl.item(0);
		add.setTextContent(action);

	}
	
	/**
	 * Copies the message MIME headers into Properties keyed by name, joining several values for
	 * one name with commas: two Accept headers a and b give a,b. A repeated name is visited once
	 * per occurrence, and each visit stores the same joined value.
	 */
	public Properties getMimeHeader(SOAPMessage message) {
		Properties mimeHM = new Properties();
		MimeHeaders headers = message.getMimeHeaders();
		for (Iterator it = headers.getAllHeaders(); it.hasNext();) {
			MimeHeader header = (MimeHeader) it.next();
			String values[] = headers.getHeader(header.getName());
			if (values.length == 1) {
				mimeHM.put(header.getName(), header.getValue());
			} else {
				StringBuffer concat = new StringBuffer();
				for (int i = 0; i < values.length; i++) {
					if (i != 0)
						concat.append(',');
					concat.append(values[i]);
				}
				mimeHM.put(header.getName(), concat.toString());
			}
		}
		return mimeHM;
	}

	
	/**
	 * Public entry points that pass straight through to the private header editors above.
	 */
	public void changeReplyTo(SOAPHeader soapHeader) throws Exception{
		_changeReplyTo(soapHeader);
	}

	public void changeAddressing(SOAPHeader soapHeader, String url, String action) throws Exception{
		_changeAddressing(soapHeader,url,action);
	}
	/**
	 * Returns the first child of the SOAP body that is a SOAPElement, skipping text and other
	 * nodes, or null when there is none.
	 */
	public SOAPElement getFirstSoapBodyElement(SOAPMessage msg) throws Exception {
		Iterator iter = msg.getSOAPBody().getChildElements();
		SOAPElement elem=null;
		while (iter.hasNext()){
			Object obj = iter.next();
			if (obj instanceof SOAPElement) {
				elem = (SOAPElement) obj;
				break;
			}
		}//while
		return elem;
	}

	
	
	/**
	 * Returns false as soon as any rs:RegistryResponse has a status attribute other than Success,
	 * compared case-insensitively. Responses without status are skipped, so a document with none
	 * yields true. An exception while scanning is logged, and the method then also returns true.
	 */
	public boolean isRegistryResponseSuccess(Document doc) {
			String nsp="urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";

			try {

					NodeList node_list=doc.getElementsByTagNameNS(nsp, "RegistryResponse");
					int len = node_list.getLength();
					for (int i=0; i<len; i++) {

						Node child = node_list.item(i);
						NamedNodeMap map = child.getAttributes();

						if (map!=null && map.getNamedItem("status")!=null) {
							String status= map.getNamedItem("status").getNodeValue();

							if (!"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success".equalsIgnoreCase(status)){
								return false;
							}
						}				

					}//for
			}catch(Exception e) {
				sysLog.error(e);
			}

			return true;

	}

	//Classification
	public void moveClassification(Element msgbody) throws Exception{
		// Brackets the Tool call between startPart and stopPart, so the log records it under this
		// class and method name.
		sysLog.startPart(this.getClass(),"moveClassification");
		new Tool().moveClassification(msgbody);
		sysLog.stopPart();
	}

	
	
}

/*
 * Checks ebXML registry messages in two ways: it validates a DOM node against a schema validator
 * chosen by message type, and it hands slots, external identifiers, association types and
 * classifications to a listener for value checks. validateXML copies the node through an identity
 * transform and validates the copy with a validator taken from VerificationHandler and always
 * handed back. validateValues and removeUnknownSlots look up elements in the RIM 2.1 namespace
 * first and fall back to RIM 3.0. The message type, listener and response action type set in the
 * constructor drive every later check.
 */
package com.lanbelor.xds3.srv.base.verify;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JAXPValidator {	
	private final static SysOut sysLog = SysOut.getInstance("XDS3");
	 
	/**
	 * Receives every value check; validateValues and removeUnknownSlots call it without a null
	 * check.
	 */
	private VerficiatonListener listener;
	private String IHEResponseActionType=null;
	private IdentC ident = null;
	private String messtype = null;
	/**
	 * userarg must be an IdentC or null, otherwise the cast throws ClassCastException.
	 */
	public JAXPValidator (String  messtype,VerficiatonListener listener,String IHEResponseActionType,Object userarg) throws Exception {
		this.IHEResponseActionType = IHEResponseActionType;
		this.messtype = messtype;
		this.listener = listener;
		this.ident = (IdentC) userarg;
		if ("HL7_V3".equals(messtype)) return;
	}
	private void _validateXML(org.w3c.dom.Node XmlDocument) throws Exception {
		
		// Messages of type HL7_V3 skip schema validation entirely.
		if ("HL7_V3".equals(messtype)) return;
		
		 // The validator taken here for messtype is returned in the finally block, on success and
		 // on failure alike.
		 Validator validator = VerificationHandler.checkoutValidatorFor(messtype);
		 try {
				Source s = new DOMSource(XmlDocument);
			    validator.validate(s);
			    
			} catch(Exception ae) {
				sysLog.error("verify failed",ae);
				
				// The error is logged and then rethrown, so the caller still sees the validation
				// failure.
				throw ae;
			} finally {
				 VerificationHandler.checkinValidatorFor(messtype,validator);
			}
		
	}
	 public static void main(String args[]) {
		    try {
		    	String mess = "<ns3:SubmitObjectsRequest comment='fjhdkjs' xmlns:ns3='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0'><rim:RegistryObjectList xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0' > <rim:ExtrinsicObject  id='doc_01e747f8-665a-4677-a174-afc7a332b797' mimeType='text/plain' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'><rim:Slot name='hallo'><rim:ValueList></rim:ValueList></rim:Slot> </rim:ExtrinsicObject></rim:RegistryObjectList></ns3:SubmitObjectsRequest>";
		    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    	// Namespace awareness is required, because schema validation and the
		    	// getElementsByTagNameNS lookups both match on namespace URIs.
		    	dbFactory.setNamespaceAware(true);
			      DocumentBuilder builder = dbFactory.newDocumentBuilder();
			      ByteArrayInputStream bin = new ByteArrayInputStream(mess.getBytes("utf-8"));
			      Document doc = builder.parse (bin);
		    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
			    Transformer transformer = transformerFactory.newTransformer();
			    Source source = new DOMSource(doc);
			    StreamResult str = new StreamResult(System.out);
			    
		      JAXPValidator v = new JAXPValidator("WSDL",null,null,null);
		      v.validateXML (doc.getFirstChild(),true);
		      System.out.println ("END");
		    }
		    catch (Exception e) {
		     
		      e.printStackTrace();
		    }
		  }
	
	/**
	 * When xsdverify is false, nothing is checked and no exception can arise.
	 */
	public void validateXML( org.w3c.dom.Node XmlDocument,boolean xsdverify) throws Exception {
		if (!xsdverify) return;
		double time = System.currentTimeMillis();
		
		 TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    Source source = new DOMSource(XmlDocument);
		    DOMResult result = new DOMResult();
		    // The identity transform copies the node into a new DOM held by the DOMResult, and
		    // only that copy is validated.
		    transformer.transform(source, result);
		    sysLog.debug(result.getNode().toString());
		_validateXML(result.getNode() );
		sysLog.debug("XML Document is valid! -> TIME:"+(System.currentTimeMillis()-time));
	}
	
	
	/**
	 * Wraps _validateValues and logs how many milliseconds the checks took.
	 */
	public void validateValues(org.w3c.dom.Element elem,boolean checkNotAllowedSlots) throws Exception {
		double time = System.currentTimeMillis();
	
		_validateValues(elem,checkNotAllowedSlots);
		sysLog.debug("validateValues! -> TIME:"+(System.currentTimeMillis()-time));
	}
	
	private void _validateValues(org.w3c.dom.Element docel,boolean checkNotAllowedSlots) throws Exception{
		//1. Slot Prüfen
		 _getSlotInfo(docel,IHEResponseActionType,checkNotAllowedSlots);
		 
		NodeList nl = _fetchV2orV3_rim_Element(docel,"ExternalIdentifier");
		 int nodecnt = nl.getLength();
		 for (int i=0; i < nodecnt; i++) {
			 Element e = (Element)nl.item(i);
			 String identificationScheme = e.getAttribute("identificationScheme");
			 String value = e.getAttribute("value");
			 listener.checkUUID(identificationScheme,"ExternalIdentifier");
			 listener.checkExternalIdentifier(identificationScheme,value);
			
		 }
		 nl = _fetchV2orV3_rim_Element(docel,"Association");
		 nodecnt = nl.getLength();
		 for (int i=0; i < nodecnt; i++) {
			 Element e = (Element)nl.item(i);
			 String associationType = e.getAttribute("associationType");
			 listener.checkAssociationTypes(associationType);
		 }
		 
		 nl = _fetchV2orV3_rim_Element(docel,"Classification");
		 nodecnt = nl.getLength();
		 for (int i=0; i < nodecnt; i++) {
			 Element e = (Element)nl.item(i);
			 String scheme = e.getAttribute("classificationScheme");
			 String noderep = e.getAttribute("nodeRepresentation");
			 String classificationNode = e.getAttribute("classificationNode");
			 // DOM getAttribute returns an empty string for a missing attribute, so an empty
			 // classificationScheme falls back to classificationNode.
			 listener.checkUUID(
				 (scheme == null || scheme.length()== 0 ? classificationNode : scheme),
				 "Classification");
			 String display = "";
			 NodeList nl1 = _fetchV2orV3_rim_Element(e,"LocalizedString");
			 int nodcn = nl1.getLength();
			 // Only the last LocalizedString is kept; with none, display stays an empty string.
			 for (int ii=0;ii < nodcn;ii++) {
				 Element e1 = (Element) nl1.item(ii);
			 	 display = e1.getAttribute("value");
			 }
			 HashMap h = _getSlotInfo(e,IHEResponseActionType,checkNotAllowedSlots);
			 // Takes the first value of this classification's codingScheme slot, or null if that
			 // slot is missing.
			 String codingScheme = _getSlotValue(h);
			 
			 listener.checkClassificationScheme(scheme,noderep,display,codingScheme);
		 }
		 
	}
	/**
	 * For example, a map holding codingScheme mapped to [LOINC, X] returns LOINC; a missing or
	 * empty vector returns null.
	 */
	public String _getSlotValue(HashMap h) {
		if (h == null) return null;
		Vector v =(Vector)h.get("codingScheme");
		if (v == null || v.size()==0) return null;
		return (String)v.elementAt(0);
	}
	/*
	 * Es ist unklar welche XSdVersion verwendet wird
	 */
	private NodeList _fetchV2orV3_rim_Element(Element md,String key) {
		// Only when no element matches in RIM 2.1 is RIM 3.0 searched, so in a document using both
		// namespaces only the 2.1 matches come back.
		NodeList nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1",key);
		if (nl == null || nl.getLength()==0) {
			//Es wurde nichts gefunden auf die RIM2.1 Version wir schauen nach 3.0
			nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",key);
		}
		return nl;
	}
	
	public void removeUnknownSlots(Element elements,boolean removeNotAllowedSlots) throws Exception {
		// Slots are removed only for the RegisterDocumentSet-b response action type; every other
		// type returns at once.
		if (!this.IHEResponseActionType.equals("urn:ihe:iti:2007:RegisterDocumentSet-bResponse")) return;
		if (!removeNotAllowedSlots) return;
		sysLog.debug("removeUnknownSlots");
		Vector<Element> remsV = new Vector<Element>();
		boolean isKnown = true;
		//	1. Slots Name prüfen
		NodeList nl = _fetchV2orV3_rim_Element(elements,"Slot");
		// Unknown slots are first collected and removed afterwards, because the NodeList is live
		// and removing nodes during this loop would shift the indexes.
		for (int i=0;i < nl.getLength();i++) {
			Element e = (Element)nl.item(i);
			String name = e.getAttribute("name");
			isKnown = listener.isKnownSlotName(name,IHEResponseActionType);
			if (!isKnown) {
			   sysLog.debug("remove Slot:"+name);
			   remsV.add(e);	
			   
			}
		}
		//Die Slots werden gelöscht
	
		if (remsV.size() == 0 ) return;
		
		Enumeration<Element> en = remsV.elements();
		while (en.hasMoreElements()) {
			Element el = en.nextElement();
			// Each slot is detached from its parent, which changes the caller's document in place.
			el.getParentNode().removeChild(el);
		}
	}
	
	/**
	 * Builds a map from slot name to the text of its Value elements and passes each slot to the
	 * listener on the way.
	 */
	private HashMap _getSlotInfo(Element elements,String IHEResponseActionType,boolean checkNotAllowedSlots) throws Exception{
		HashMap values = new HashMap();
		String name;
		Vector v =null;
		//	1. Slots Name prüfen
		NodeList nl = _fetchV2orV3_rim_Element(elements,"Slot");
	
		for (int i=0;i < nl.getLength();i++) {
			Element e = (Element)nl.item(i);
			name = e.getAttribute("name");
			v = new Vector();
			// When two slots share a name, the later one replaces the earlier one in the map.
			values.put(name,v);
			//	2. Slots Value prüfen
			NodeList nl1 = _fetchV2orV3_rim_Element(e,"Value");
			int nl1_size = nl1.getLength();	
			for (int ii = 0; ii <nl1_size;ii++) {
				Element e1 = (Element) nl1.item(ii);
				NodeList nl2 = e1.getChildNodes();
				for (int iii = 0;iii < nl2.getLength();iii++) {
					Node node = nl2.item(iii);
					// Each child's node value is stored: text nodes give their text, while element
					// children give null.
					v.addElement(node.getNodeValue());
					
				}
			}
			// A slot without Value elements is reported with null instead of an empty vector.
			if ( nl1_size < 1 ) {
				//Es Gibt keine Slot Values
				listener.checkSlotName(e,name,null,IHEResponseActionType,checkNotAllowedSlots);
				
			} else {
				listener.checkSlotName(e,name,v,IHEResponseActionType,checkNotAllowedSlots);
			}
			
		}
		return values;
	}
}

/*
 * Checks an ebXML registry message against a bundled XML Schema, then hands its registry entries
 * to a VerficiatonListener for content checks. The constructor picks the schema from the message
 * type and resolves it on the classpath. parse rewrites the raw bytes, optionally validates them,
 * parses them namespace-aware and walks the Slot, ExternalIdentifier, Association and
 * Classification elements, calling the listener for each. The rewritten bytes sit in the
 * XmlDocumentIn field, which both validation and parsing read. removeUnknownSlots works separately
 * on an already parsed request and strips the Slots the listener does not know.
 */
package com.lanbelor.xds3.srv.base.verify;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CopyOfJAXPValidator {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	/**
	 * Schema resource paths are built from the package name with dots turned into slashes, so the
	 * XSD files sit under this package's folder on the classpath.
	 */
	String xsdWSDLName = ("com.lanbelor.xds3.srv.base.verify").replaceAll("\\.", "/")+"/xsd/wsdl/"+"IHEXDS.xsd";
	String xsdV3Name  = ("com.lanbelor.xds3.srv.base.verify").replaceAll("\\.", "/")+"/xsd/v3/"+"ihe.xsd";
	String xsdSUBSCRIBEName  = ("com.lanbelor.xds3.srv.base.verify").replaceAll("\\.", "/")+"/xsd/subscribe/"+"b-2.xsd";
	private static final String UNKNOWN_XSD = "unknown";
	
	String SchemaUrl = null;
	InputStream XmlDocumentIn;
	VerficiatonListener listener;
	String IHEResponseActionType = null;
	IdentC ident = null;
	public static final String MESS_TYPE_WSDL = "WSDL";
	public static final String MESS_TYPE_V3 = "V3";
	public static final String MESS_TYPE_SUBSCRIBE = "SUBSCRIBE";
	public static final String MESS_TYPE_HL7 = "HL7_V3";
		
	/**
	 * messtype must be one of the four MESS_TYPE constants, or an exception is thrown. HL7_V3 maps
	 * to UNKNOWN_XSD and leaves SchemaUrl null, which makes parse return without doing anything.
	 * userarg is cast to IdentC.
	 */
	public CopyOfJAXPValidator(String messtype,VerficiatonListener listener,String IHEResponseActionType,Object userarg)throws Exception{
		this.IHEResponseActionType = IHEResponseActionType; 
		String xsdname=null;
		if ( MESS_TYPE_V3.equals(messtype)) {
		  xsdname = xsdV3Name;
		} else if ( MESS_TYPE_WSDL.equals(messtype)){
		  xsdname = xsdWSDLName;
		}else if ( MESS_TYPE_SUBSCRIBE.equals(messtype)) {
		  xsdname = xsdSUBSCRIBEName;
		} else if ( MESS_TYPE_HL7.equals(messtype)){
		  xsdname = UNKNOWN_XSD;
		}
		if ( xsdname == null) {
		  throw new Exception("JAXPValidator Error: missing attr. messtype !");
		}
		sysLog.debug("xsdname:"+xsdname);
		if ( !UNKNOWN_XSD.equals(xsdname)){
			URL u = this.getClass().getClassLoader().getResource(xsdname);
			SchemaUrl = u.toExternalForm();
		}
		this.listener = listener;
		ident = (IdentC)userarg;
	}
  
	/**
	 * To fix 
	 * 
	 * cvc-id.3: There is not ID/IDREF binding for IDREF 'urn_uuid_f449932d-47ab-4b07-7d45-70a03468e0c0'.
	 * 
	 * replace urn:uuid: with urn_uuid_
	 */
	private ByteArrayInputStream _convertIDRefsNCName(byte[] XmlDocument)throws Exception{
		String s = new String(XmlDocument,"utf-8");
		s = s.replaceAll("urn:uuid:", "urn_uuid_");
		// Escaped markup such as &lt;![CDATA[x]]&gt; becomes <!--[CDATA[x]]-->, which the parser
		// then reads as an XML comment rather than as text.
		s = s.replaceAll("&lt;!\\[","<!--[");
		s = s.replaceAll("]]&gt;", "]]-->");
		return new ByteArrayInputStream(s.getBytes("utf-8"));
	}
	public Document readXML(InputStream in)throws Exception{
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = fac.newDocumentBuilder();
		return builder.parse(in);
	}
	
	private Document _parse2(boolean xsdverify,boolean checkNotAllowedSlots,boolean removeNotAllowedSlots)throws Exception{
	  double time =System.currentTimeMillis();
	  if ( xsdverify) {
		SchemaFactory schemafac = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schema = schemafac.newSchema(new URL(SchemaUrl));
	    Validator validator = schema.newValidator();
	    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	    Source source = new StreamSource(XmlDocumentIn);
	    validator.validate(source);
	    sysLog.debug("XSD validation done in:"+(System.currentTimeMillis()-time));
	  }
	  // Validation consumes XmlDocumentIn, so this rewinds the ByteArrayInputStream to its start
	  // before the same bytes are parsed again.
	  XmlDocumentIn.reset();
	  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed because every lookup in _fetchV2orV3_rim_Element uses
      // getElementsByTagNameNS, which matches nothing in a document parsed without it.
      dbFactory.setNamespaceAware(true);
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = dbFactory.newDocumentBuilder();
      Document doc = builder.parse(XmlDocumentIn);
	  _parseValues(doc.getDocumentElement(),time,checkNotAllowedSlots);
	  return doc;
	}
	
	public void parse(byte[] XmlDocument,boolean xsdverify,boolean checkNotAllowedSlots,boolean removeNotAllowedSlots)throws Exception{
		// With no schema URL, as for HL7_V3, nothing is checked at all, and no listener callbacks
		// are made.
		if ( SchemaUrl == null) return;
		XmlDocumentIn = _convertIDRefsNCName(XmlDocument);
		_parse2(xsdverify,checkNotAllowedSlots,removeNotAllowedSlots);
	}
  
	private void _parseValues(Element docel,double starttime,boolean checkNotAllowedSlots)throws Exception{
	  // The search covers all descendants, so this collects every Slot in the document. Slots
	  // inside a Classification are passed to the listener again by the per-Classification call
	  // below.
	  _getSlotInfo(docel,IHEResponseActionType,checkNotAllowedSlots);
      NodeList nl = _fetchV2orV3_rim_Element(docel,"ExternalIdentifier");
      int nodecnt = nl.getLength();
      for (int i=0;i<nodecnt;i++){
        Element e = (Element)nl.item(i);
        String identificationScheme = e.getAttribute("identificationScheme");
        listener.checkUUID(identificationScheme,"ExternalIdentifier");
      }
      nl = _fetchV2orV3_rim_Element(docel,"Association");
      nodecnt = nl.getLength();
      for (int i=0;i<nodecnt;i++){
        Element e = (Element)nl.item(i);
        String associationType = e.getAttribute("associationType");
        listener.checkAssociationTypes(associationType);
      }
      
      nl = _fetchV2orV3_rim_Element(docel,"Classification");
      nodecnt = nl.getLength();
      for (int i=0;i<nodecnt;i++){
    	Element e = (Element)nl.item(i);
    	String scheme = e.getAttribute("classificationScheme");
    	String noderep = e.getAttribute("nodeRepresentation");
    	String classificationNode = e.getAttribute("classificationNode");
    	// getAttribute gives an empty string for a missing attribute. So when classificationScheme
    	// is absent, the classificationNode value is checked instead, while scheme itself is still
    	// passed on unchanged.
    	listener.checkUUID(((scheme==null||scheme.length()==0)?classificationNode:scheme),"Classification");
    	String display ="";
    	NodeList nl1 = _fetchV2orV3_rim_Element(e,"LocalizedString");
        int nodcn = nl1.getLength();
        // If there are several LocalizedString elements, display ends up as the value of the last
        // one.
        for ( int ii = 0 ; ii < nodcn; ii++ ) {
           Element e1 = (Element)nl1.item(ii);
    	   display = e1.getAttribute("value");
        }
        Hashtable h = _getSlotInfo(e,IHEResponseActionType,checkNotAllowedSlots);
        String codingScheme = _getSlotValue(h);
        listener.checkClassificationScheme(scheme, noderep, display,codingScheme);
      }
      
	  sysLog.debug("XML Document is valid! -> TIME:"+(System.currentTimeMillis()-starttime));
	}
	
	public String _getSlotValue(Hashtable h) {
	    if (h == null) {
	      return null;
	    }
	    Vector v = (Vector)h.get("codingScheme");
	    if ((v == null) || (v.size() == 0)) {
	      return null;
	    }
	    return (String)v.elementAt(0);
	}
  
	/**
	 * Searches all descendants of md, not only its children, in the rim 2.1 namespace. It falls
	 * back to rim 3.0 only when nothing is found there, so a message mixing both versions yields
	 * just its 2.1 elements.
	 */
	private NodeList _fetchV2orV3_rim_Element(Element md,String key){
	    NodeList nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1",key);
	    if ( nl== null|| nl.getLength() == 0){
	       nl = md.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",key);
	    }
	    return nl;
	 }
	
	public void removeUnknownSlots(SOAPRequestData data,boolean removeNotAllowedSlots)throws Exception{
	  // Acts only for the RegisterDocumentSet-b response action and only when removal is enabled;
	  // otherwise the request stays as it is.
	  if ( !data.getResponseAction().equals("urn:ihe:iti:2007:RegisterDocumentSet-bResponse")) return;
	  if ( !removeNotAllowedSlots) return;
	  sysLog.debug("removeUnknownSlots");
	  Element elements = data.getRequestElement();
	  // Matches are collected first and removed afterwards because the NodeList from
	  // getElementsByTagNameNS is live. Removing during the loop would shift the indexes and skip
	  // the next Slot.
	  Vector<Element> remsV = new Vector<Element>();
	  boolean isKnown = true;
      NodeList nl = _fetchV2orV3_rim_Element(elements,"Slot");
      for (int i=0;i<nl.getLength();i++){
    	Element e = (Element)nl.item(i);
    	String name = e.getAttribute("name");
    	isKnown = listener.isKnownSlotName(name,data.getResponseAction());
    	if ( !isKnown) {
    	  sysLog.debug("remove Slot:"+name);
    	  remsV.add(e);
    	}
      }
      if ( remsV.size() == 0) return;
      Enumeration<Element> en = remsV.elements();
      while (en.hasMoreElements()){
    	Element el = en.nextElement();
    	el.getParentNode().removeChild(el);
      }
      data.setRequest(elements);
      
	}
	
	/**
	 * Builds a table from each Slot name to the text of its Value children, passing each Slot to
	 * the listener as it goes.
	 */
	private Hashtable _getSlotInfo(Element elements,String responseAction,boolean checkNotAllowedSlots)throws Exception{
		Hashtable<String,Vector> values = new Hashtable<String,Vector>();
		
        NodeList nl = _fetchV2orV3_rim_Element(elements,"Slot");
        for (int i=0;i<nl.getLength();i++){
    		Element e = (Element)nl.item(i);
    		String name = e.getAttribute("name");
	    	Vector<String> v = new Vector<String>();
	    	// A later Slot with the same name replaces the earlier vector in the table, though
	    	// both Slots are still passed to the listener.
	    	values.put(name, v);
	    	NodeList nl1 = _fetchV2orV3_rim_Element(e,"Value");
	    	int nl1_size = nl1.getLength();
	    	for ( int ii = 0 ; ii < nl1_size; ii++ ) {
	    		Element e1 = (Element)nl1.item(ii);
	    		NodeList nl2 = e1.getChildNodes();
	    		for ( int iii = 0 ; iii < nl2.getLength();iii++){
	    			Node node = nl2.item(iii);
	    			// Every child node is added, so a text child contributes its text while an
	    			// element child adds null.
	    			v.addElement(node.getNodeValue());
	    		}
	    	}
	    	// A Slot without Value elements reaches the listener with null rather than an empty
	    	// vector.
	    	if ( nl1_size < 1){
	    	  listener.checkSlotName(e,name,null,responseAction,checkNotAllowedSlots);	
	    	} else {
	    	  listener.checkSlotName(e,name,v,responseAction,checkNotAllowedSlots);
	    	}
        	
      }
      return values;
	}
}

package com.lanbelor.xds3.http;

import com.lanbelor.xds3.srv.base.soap.OneAttachment;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.soap.SOAPMessage;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

/**
 * Mutable per-request holder whose public fields are filled and read by several processing steps;
 * nothing here is synchronised, so one instance belongs to one request at a time.
 */
public class SOAPRequestData {

	/**
	 * ist es ein SOAP 1.2 request?
	 */
	public boolean isSoap12 = false;

	/**
	 * die vollständige SOAP Mesage
	 */
	public SOAPMessage msg = null;

	/**
	 * optionale transactionID
	 */
	public String tianiTransactionID ="";
	
	/**
	 * Information über den User
	 */
	public String user = "";

	/**
	 * die Rollen des Users wenn er über SAML authentifiziert wurde. 
	 */
	public String[] role = null;   
	
	/**
	 * die Purpose of Use des Users wenn er über SAML authentifiziert wurde.
	 */
	public String[] purposeOfUse = null;   		
	
	/**
	 * Die spirit-ncts:spiritUserInfo Node
	 */
	public Element spiritElem = null;
	
	/**
	 *  try to do RESTful i.e. fastinfoset
	 */
	public boolean allowFastinfoset  = false;

	/**
	 * try to do MTOM
	 */
	public boolean isMtom = false; 

	
	public Object xua = null;

	
	public boolean useXOP = true; 

	/**
	 * der verwendete servletPath. wird bei der Auswertung der Actor Elemente benötigt 
	 */
	public String servletPath = null;
	
	/**
	 * Node-Name des XDS3 Systems (XDS3.nodeName). Wird bei der Auswertung der Actor Elemente benötigt.
	 */
	public String reqNode = null;
	
	/**
	 * Scheme des verwendeten Protokolls ("http" oder "https"). Wird bei der Auswertung der Actor Elemente benötigt.
	 */
	public String scheme = null;
	
	/**
	 * URL für die asynchrone Rückantwort. Beim Auswerten der SOAP Daten 
	 * wird die URL gespeichert und von der Komponente, die die Verarbeitung
	 * startet, ausgewertet. Dadurch gehen die Daten auch durch die Pipes
	 */
	public URL asyncReplyURL = null;
	
	
	/**
	 * Typ der Message
	 */
	private String messageType = null;
	
	
	/**
	 * UUID of this Message for Mapping purpose
	 */
	private String soapmessageID = null;
	
	/**
	 * UUID of the XDSsubscription, which fired this subscribe-notify-request
	 */
	private String subscribeID = null;
	
	/**
	 * UUID des Submission Sets
	 */
	private String subUID = null;

	/**
	 * Action des SOAP Requests
	 */
	private String requestAction = "";
	
	/**
	 * Action des SOAP Responses
	 */
	private String responseAction = "";	

	
	/**
	 * Das XDSRequest Element
	 */
	private Element requestElement;

	
	/**
	 * liefert des XDSRequest Element
	 * @return das Request Element
	 */
	public Element getRequestElement() {
		// Null until setRequest is called.
		return requestElement;
	}
	
    /**
     * Serialisiert einen Request in ein Byte-Array (UTF-8)
     * @param request
     * @return Der UTF-8 encoded byte array.
     * @throws Exception
     */
    public static byte[] getElementAsByte(Element request) throws Exception {      
        // Response als UTF-8 byte array erzeugen
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat();
        format.setLineWidth(65);
        format.setIndenting(false);
        format.setIndent(2);
        format.setEncoding("UTF-8");
        format.setMediaType("application/xml");
        // Comments in the element are dropped from the output.
        format.setOmitComments(true);
        // Output starts directly with the element, with no XML declaration, so nothing in the
        // bytes states the encoding; readers must assume UTF-8.
        format.setOmitXMLDeclaration(true);     // XML-Deklaration weglassen
        format.setVersion("1.0");
        format.setStandalone(true);
        XMLSerializer serializer = new XMLSerializer(bout, format);
        // Namespace handling is on, so prefixes and their xmlns declarations are written with the
        // element.
        serializer.setNamespaces(true);

        serializer.serialize(request);
        return bout.toByteArray();
    }
    
	
	/**
	 * Setzt das request Element 
	 * @param request
	 * @throws Exception
	 */
	public void setRequest( Element request ) throws Exception {
	 
		// Keeps the reference only; later changes to the DOM element are visible through
		// getRequestElement.
		this.requestElement = request;
	}
	
	/**
	 * liefert den Wert der UUID für das zu speichernde Submission Set
	 * @return Der Wert der UUID für das zu speichernde Submission Set
	 */
	public String getSubmissionSetUniqueID() {
		// Null until set.
		return subUID;
	}
	
	/**
	 * setzt den Wert der UUID für das zu speichernde Submission Set
	 */
	public void setSubmissionSetUniqueID( String subUID) {
		this.subUID = subUID; 
	}

	/**
	 * liefert die Action des SOAP Requests
	 * @return Die Action des SOAP Requests
	 */
	public String getRequestAction() {
		// Starts as the empty string rather than null, so callers can compare it without a null
		// check unless a setter stored null.
		return requestAction;
	}
	
	/**
	 * setzt die Action des SOAP Requests
	 */
	public void setRequestAction(String action) {
		requestAction = action; 
	}
	
	/**
	 * liefert die UUID der Message Id des SOAP Requests
	 * @return Die UUID der MessageId des SOAP Requests
	 */
	public String getSOAPMessageID() {
		// Null until set.
		return soapmessageID;
	}
	
	/**
	 * setzt die UUID Message Id des SOAP Requests
	 */
	public void setSOAPMessageID(String messageID) {
		soapmessageID = messageID; 
	}
	
	/**
	 * liefert die UUID der subscribeID des SOAP Requests
	 * @return Die UUID der subscribeID des SOAP Requests
	 */
	public String getSubscribeID() {
		return subscribeID;
	}
	
	/**
	 * setzt die UUID der subscribeID des SOAP Requests
	 */
	public void setSubscribeID(String subscribeID) {
		this.subscribeID = subscribeID; 
	}
	
	/**
	 * liefert den Typ der Message
	 * @return der Typ der Message
	 */
	public String getMessageType() {
		return messageType;
	}
	
	/**
	 * setzt den Typ der Message
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType; 
	}	
	
	/**
	 * liefert die Action des SOAP Response
	 * @return Die Action des SOAP Responses
	 */
	public String getResponseAction() {
		// Starts as the empty string, like the request action.
		return responseAction;
	}
	
	/**
	 * setzt die Action des SOAP Response
	 */
	public void setResponseAction(String responseAction) {
		this.responseAction = responseAction; 
	}	
	

	/**
	 * die Original Document IDs.    
	 */
	public String oldHome = null;
	
	
	/**
	 * das Mapping der Document UUIDs.
	 */
	public HashMap idMap = null;

	
	/**
	 * Map mit den übertragenen Attachments.
	 */
	public HashMap<String, OneAttachment> attachments = new HashMap<String, OneAttachment>();

	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {		
	
		// Multi-line debug dump; msg, role, purposeOfUse, spiritElem, xua, oldHome,
		// tianiTransactionID and attachments are not included.
		StringBuffer sb = new StringBuffer(); 
		sb.append("\t-----------------------------------"); 				

		// The opening dashes have no newline, so they share the first line with the class name.
		sb.append(this.getClass().getName()+" "+super.toString() + "\n"); 
		
		sb.append("\tisSoap12:" + isSoap12+"\n"); 
		sb.append("\tuser:" + user+"\n"); 
		sb.append("\tallowFastinfoset:" + allowFastinfoset+"\n"); 
		sb.append("\tisMtom:" +isMtom+"\n"); 
		sb.append("\tuseXOP:" + useXOP+"\n"); 
		sb.append("\tservletPath:" + servletPath+"\n"); 
		sb.append("\treqNode:" + reqNode+"\n"); 
		sb.append("\tscheme:" + scheme+"\n"); 
		sb.append("\tasyncReplyURL:" + asyncReplyURL+"\n"); 
		sb.append("\tmessageType:" +messageType+"\n"); 
		sb.append("\tsoapmessageID:"+soapmessageID+"\n"); 
		sb.append("\tsubscribeID:"+subscribeID+"\n"); 
		sb.append("\tisSoap12:" + isSoap12+"\n"); 
		sb.append("\tsubUID:"+subUID+"\n"); 
		sb.append("\trequestAction:"+requestAction+"\n"); 
		sb.append("\tresponseAction:"+responseAction+"\n"); 		
		sb.append("\tidMap:"+idMap+"\n"); 		
		sb.append("\t-----------------------------------"); 		
		return sb.toString();
	}

}

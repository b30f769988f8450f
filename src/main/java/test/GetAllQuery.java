/*
 * Runs a registry stored query once for each patient ID read from a text file, and checks that
 * each reply reports success. main parses the command line, then passes every line of the file to
 * doXdsQuery. doXdsQuery puts the ID into the SQ template, parses it into a DOM and hands it to
 * _sendSOAPMessage. That method wraps the DOM in a SOAP 1.2 envelope with WS-Addressing headers
 * from _createAddressing, posts it and blocks for the reply, then checks the reply with
 * _isRegistryResponseSuccess. Any exception, including a non-success reply, ends the whole run
 * with exit status 1, so later IDs in the file are never queried.
 */
package test;

import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

import javax.mail.internet.ContentType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetAllQuery {
	
private static int time = 10;
private static String fileName = "patient.txt";
/**
 * Default endpoint; "-url" on the command line replaces it before any query is sent.
 */
private static String url = "http://registry.example:8081/SpiritXDSRegistry/Reg1";


/**
 * Request template in which each NEWPATID token is replaced by one patient ID per request; the
 * quotes around the token stay, so ID P1 becomes the value 'P1'. Each of the three status slots
 * asks for both approved and deprecated objects.
 */
private static String SQ =
"<?xml version='1.0' encoding='UTF-8' standalone='yes'?>"+
"	<query:AdhocQueryRequest xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' "+
"xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' "+
"xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"+
"	<query:ResponseOption returnComposedObjects='true' returnType='LeafClass'></query:ResponseOption>"+
"		<rim:AdhocQuery  id='urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3'>"+
"	<rim:Slot name='$XDSSubmissionSetStatus'>"+
"				  <rim:ValueList>"+
"					<rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved',"+
"'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')</rim:Value>"+
"				  </rim:ValueList>"+
"				</rim:Slot>"+
"	<rim:Slot name='$XDSDocumentEntryStatus'>"+
"				  <rim:ValueList>"+
"					<rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved',"+
"'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')</rim:Value>"+
"				  </rim:ValueList>"+
"				</rim:Slot>"+
"	<rim:Slot name='$XDSFolderStatus'>"+
"				  <rim:ValueList>"+
"					<rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved',"+
"'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')</rim:Value>"+
"				  </rim:ValueList>"+
"				</rim:Slot>"+
"	<rim:Slot name='$patientId'>"+
"				  <rim:ValueList>"+
"					<rim:Value>'NEWPATID'</rim:Value>"+
"				  </rim:ValueList>"+
"				</rim:Slot>"+
"	<rim:Slot name='$MetadataLevel'>"+
"				  <rim:ValueList>"+
"					<rim:Value>2</rim:Value>"+
"				  </rim:ValueList>"+
"				</rim:Slot>"+
"	   </rim:AdhocQuery>"+
"	</query:AdhocQueryRequest>";

	public static void main( String[] args ) {
        
        for(int i = 0; i < args.length; i++) {
            if ( args[i].equals("-time")) {
                time = Integer.parseInt(args[i+1]);
            } else if ( args[i].equals("-url")) {
                url = args[i+1];
            }	
        }
        
        File f = new File(fileName);
        System.out.println("Used file:"+fileName);
        System.out.println("Used Url:"+url);
        System.out.println("Used Dir:"+f.getAbsolutePath());
        // The file name is relative, so it resolves against the working directory printed above,
        // and the program must start where patient.txt lives.
        if ( !f.exists()) {
            System.err.println("Can't find file:"+fileName);
            System.exit(1);
        }
        
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new FileReader(fileName));
            // One patient ID per line, used exactly as read, spaces included; an empty line still
            // produces a query with an empty ID.
            while ((line = br.readLine()) != null) {
                System.out.println("read next patID:"+line+":");
                doXdsQuery(url, line);
            }
        } catch ( Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        System.out.println();
    }
	
	/**
	 * Created on the first call to doXdsQuery and reused by every later query; DocumentBuilder is
	 * not thread-safe, so this shared instance only suits the sequential loop in main.
	 */
	private static DocumentBuilder builder = null;
	
	private static void doXdsQuery(String destUrl, String patID) throws Exception {
        
        if ( builder == null) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the query, rim and rs namespaces on the parsed elements,
            // and addDocument in _sendSOAPMessage carries them into the envelope.
            dbFactory.setNamespaceAware(true);
            builder = dbFactory.newDocumentBuilder();
        }
        
        // replaceAll reads the token as a regex and the ID as a replacement string, so a $ or a
        // backslash in an ID is interpreted rather than copied. An ID containing & or < leaves the
        // text not well-formed, and the parse below throws.
        String query = SQ.replaceAll("NEWPATID", patID);
        ByteArrayInputStream bin = new ByteArrayInputStream(query.getBytes("utf-8"));
        
        Document document = builder.parse(bin);
     
        _sendSOAPMessage( document, destUrl );
        
        System.out.println("query patient done:"+patID);
        
    }
	
	/**
	 * Adds To, Action and MessageID header blocks, in that order, in the WS-Addressing namespace,
	 * with destUrl and action as their text.
	 */
	private static void _createAddressing(SOAPHeader soapHeader, String desturl, String action, String messID) throws Exception {
	Element add = soapHeader.addChildElement("To", null, "http://www.w3.org/2005/08/addressing");
	add.setTextContent(desturl);
	soapHeader.appendChild(add);
	
	add = soapHeader.addChildElement("Action", null, "http://www.w3.org/2005/08/addressing");
	add.setTextContent(action);
	soapHeader.appendChild(add);
	
	//messageID is optional
	String id = messID;
	// A null or empty messID gets a fresh "urn:uuid:" value, so each request carries its own
	// MessageID.
	if ( id == null  ||  id.length() == 0 ) id = "urn:uuid:"+UUIDFactory.getInstance().newUUID().toString();
	add = soapHeader.addChildElement("MessageID", null, "http://www.w3.org/2005/08/addressing");
	add.setTextContent(id);
	soapHeader.appendChild(add);
}

	private static SOAPMessage _sendSOAPMessage( Document doc, String destUrl) throws Exception {
	String headervalue = " ";
	
	String messID = null;
	// The action names the stored-query transaction and is used twice: in the addressing header
	// and as a Content-Type parameter.
	String action = "urn:ihe:iti:2007:RegistryStoredQuery";
	
    String sendurl = destUrl;
	
	
	MimeHeaders mheaders = new MimeHeaders();
	SOAPMessage message = null;
	ContentType contentType = null;

	MessageFactory msgFactory_12 = MessageFactory.newInstance( "SOAP 1.2 Protocol");

	contentType = new ContentType("application/soap+xml");
	message = msgFactory_12.createMessage();

	_createAddressing(message.getSOAPPart().getEnvelope().getHeader(), destUrl, action, messID);
	
	// Set Content-Type Header for SQ:
	message.getMimeHeaders().addHeader("Content-Type", contentType.toString() );
	
	// Add body document
	SOAPBody soapBody = message.getSOAPPart().getEnvelope().getBody();
	soapBody.addDocument( doc );

	// set headers at least for soap 1.1
	MimeHeaders mh = message.getMimeHeaders();
	String sa = "\"\"";
	
	// Sent as an empty quoted value for receivers that read the SOAP 1.1 header.
	mh.addHeader("SOAPAction", sa );
	
	// The Content-Type rewrite below comes after saveChanges, so it starts from the header value
	// that saveChanges has settled.
	message.saveChanges();

	mheaders = message.getMimeHeaders();
	String mm = mheaders.getHeader("Content-Type")[0];
	// Spaces are stripped and the action is appended, e.g. "application/soap+xml; charset=utf-8"
	// becomes "application/soap+xml;charset=utf-8;action="urn:ihe:iti:2007:RegistryStoredQuery"".
	mm = mm.replace(" ", "");
	mm = mm.concat(";action=\""+action+"\"");
	mheaders.setHeader("Content-Type", mm);

	// Do the SOAP call
	SOAPConnectionFactory connFactory = SOAPConnectionFactory.newInstance();
	SOAPConnection	conn = connFactory.createConnection();

	SOAPMessage response;
	// The connection is closed even when the call throws.
	try {
	    response = conn.call(message, new URL(sendurl.toString()));
	} finally {
	    conn.close();
	}
	
	// A reply without a success status becomes an exception, so main stops at the first patient
	// whose query fails.
	if (_isRegistryResponseSuccess(response)) {
	    //we are ok
	} else {
	    throw new Exception("Failed SQ for url:"+destUrl);
	}
	
	return response;
}
	
/**
 * Returns true when the status attribute of the first matching response element contains
 * "Success". A status ending in ":Failure", or a missing attribute (read as an empty string),
 * gives false.
 */
private static boolean _isRegistryResponseSuccess( SOAPMessage mess) throws Exception {
	String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	
	if ( mess != null  &&  mess.getSOAPBody() != null ) {
	NodeList nl = mess.getSOAPBody().getElementsByTagNameNS( nsp, "AdhocQueryResponse");
	// Falls back to a RegistryResponse element, matched on the qualified tag name as written, so a
	// prefixed rs:RegistryResponse does not match here.
	if ( nl == null  ||  nl.getLength() == 0)
		nl = mess.getSOAPBody().getElementsByTagName( "RegistryResponse");
	
	if (nl != null  &&  nl.getLength() != 0) {
		Element el = (Element)nl.item(0);
		String stat = el.getAttribute("status");
		return ( stat.indexOf("Success") != -1);
	} else {
	    // When neither element is present, the whole reply is printed to standard output before
	    // the exception, so its actual content can be seen.
	    mess.writeTo(System.out);
		throw new Exception("Can't find Element RegistryResponse!");
	}
	} else throw new Exception("Can't find Element RegistryResponse!");
}
	

}

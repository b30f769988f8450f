/*
 * Builds a SOAP Fault element as a DOM Document from the message text and fault code given at
 * construction. createError escapes the message, then picks the SOAP 1.2 layout (Code, Subcode and
 * Reason) or the SOAP 1.1 layout (faultcode and faultstring) according to the flag. It parses the
 * text with the document builder of the IdentC passed in. A parse failure is logged and gives
 * null.
 */
package com.lanbelor.xds3.srv.base.messages;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;

public class SOAPFaultError
{
	private boolean iisSoap12=false;
	private String mmessage=null;
	private String ffaultCode = null;
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	/**
	 * The fault code is used only by the SOAP 1.1 layout; isSoap12 picks the layout.
	 */
	public SOAPFaultError(String message, String faultCode,boolean isSoap12)
	{
		mmessage=message;
		ffaultCode=faultCode;
		iisSoap12=isSoap12;
	}
	
	/**
	 * userarg must be an IdentC, or the cast throws ClassCastException before any XML is built.
	 */
	public Document createError(Object userarg)
	{
		IdentC Ident=(IdentC)userarg;
		String mess="";
		String txt=mmessage;
		txt=_checkXMLContent(txt);

		// In the 1.2 form the escaped message fills both the subcode value and the reason text,
		// and ffaultCode is not written.
		if (iisSoap12==true)
		{
			mess="<env:Fault xmlns:env='http://www.w3.org/2003/05/soap-envelope' "+
			"xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"+
			"   <env:Code>"+
			"       <env:Value>env:Sender</env:Value>"+
			"		<env:Subcode>"+
			"			<env:Value>"+txt+"</env:Value>"+
			"		</env:Subcode>"+
			"   </env:Code>"+
			"   <env:Reason>"+
			"      <env:Text xml:lang='en'>"+txt+"</env:Text>"+
			"   </env:Reason>"+
			"  </env:Fault>";

		}else
		{
			mess="<env:Fault xmlns:env='http://schemas.xmlsoap.org/soap/envelope/' "+
			"xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"+
			" <faultcode>"+ffaultCode+"</faultcode>"+
			" <faultstring>"+txt+"</faultstring>"+
			"</env:Fault>";
		}
		try
		{
			return _createDocumentFromString(Ident,mess);
		}catch(Exception e)
		{
			sysLog.error(e);
		}
		return null;
	}
	
	/**
	 * Escapes the XML special characters and writes umlauts and sharp s as numeric references,
	 * e.g. "a<b" becomes "a&lt;b". A null input is returned as is.
	 */
	private String _checkXMLContent(String val)
	{
		if (val==null)
			return val;
		
		// The ampersand must be replaced first; otherwise the entities made below would be escaped
		// again, e.g. "<" would become "&amp;lt;".
		val=val.replaceAll("&","&amp;");
		val=val.replaceAll("\'","&apos;");
		val=val.replaceAll("<","&lt;");
		val=val.replaceAll(">","&gt;");
		val=val.replaceAll("\"","&quot;");
		val=val.replaceAll("\u00c4","&#196;");
		val=val.replaceAll("\u00d6","&#214;");
		val=val.replaceAll("\u00dc","&#220;");
		val=val.replaceAll("\u00e4","&#228;");
		val=val.replaceAll("\u00f6","&#246;");
		val=val.replaceAll("\u00fc","&#252;");
		val=val.replaceAll("\u00df","&#223;");
		return val;
	}
	
	/**
	 * Encodes the text as UTF-8 so the parser reads the same characters that were concatenated
	 * above.
	 */
	protected Document _createDocumentFromString(IdentC Ident,String mess)throws Exception
    {
      ByteArrayInputStream bin=new ByteArrayInputStream(mess.getBytes("utf-8"));
      return Ident.getDocumentBuilder().parse(bin);
    }

}

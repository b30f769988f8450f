/*
 * Turns a Throwable into an error response Document. When messageType is "SUBSCRIBE", the result
 * is a bare error element holding the escaped exception message. Otherwise the result is an ebXML
 * failure RegistryResponse, wrapped by the IHE response action: an AdhocQueryResponse for stored
 * queries, a RetrieveDocumentSetResponse for retrieve and cross-gateway retrieve, and a plain
 * RegistryResponse for anything else. An XDSException supplies its own error code and code
 * context. Any other throwable gets XDSRegistryError and its message. Every path escapes the text,
 * parses it with the IdentC document builder, and returns null if that fails.
 */
package com.lanbelor.xds3.srv.base.messages;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Document;

public class XDSErrorMessage
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private Throwable el=null;
	private String IHEResponseActionType=null;
	private String messageType=null;
	
	public XDSErrorMessage(Throwable el,String IHEResponseActionType,String messageType)
	{
		this.el=el;
		this.IHEResponseActionType=IHEResponseActionType;
		this.messageType=messageType;
	}

	/**
	 * hw is passed only to XDSException.getCodeContext. Each call also prints the stack trace of
	 * el to standard error.
	 */
	public Document createError(Object userarg,String hw)
	{
		IdentC Ident=(IdentC)userarg;
		if (el!=null)
			el.printStackTrace();
		// The match is exact and case sensitive, so "subscribe" falls through to the V3 error.
		if (messageType!=null && "SUBSCRIBE".equals(messageType))
		{
			return _createSUBSCRIBEError(Ident, el,IHEResponseActionType);			
		}
		return _createV3Error(Ident, el,IHEResponseActionType,hw);

	}

	private Document _createSUBSCRIBEError(IdentC Ident, Throwable el,String IHEResponseActionType)
	{
		try
		{
			// With a null el, getMessage throws inside the try, the error is logged and null is
			// returned. A null message is concatenated as the text "null".
			return _createDocumentFromString(Ident,"<error>"+ _checkXMLContent(el.getMessage())+"</error>");
		}catch(Exception e)
		{
			sysLog.error(e);
		}
		return null;
	}

	/**
	 * Writes the full stack trace into a location attribute with a leading space, so it can be
	 * placed straight after errorCode. Quotes are escaped, which keeps the attribute well formed.
	 * A null throwable gives an empty string, so no attribute is added.
	 */
	private String _createLocation(Throwable th)
	{
		if (th==null)
			return "";
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		PrintWriter pw=new PrintWriter(bout);
		th.printStackTrace(pw);
		pw.flush();
		String location=_checkXMLContent(new String(bout.toByteArray()));
		return " location=\""+location+"\"";
	}

	private Document _createV3Error(IdentC Ident,Throwable el,String IHEResponseActionType,String hw)
	{
		// A null action is treated as empty, which leads to the plain RegistryResponse layout.
		if (IHEResponseActionType==null)
		{
			sysLog.debug("!!! IHEResponseActionType is NULL !");
			IHEResponseActionType="";
		}
		boolean query=false;
		boolean docretrieve=false;
		if (IHEResponseActionType.equals("urn:ihe:iti:2007:RegistryStoredQueryResponse"))
			query=true;
		else
		if (IHEResponseActionType.equals("urn:ihe:iti:2007:RetrieveDocumentSetResponse")
		|| IHEResponseActionType.equals("urn:ihe:iti:2007:CrossGatewayRetrieveResponse"))
			docretrieve=true;

		String errCode="";
		String codeContext="";
		String location="";
		
		// With a null el, errCode, codeContext and location stay empty, so the RegistryError
		// carries empty attributes.
		if (el!=null)
		{
			if (el instanceof XDSException)
			{
				errCode=((XDSException)el).getErrorCode();
				codeContext= ((XDSException)el).getCodeContext(hw);
			}
			else
			{
				errCode = "XDSRegistryError";
				codeContext=el.getMessage();
			}
			// Escaping after the branch covers both sources. A null message stays null and appears
			// as "null" in the attribute.
			codeContext=_checkXMLContent(codeContext);
			location=_createLocation(el);
		}
		try
		{
		String mess="";
		if (query)
		{
			 mess="<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"> \n"+
			"    <RegistryErrorList> \n"+
			"        <RegistryError codeContext=\""+codeContext+"\" errorCode=\""+errCode+"\" "+location+
			" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"> \n"+
			"        </RegistryError> \n"+
			"    </RegistryErrorList> \n"+
			"    <rim:RegistryObjectList xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\" />\n"+
			"</query:AdhocQueryResponse> ";
			 
		}else if (docretrieve)
		{
			mess="<ihe:RetrieveDocumentSetResponse xmlns:ihe=\"urn:ihe:iti:xds-b:2007\">\n" +
				"<RegistryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"> \n"+
				"    <RegistryErrorList> \n"+
				"        <RegistryError codeContext=\""+codeContext+"\" errorCode=\""+errCode+"\" "+location+
				" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"> \n"+
				"        </RegistryError> \n"+
				"    </RegistryErrorList> \n"+
				"</RegistryResponse>\n"+
				"</ihe:RetrieveDocumentSetResponse>\n";
		}else
		{
			mess="<RegistryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"> \n"+
			"    <RegistryErrorList> \n"+
			"        <RegistryError codeContext=\""+codeContext+"\" errorCode=\""+errCode+"\" "+location+
			" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"> \n"+
			"        </RegistryError> \n"+
			"    </RegistryErrorList> \n"+
			"</RegistryResponse> ";
		}
		return _createDocumentFromString(Ident,mess);
		}catch(Exception e)
		{
			// A parse failure is printed and null is returned instead of a Document.
			e.printStackTrace();
		}
		return null;
	}
	
	protected Document _createDocumentFromString(IdentC Ident,String mess)throws Exception
    {
      ByteArrayInputStream bin=new ByteArrayInputStream(mess.getBytes("utf-8"));
      return Ident.getDocumentBuilder().parse(bin);
    }

	/**
	 * Same escaping as in SOAPFaultError: the ampersand comes first so the entities added
	 * afterwards are not escaped twice.
	 */
	private String _checkXMLContent(String val)
	{
		if (val==null)
			return val;
		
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

}

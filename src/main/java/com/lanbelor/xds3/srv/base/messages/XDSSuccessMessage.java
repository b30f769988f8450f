/*
 * Builds an empty success response Document for the IHE response action given at construction. A
 * stored query gets an empty AdhocQueryResponse. A retrieve gets a RetrieveDocumentSetResponse
 * wrapping a success RegistryResponse. Three submission and delete actions get a bare success
 * RegistryResponse. Any other action leaves the text empty, so parsing fails, the error is logged
 * and null is returned.
 */
package com.lanbelor.xds3.srv.base.messages;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;

public class XDSSuccessMessage
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private String IHEResponseActionType=null;
	
	public XDSSuccessMessage(String IHEResponseActionType)
	{
		this.IHEResponseActionType=IHEResponseActionType;
	}

	/**
	 * The IHEResponseActionType given at construction must not be null.
	 */
	public Document createEmptySuccess(IdentC Ident)
	{
		return _createV3Success(Ident,IHEResponseActionType);
	}
	
	private Document _createV3Success(IdentC Ident,String IHEResponseActionType)
	{
		String mess="";
		boolean query=false;
		boolean docretrieve=false;
		boolean docsubmit=false;
		// These checks run before the try, so a null action throws NullPointerException out to the
		// caller instead of returning null.
		if (IHEResponseActionType.equals("urn:ihe:iti:2007:RegistryStoredQueryResponse"))
			query=true;
		else
		if (IHEResponseActionType.equals("urn:ihe:iti:2007:RetrieveDocumentSetResponse"))
			docretrieve=true;
		else if (IHEResponseActionType.equals("urn:spirit:2012:SaveDocumentSet-bResponse"))
			docsubmit=true;
		else if (IHEResponseActionType.equals("urn:spirit:2012:RegisterDocumentSet-bResponse"))
			docsubmit=true;
		else if (IHEResponseActionType.equals("urn:spirit:2012:DeleteRepositoryDocumentResponse"))
			docsubmit=true;
		try
		{
			if (query)
			{
				mess="<AdhocQueryResponse xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"> <RegistryObjectList xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\"> </RegistryObjectList> </AdhocQueryResponse> ";
			}else 
			if (docretrieve)
			{
				mess="<ns3:RetrieveDocumentSetResponse xmlns:ns3=\"urn:ihe:iti:xds-b:2007\"><rs:RegistryResponse xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\" /></ns3:RetrieveDocumentSetResponse>";
			}
			else if (docsubmit)
			{
				mess="<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>";
			}
			
			// For an unrecognised action mess is still "", which the parser rejects as having no
			// root element, so the method logs the error and returns null.
			return _createDocumentFromString(Ident,mess);
		}catch(Exception e)
		{
			sysLog.error(e);
		}
		return null;
	}
	
	protected Document _createDocumentFromString(IdentC Ident,String mess)throws Exception
    {
      ByteArrayInputStream bin=new ByteArrayInputStream(mess.getBytes("utf-8"));
      return Ident.getDocumentBuilder().parse(bin);
    }
}

package com.lanbelor.xds3.server.registry.storedquery.query;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GetDocumentsAndAssociations: the associations that have one of the documents of the earlier
 * result as source or target.
 */
public class GetDocumentsAndAssociations_Assoc extends GetAssociations
{

	protected void _parse(Document results) throws Exception
	{
		StringBuffer ids = new StringBuffer();
		NodeList list = results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExtrinsicObject");
		for(int i=0;i<list.getLength();i++)
		{
			if(ids.length()>0)
				ids.append(",");
			ids.append("'"+((Element)list.item(i)).getAttribute("id")+"'");
		}
		// no document, no statement
		if(ids.length()==0)
			return;
		_parse(new String[] {"IN","("+ids.toString()+")"});
	}
}

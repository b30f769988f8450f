/*
 * Finds HasMember associations that are themselves the target of associations in an earlier
 * result. The ids of all ExtrinsicObject and RegistryPackage elements are gathered first. Any
 * Association whose targetObject is none of these is taken to point at another association, and
 * those targets form the IN list of one prepared statement.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSubmissionSetAndContents_AssocAssoc extends AbstractQuery
{




	protected void _init()
	{
		isAssoc = true;
	}



	public int getResultType()
	{
		return ASSOC_RT;
	}




	public void setParameters(HashMap params)
	{
		queryParams = params;
	}



	public void setQueryID(String queryid)
	{
		queryID = queryid;
	}


	protected void _parse(HashMap<String, String>associds,Document result) throws Exception
	{

		_parse(result);
	}
	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}
	protected void _parse(Document results) throws Exception
	{

		String targetids = new String();
		Vector<String>v =new Vector<String>();
		NodeList list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExtrinsicObject");
		int size = list.getLength();
		for(int i=0;i<size;i++)
		{
			Element el=(Element)list.item(i);
			String id = el.getAttribute("id");			
			v.addElement(id);			
		}
		list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
		size = list.getLength();
		for(int i=0;i<size;i++)
		{
			Element el=(Element)list.item(i);
			String id = el.getAttribute("id");			
			v.addElement(id);			
		}		
		
		sysLog.debug("GetSubmissionSetAndContents_AssocAssoc v:"+v);
		list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Association");
		size = list.getLength();
		// v.contains is a linear scan, so the cost grows with the number of objects times the
		// number of associations. A target referenced twice is bound twice, which the IN list
		// tolerates.
		for(int i=0;i<size;i++)
		{
			Element el=(Element)list.item(i);
			el.getAttribute("id");
			el.getAttribute("sourceObject");
			String targetobj = el.getAttribute("targetObject");
			sysLog.debug("GetSubmissionSetAndContents_AssocAssoc targetobj:"+targetobj);			
			if(!v.contains(targetobj))
			{
				targetids = targetids.concat("?,");
				prepareStmtQueryParamsL.add(targetobj);				
			}
		}

		// Returns without assigning sqlStmt when every target was a document or a package.
		if(targetids.length()==0)
			return;

		if(targetids.length()>0)
			targetids = targetids.substring(0, targetids.length()-1);


		sqlStmt=new PrepareSQLData[1];

		String sql = "";
		
		sql ="SELECT assoc.id FROM Association assoc WHERE  assoc.id IN ("+targetids+") AND "
				+ " assoc.associationType = ? ";
						// The type value is added last to match the final placeholder, which comes
						// after the id list.
						prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");			
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());			

	}

}

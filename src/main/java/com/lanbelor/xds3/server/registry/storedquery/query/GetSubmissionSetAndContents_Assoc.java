/*
 * Selects the ids of associations whose source is one of the submission sets in an earlier result,
 * meaning the RegistryPackage elements that _isFolder rejects. With the metadata level active,
 * three association types match; otherwise only HasMember does. The map-taking _parse ignores its
 * map and delegates to the Document form.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSubmissionSetAndContents_Assoc extends AbstractQuery
{

	

	
	
	protected void _init()
	{
		isAssoc = false;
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

		String subsids = new String();
		NodeList list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
		// Each non-folder package adds one placeholder and its id. The ids therefore sit ahead of
		// the association type values in the parameter list, matching their order in the SQL.
		for(int i=0;i<list.getLength();i++)
		{
			Element el=(Element)list.item(i);
			String id = el.getAttribute("id");			
			if(!_isFolder(el))
			{
				subsids = subsids.concat("?,");
				prepareStmtQueryParamsL.add(id);				
			}
		}
		// With no submission sets there is no statement, and sqlStmt is not assigned.
		if(subsids.length()==0)
			return;
		
		if(subsids.length()>0)
			subsids = subsids.substring(0, subsids.length()-1);

		
		sqlStmt=new PrepareSQLData[1];			

		String sql = "";
		if(isMetadataLevelActive())
		{
			sql ="SELECT assoc.id FROM Association assoc WHERE "
					+ " assoc.sourceObject IN ("+subsids+") AND "
					+ " (assoc.associationType = ? "
					+ " or assoc.associationType = ? "
					+ " or assoc.associationType = ?)   ";
			
			// Added in the same order as the three associationType placeholders.
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
			prepareStmtQueryParamsL.add("urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus");
			prepareStmtQueryParamsL.add("urn:ihe:iti:2010:AssociationType:SubmitAssociation");
		}
		else
		{
			sql ="SELECT assoc.id FROM Association assoc WHERE "
					+ " assoc.sourceObject IN ("+subsids+") AND "
					+ " assoc.associationType = ? ";
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
		}
		
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());			

	}
	
}

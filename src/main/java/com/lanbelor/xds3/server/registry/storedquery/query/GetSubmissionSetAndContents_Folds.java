/*
 * Selects the ids of folders a submission set holds through HasMember associations, building one
 * prepared statement. The set is named by entry UUID. When only a unique id is supplied, every
 * RegistryPackage in an earlier result document is used as a possible source.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSubmissionSetAndContents_Folds extends AbstractQuery
{

	

	
	
	protected void _init()
	{

	}


			
	public int getResultType()
	{
		return REGISTRY_PACKAGE_RT;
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

		
		throw new Exception("Not implemented ! _parse (Element) !!");
	}
	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}	
	protected void _parse(Document results) throws Exception
	{

		String[] EntryUUID = getMatchingAndValue("$XDSSubmissionSetEntryUUID");
		String[] UniqueId = getMatchingAndValue("$XDSSubmissionSetUniqueId");
			
		if(EntryUUID == null && UniqueId == null )
			throw new Exception("Missing Paramater EntryUUID OR UniqueId, one of are required!");
		
		sqlStmt=new PrepareSQLData[1];			

		String sql = "";
		if(EntryUUID != null)
		{
			// Entry UUID takes precedence when both parameters are present.
			sql ="SELECT fol.id FROM RegistryPackage fol, Association a WHERE  a.associationType "+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" AND "
					+ " a.sourceObject "+_setParams(EntryUUID)+"  AND "
					+ " a.targetObject = fol.id ";
		}
		else if(UniqueId != null)
		{
			
			String subsids = new String();
			NodeList list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
			// No _isFolder check is made here, unlike the document variant. Every package id in
			// the results goes into the IN list, each with its own placeholder.
			for(int i=0;i<list.getLength();i++)
			{
				Element el=(Element)list.item(i);
				String id = el.getAttribute("id");			
		    		subsids = subsids.concat(subsids.length()==0 ? "?" : ",?");
		    		prepareStmtQueryParamsL.add(id);
			
			}
			// An empty list becomes '', giving IN ('') so that the statement stays syntactically
			// valid.
			if(subsids.length()==0)
				subsids = "''";
			
				sql ="SELECT fol.id FROM RegistryPackage fol, Association a WHERE  a.sourceObject IN ("+subsids+") AND "
						+ " a.associationType = ? AND "
						+ " a.targetObject = fol.id ";
				// Bound after the ids because its placeholder follows the IN list.
				prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");	
		}
		
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());			
	}
	
}

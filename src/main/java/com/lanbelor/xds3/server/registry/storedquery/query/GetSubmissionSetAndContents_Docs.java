/*
 * Selects the ids of documents a submission set holds through HasMember associations, filtered by
 * object type and optionally by format and confidentiality codes. The set is given by entry UUID,
 * or, when only a unique id is supplied, by the non-folder RegistryPackage ids in an earlier
 * result document. Joins and conditions build up in the inherited sqlFrom and sqlWhere buffers,
 * and bound values in prepareStmtQueryParamsL, whose order has to follow the placeholders.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetSubmissionSetAndContents_Docs extends AbstractQuery
{

	

	
	
	protected void _init()
	{

	}


			
	public int getResultType()
	{
		return DOCUMENT_RT;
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
			
		String[] FormatCode = getMatchingAndValue("$XDSDocumentEntryFormatCode");
		String[] FormatCodeScheme = getMatchingAndValue("$XDSDocumentEntryFormatCodeScheme");		
		
		String[] ConfidentialityCode = getMatchingAndValue("$XDSDocumentEntryConfidentialityCode");
		String[] ConfidentialityCodeScheme = getMatchingAndValue("$XDSDocumentEntryConfidentialityCodeScheme");	

		String[] DocType = getMatchingAndValue("$XDSDocumentEntryType");


		// With no type requested, the filter falls back to one fixed objectType value, so the type
		// condition at the end is always added.
		if(DocType==null)
			DocType= new String[] {"=","'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"};


			
		if(EntryUUID == null && UniqueId == null )
			throw new Exception("Missing Paramater EntryUUID OR UniqueId, one of are required!");
		
			
	
			
		// Both code filters go through checkCodeAndScheme with their scheme before any SQL text is
		// built.
		this.checkCodeAndScheme(ConfidentialityCode,ConfidentialityCodeScheme,"$XDSDocumentEntryConfidentialityCode");
		this.checkCodeAndScheme(FormatCode,FormatCodeScheme,"$XDSDocumentEntryFormatCode");		
		String sql="SELECT doc.id FROM ExtrinsicObject doc ";		
		
		if(EntryUUID != null)
		{
			sqlFrom.append(",Association a ");
			sqlWhere.append(" WHERE a.sourceObject "+_setParams(EntryUUID)+"  "
					+" and a.associationType = ? AND a.targetObject = doc.id ");
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");			
		}
		else if(UniqueId != null)
		{
			
			String subsids = new String();
			NodeList list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
			for(int i=0;i<list.getLength();i++)
			{
				Element el=(Element)list.item(i);
				String id = el.getAttribute("id");
				if(!_isFolder(el))
				{
		    		// A leading "?" followed by ",?" for each later id avoids any trimming; three
		    		// sets give "?,?,?".
		    		subsids = subsids.concat(subsids.length()==0 ? "?" : ",?");
		    		prepareStmtQueryParamsL.add(id);
				}
			
			}
			// With no submission set in the results the list becomes '', which keeps the IN clause
			// syntactically valid.
			if(subsids.length()==0)
				subsids = "''";
			
			sqlFrom.append(",Association a ");		
			sqlWhere.append(" WHERE a.sourceObject IN ("+subsids+") AND "
					+" a.targetObject = doc.id AND "
					+" a.associationType = ? ");
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");	
		}
		
		
		
		// Code filters are added after the association condition, so whatever _createCode
		// contributes follows it in the FROM, WHERE and parameter order.
		if(FormatCode != null)
			_createCode(FormatCode,"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d","formCode",FormatCodeScheme,"formCode_sl","doc");			


		if(ConfidentialityCode != null)
		{
			_createCode(ConfidentialityCode,"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f","confCode",ConfidentialityCodeScheme,"confCode_sl","doc");
		}

			
					
    if(DocType != null)
        sqlWhere.append(" AND doc.objectType "+_setParams(DocType)+" ");	
		
		sqlStmt=new PrepareSQLData[1];			
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());			
		
	}
	
}

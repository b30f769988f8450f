/*
 * Builds the SQL for the document part of a folder-and-contents query from the folders already
 * found. Each RegistryPackage of the earlier result becomes one bound id in an IN list, and
 * HasMember associations lead from those ids to ExtrinsicObjects. Optional format and
 * confidentiality code filters and an object type filter are then added. Bound values go into
 * prepareStmtQueryParamsL in the same order as their placeholders appear, and a successful
 * _parse(Document) leaves exactly one PrepareSQLData in sqlStmt.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GetFolderAndContents: the documents the folders of the earlier result hold through HasMember
 * associations, filtered by format code, confidentiality code and object type.
 */
public class GetFolderAndContents_Docs extends AbstractQuery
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

	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}

	protected void _parse(HashMap<String, String>associds,Document result) throws Exception
	{
		throw new Exception("Not implemented ! _parse (Element) !!");
	}

	protected void _parse(Document results) throws Exception
	{
		String[] FormatCode = getMatchingAndValue("$XDSDocumentEntryFormatCode");
		String[] FormatCodeScheme = getMatchingAndValue("$XDSDocumentEntryFormatCodeScheme");
		String[] ConfidentialityCode = getMatchingAndValue("$XDSDocumentEntryConfidentialityCode");
		String[] ConfidentialityCodeScheme = getMatchingAndValue("$XDSDocumentEntryConfidentialityCodeScheme");
		String[] DocType = getMatchingAndValue("$XDSDocumentEntryType");
		// Without an entry type parameter the query falls back to an equality filter on one fixed
		// object type value, written quoted like a request parameter value.
		if(DocType==null)
			DocType= new String[] {"=","'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"};

		checkCodeAndScheme(ConfidentialityCode,ConfidentialityCodeScheme,"$XDSDocumentEntryConfidentialityCode");
		checkCodeAndScheme(FormatCode,FormatCodeScheme,"$XDSDocumentEntryFormatCode");

		String folids = new String();
		NodeList list = results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
		// Each folder adds one placeholder and one bound id, in document order; for example, two
		// folders give "?,?,". These ids must be bound before the association type value, because
		// the IN list comes first in the WHERE clause.
		for(int i=0;i<list.getLength();i++)
		{
			folids = folids.concat("?,");
			prepareStmtQueryParamsL.add(((Element)list.item(i)).getAttribute("id"));
		}
		// no folder, no documents
		if(folids.length()==0)
			return;
		// Drops the trailing comma, so "?,?," becomes "?,?".
		folids = folids.substring(0, folids.length()-1);

		String sql = "SELECT doc.id FROM ExtrinsicObject doc, Association a ";
		sqlWhere.append(" WHERE a.sourceObject IN ("+folids+") AND a.targetObject = doc.id AND a.associationType "
				+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" ");
		if(FormatCode != null)
			_createCode(FormatCode,"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d","formCode",FormatCodeScheme,"formCode_sl","doc");
		if(ConfidentialityCode != null)
			_createCode(ConfidentialityCode,"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f","confCode",ConfidentialityCodeScheme,"confCode_sl","doc");
		sqlWhere.append(" AND doc.objectType "+_setParams(DocType)+" ");

		sqlStmt=new PrepareSQLData[1];
		// Whatever sqlFrom holds is placed between the fixed FROM text and the WHERE text, so
		// tables added there take part in the join.
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

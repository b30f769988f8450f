/*
 * Selects document ids taken from the Association elements of an earlier result document, narrowed
 * to one object type. Each association contributes its source and target ids as bound values. An
 * entry UUID or unique id parameter must still be present, although the statement itself is built
 * only from the associations.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetRelatedDocuments extends AbstractQuery
{


	public int getResultType()
	{
		return DOCUMENT_RT;
	}



	protected void _init()
	{
		sqlFrom = new StringBuffer("SELECT doc.id FROM ExtrinsicObject doc, Association a ");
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


		String[] EntryUUID = getMatchingAndValue("$XDSDocumentEntryEntryUUID");
		String[] UniqueId = getMatchingAndValue("$XDSDocumentEntryUniqueId");
		String[] AssociationTypes = getMatchingAndValue("$AssociationTypes");
		getMatchingAndValue("$XDSAssociationStatus");
		String[] DocType = getMatchingAndValue("$XDSDocumentEntryType");
		// The default follows the same operator-then-value pair shape as the other parameters:
		// element 0 is the operator and element 1 the quoted value.
		if(DocType==null)
			DocType= new String[] {"=","'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"};

		AssociationTypes[1] = AssociationTypes[1].replace("'urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember'","'NOTALLOWED_HasMember'");

		if(EntryUUID == null && UniqueId == null )
			throw new Exception("Missing Paramater EntryUUID OR UniqueId, one of are required!");


		String docids = new String();
		NodeList list =	results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Association");
		// Each association adds two placeholders, in the same order as the ids added. For two
		// associations docids becomes "?,?,?,?," and the trailing comma is cut, leaving four bound
		// ids.
		for(int i=0;i<list.getLength();i++)
		{
			Element el=(Element)list.item(i);
			String sourceid = el.getAttribute("sourceObject");
			String targetid = el.getAttribute("targetObject");
			docids = docids.concat("?,?,");
			prepareStmtQueryParamsL.add(sourceid);
			prepareStmtQueryParamsL.add(targetid);
		}



		// When the results hold no associations, sqlStmt is left as it was and no statement is
		// built here.
		if(docids.length()>0)
		{

			docids = docids.substring(0, docids.length()-1);
			sqlStmt=new PrepareSQLData[1];
			String sql ="SELECT doc.id from ExtrinsicObject doc where  doc.id  IN ("+docids+")";
			if(DocType != null)
				sql = sql.concat(" AND doc.objectType "+_setParams(DocType)+" ");

			sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
		}
	}



}

/*
 * Builds one SQL statement that selects document ids by one kind of identifier. The branches are
 * tried in the order entry UUID, logical id, unique id, so when several are given only the first
 * of these is used. A metadata-level check may then add an approved-only status condition.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetDocuments: documents by entry UUID, logical id or unique id (the first given of these).
 */
public class GetDocuments extends AbstractQuery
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
		String[] EntryUUID = getMatchingAndValue("$XDSDocumentEntryEntryUUID");
		String[] UniqueId = getMatchingAndValue("$XDSDocumentEntryUniqueId");
		String[] LId = getMatchingAndValue("$XDSDocumentEntryLogicalID");

		// Rejecting the case where all three are missing guarantees that one branch below writes
		// the WHERE clause the later AND depends on.
		if(EntryUUID == null && UniqueId == null && LId==null)
			throw new Exception("Missing Paramater $XDSDocumentEntryEntryUUID, $XDSDocumentEntryUniqueId or $XDSDocumentEntryLogicalID one of are required!");

		String sql = "SELECT doc.id FROM ExtrinsicObject doc ";

		if(EntryUUID != null)
		{
			sqlWhere.append(" WHERE doc.id "+_setParams(EntryUUID)+" ");
		}
		else if(LId != null)
		{
			sqlWhere.append(" WHERE doc.lid "+_setParams(LId)+" ");
		}
		else if(UniqueId != null)
		{
			sqlFrom.append(",ExternalIdentifier uniqId");
			// Only the unique id needs a join, to the ExternalIdentifier row with its
			// identification scheme.
			sqlWhere.append(" WHERE uniqId.registryobject = doc.id AND uniqId.identificationScheme "+_setParams("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab")+" AND uniqId.value "+_setParams(UniqueId)+" ");
		}

		// as GetFolders: other versions than the approved one only with $MetadataLevel 2
		if(!isMetadataLevelActive())
		{
			// The value is added to prepareStmtQueryParamsL right after its ? is written, so the
			// list order matches the placeholder order; JDBC binds placeholders by position.
			sqlWhere.append(" AND doc.status = ? ");
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		}

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

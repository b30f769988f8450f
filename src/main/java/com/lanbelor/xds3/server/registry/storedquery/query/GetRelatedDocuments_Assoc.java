/*
 * Builds one SQL statement that finds the associations touching a document. A sub-select finds the
 * document id by entry UUID or, failing that, by unique id, and the same sub-select serves both
 * the source side and the target side. Values are bound in placeholder order: the sub-select's
 * values twice, then the association types, then the optional status.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetRelatedDocuments: the associations of the given types that have the document (entry UUID or
 * unique id) as source or target. GetRelatedDocuments then adds the documents at their ends.
 */
public class GetRelatedDocuments_Assoc extends AbstractQuery
{

	protected void _init()
	{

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
		String[] AssociationTypes = getMatchingAndValue("$AssociationTypes");
		String[] AssocStatus = getMatchingAndValue("$XDSAssociationStatus");

		if(EntryUUID == null && UniqueId == null )
			throw new Exception("Missing Paramater EntryUUID OR UniqueId, one of are required!");

		String docsql;
		// When both identifiers are given, the entry UUID is used and the unique id is ignored.
		if(EntryUUID != null)
			docsql = "SELECT doc.id FROM ExtrinsicObject doc WHERE doc.id "+_setParams(EntryUUID);
		else
			docsql = "SELECT uniqId.registryobject FROM ExternalIdentifier uniqId WHERE uniqId.identificationScheme "
					+_setParams("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab")+" AND uniqId.value "+_setParams(UniqueId);
		// the document sub-select is used twice, so its values are bound twice
		int docparams = prepareStmtQueryParamsL.size();
		// At this point the list holds only the sub-select's values, so copying its first
		// docparams entries repeats exactly those. This must happen before the association type
		// values are added below, or the second sub-select would bind the wrong values.
		for(int i=0;i<docparams;i++)
			prepareStmtQueryParamsL.add(prepareStmtQueryParamsL.get(i));

		String sql = "SELECT assoc.id FROM Association assoc WHERE (assoc.sourceObject IN ("+docsql+") OR assoc.targetObject IN ("+docsql+")) "
				+" AND assoc.associationType "+_setParams(AssociationTypes)+" ";
		// The status filter is appended last, so its bound values follow all the others, matching
		// the order of the placeholders.
		if(AssocStatus != null)
			sql = sql.concat(" AND assoc.status "+_setParams(AssocStatus)+" ");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
	}
}

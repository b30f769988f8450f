/*
 * Builds one SQL statement selecting associations whose source or target matches the given ids.
 * _parse(Document) reads $uuid and hands the operator/value pair to _parse(String[]).
 * GetDocumentsAndAssociations_Assoc also calls _parse(String[]), with an IN list built from
 * earlier results.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetAssociations: the associations that have one of the given objects ($uuid) as source or target.
 * Selects assoc.* so that RegistrySQ can turn the '*' into id and status.
 */
public class GetAssociations extends AbstractQuery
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
		_parse(getMatchingAndValue("$uuid"));
	}

	protected void _parse(String[] uuid) throws Exception
	{
		String[] AssocStatus = getMatchingAndValue("$XDSAssociationStatus");

		// The same ids feed both the source test and the target test, joined by OR, so an
		// association counts when either end matches.
		String sql = "SELECT assoc.* FROM Association assoc WHERE (assoc.sourceObject "+_setParamsMultiValues(uuid,"assoc.sourceObject")+" OR "
				+" assoc.targetObject "+_setParamsMultiValues(uuid,"assoc.targetObject")+") ";
		// Status filters only when $XDSAssociationStatus is given; otherwise associations of every
		// status are returned.
		if(AssocStatus != null)
			sql = sql.concat(" AND assoc.status "+_setParams(AssocStatus)+" ");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
	}
}

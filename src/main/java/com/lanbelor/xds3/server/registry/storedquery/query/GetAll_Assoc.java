package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetAll and GetFolderAndContents: the associations between the objects found by the handlers
 * before (ids passed in), or from such an object to another association. Long id lists are split
 * by queryallAssocPackageCnt. Selects assoc.* so that RegistrySQ can turn the '*' into id and
 * status.
 */
public class GetAll_Assoc extends AbstractQuery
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

	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}

	protected void _parse(Document results) throws Exception
	{
		throw new Exception("Not implemented ! _parse (Document) !!");
	}

	protected void _parse(HashMap<String, String>associds,Document result) throws Exception
	{
		if(associds == null || associds.size() == 0)
			return;
		String[] AssocStatus = getMatchingAndValue("$XDSAssociationStatus");

		StringBuffer ids = new StringBuffer("(");
		for(Iterator<String> it = associds.keySet().iterator(); it.hasNext();)
		{
			ids.append("'"+it.next()+"'");
			if(it.hasNext())
				ids.append(",");
		}
		ids.append(")");
		String[] idsIN = new String[] {"IN",ids.toString()};

		String sql = "SELECT assoc.* FROM Association assoc WHERE (assoc.sourceObject "+_setParamsMultiValues(idsIN,"assoc.sourceObject")+") AND "
				+" ((assoc.targetObject "+_setParamsMultiValues(idsIN,"assoc.targetObject")+") OR assoc.targetObject IN (SELECT a2.id FROM Association a2)) ";
		if(AssocStatus != null)
			sql = sql.concat(" AND assoc.status "+_setParams(AssocStatus)+" ");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
	}
}

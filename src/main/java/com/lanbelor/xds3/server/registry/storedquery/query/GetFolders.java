/*
 * Builds one prepared SQL statement that selects RegistryPackage ids for a folder lookup by entry
 * UUID, logical id or unique id. Join tables go into the inherited sqlFrom buffer and conditions
 * into sqlWhere. Unless the metadata level is active, only packages whose status is Approved are
 * returned.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFolders extends AbstractQuery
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


		// Each lookup yields null when its parameter is absent. At least one must be present. When
		// several are given, EntryUUID wins, then the logical id, then the unique id.
		String[] EntryUUID = getMatchingAndValue("$XDSFolderEntryUUID");
		String[] UniqueId = getMatchingAndValue("$XDSFolderUniqueId");
		String[] LId = getMatchingAndValue("$XDSFolderLogicalID");


		if(EntryUUID == null && UniqueId == null && LId==null)
			throw new Exception("Missing Paramater $XDSFolderEntryUUID, $XDSFolderUniqueId or  XDSFolderLogicalID one of are required!");

		String sql = "SELECT fol.id FROM RegistryPackage fol ";

		if(EntryUUID != null)
		{
			sqlFrom.append(",ExternalIdentifier uniqId");
			sqlWhere.append(" WHERE fol.id "+_setParams(EntryUUID)+"  AND "
					+ " uniqId.registryobject = fol.id AND uniqId.identificationScheme  "+_setParams("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a"));
		}
		else if(LId != null)
		{
			sqlWhere.append(" WHERE fol.lid "+_setParams(LId)+" ");
		}

		else if(UniqueId != null)
		{
			sqlFrom.append(",ExternalIdentifier uniqId");
			sqlWhere.append(" WHERE uniqId.registryobject = fol.id AND uniqId.identificationScheme "+_setParams("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a")+" AND uniqId.value "+_setParams(UniqueId)+"  ")  ;
		}

		// Every branch above opens with WHERE, and the missing-parameter check guarantees one of
		// them ran, so this AND always follows a condition. The status value is added after the
		// branch's own values because its ? is the last placeholder.
		if(!isMetadataLevelActive())
		{
			sqlWhere.append(" AND fol.status = ? ");
			prepareStmtQueryParamsL.add("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		}


		sqlStmt=new PrepareSQLData[1];
		// The statement is the fixed SELECT, then the extra FROM tables, then the WHERE clause,
		// joined in that order.
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());

	}




}

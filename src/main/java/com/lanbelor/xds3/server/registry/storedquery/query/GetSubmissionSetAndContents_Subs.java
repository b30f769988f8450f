/*
 * Builds the one SQL statement that finds a submission set's registry package id, either by its
 * entry UUID or by its unique id. The two parameters are read through getMatchingAndValue, the
 * statement is stored as a single PrepareSQLData in sqlStmt, and REGISTRY_PACKAGE_RT tells
 * RegistrySQ to treat the returned ids as registry packages.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetSubmissionSetAndContents_Subs extends AbstractQuery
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
	    this.queryParams = params;
	}
	
	public void setQueryID(String queryid)
	{
	    this.queryID = queryid;
	}
	
    protected void _parse(HashMap<String,String> associds,Document result)throws Exception
    {
        throw new Exception("Not implemented ! _parse (Element) !!");
    }
    
    protected void _parseXpath(Element result)throws Exception
    {
        throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
    }
    
    protected void _parse(Document results) throws Exception
    {
        
        String EntryUUID[] =getMatchingAndValue("$XDSSubmissionSetEntryUUID");
		String UniqueId[] =getMatchingAndValue("$XDSSubmissionSetUniqueId");
		// Either parameter is enough; the query is rejected only when both lookups return null,
		// before any SQL is built.
		if(EntryUUID==null && UniqueId==null)
		{
		    throw new Exception("Missing Paramater EntryUUID OR UniqueId, one of are required!");
		}
        
        
        sqlStmt = new PrepareSQLData[1];
        String sql="";
        // When both are given the entry UUID wins, since the else branch then never runs; the
        // unique id path joins ExternalIdentifier to match the value under a fixed identification
        // scheme.
        if(EntryUUID != null)
		{
            sql = 
"SELECT ss.id FROM RegistryPackage ss\tWHERE  ss.id "+_setParams(EntryUUID) + " ";
        }
        else
        if(UniqueId != null)
		{
            sql = 
"SELECT ss.id FROM RegistryPackage ss,ExternalIdentifier uniqId WHERE  "+
   "uniqId.registryobject = ss.id "+
   "AND uniqId.identificationScheme   "+_setParams("urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8")+" AND "+                        
   " uniqId.value "+_setParams(UniqueId) + " ";
        }
        
        // RegistrySQ binds this list with setString in list order, so its entries must line up
        // with the placeholders in sql.
        sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
    }//_parse        
}

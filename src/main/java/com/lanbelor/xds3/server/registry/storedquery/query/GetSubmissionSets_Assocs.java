/*
 * Finds the HasMember associations that link given submission sets to a given object. _parse reads
 * the RegistryPackage elements in the rim 3.0 namespace from the document it receives and turns
 * their ids into an IN list of placeholders. It then builds one statement reported as ASSOC_RT.
 * When the document holds no packages, no statement is built.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * This query is used to retrieve the HasMember associations between the
 * XDSSubmissionSets found before and the given object.
 */
public class GetSubmissionSets_Assocs extends AbstractQuery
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
	    
		String uuid[] =getMatchingAndValue("$uuid");
		StringBuffer sourceS=new StringBuffer();
		NodeList list = results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
		
		// Each package adds one "?" and its id to the bind list, with commas only between entries;
		// three packages give "?,?,?" and three ids in the same order.
		for(int i=0,len=list.getLength();i<len;i++)
		{
		    Element el = (Element)list.item(i);
		    sourceS.append("?");
		    // The ids go into the bind list while the IN list is built and before the later
		    // filters are added, matching the IN placeholders that come first in the SQL.
		    prepareStmtQueryParamsL.add(el.getAttribute("id"));
		    if( (i+1)<list.getLength())
		    {
		        sourceS.append(",");
			}
		}
		// With no packages, sqlStmt is not assigned here, so no statement with an empty "IN ()"
		// list is ever built.
		if(sourceS.length()<1)
		{
		    sysLog.debug("GetSubmissionSets_Assocs no SubmissionSets found with ("+uuid[1]+")!");
		    return ;
		}
		
		String mysql = "";
		mysql = "SELECT id FROM Association "+
"WHERE  sourceObject IN ("+sourceS.toString()+") and "+
" associationType  "+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" and "+
"targetObject "+_setParams(uuid)+" ";
        sqlStmt = new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(mysql,getPrepareStmtQueryParamsList());
	}
}

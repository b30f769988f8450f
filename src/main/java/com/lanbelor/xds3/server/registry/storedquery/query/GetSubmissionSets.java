/*
 * Finds the submission sets that point to a given object through a HasMember association. One SQL
 * statement joins RegistryPackage with Classification, to keep only packages classified under a
 * fixed node, and with Association, to match source, type and target. The statement is stored in
 * sqlStmt and reported as REGISTRY_PACKAGE_RT.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * This query is used to retrieve the XDSSubmissionSets that have a HasMember
 * association to the given object.
 */
public class GetSubmissionSets extends AbstractQuery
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
	    
		// The values of "$uuid" become the association target filter at the end of the statement.
		String uuid[] =getMatchingAndValue("$uuid");
		    
		sqlStmt = new PrepareSQLData[1];
		String discoverClassificationScheme = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
		// DISTINCT keeps a package from being returned once per joined row when several
		// association or classification rows match it.
		String sql = " SELECT DISTINCT "+
"ss.id FROM RegistryPackage ss, Classification c, Association a "+
" where c.classifiedObject = ss.id AND "+
" c.classificationNode "+_setParams(discoverClassificationScheme)+" AND "+
" a.sourceObject = ss.id AND "+
" a.associationType "+_setParams("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember")+" AND "+
" a.targetObject "+_setParams(uuid)+" ";
		sqlStmt[0]=new PrepareSQLData(sql,getPrepareStmtQueryParamsList());
	}
}

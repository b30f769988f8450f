package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetAll: the submission sets and folders of the patient, each with its own status list. Selects
 * rp.* so that RegistrySQ can turn the '*' into id and status.
 */
public class GetAll_Packages extends AbstractQuery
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
		String[] PatientId = getMatchingAndValue("$patientId");
		String[] SubStatus = getMatchingAndValue("$XDSSubmissionSetStatus");
		String[] FolStatus = getMatchingAndValue("$XDSFolderStatus");

		// the patient id scheme tells submission sets from folders
		String sql = "SELECT rp.* FROM RegistryPackage rp, ExternalIdentifier patId ";
		sqlWhere.append(" WHERE patId.registryobject = rp.id AND (patId.value "+_setParamsMultiValues(PatientId,"patId.value")+") AND "
				+" ((patId.identificationScheme "+_setParams("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446")+" AND rp.status "+_setParams(SubStatus)+") OR "
				+" (patId.identificationScheme "+_setParams("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a")+" AND rp.status "+_setParams(FolStatus)+")) ");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

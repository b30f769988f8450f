/*
 * Builds the single SQL statement for the folder-finding stored queries. Packages are always
 * joined to a classification with a fixed node, and status always filters. The patient, code list
 * and last-update range each add joins or conditions only when given. The text is sql + sqlFrom +
 * sqlWhere, saved with the parameter list as sqlStmt[0].
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FindFolders and FindFoldersForMultiplePatients (patient id optional, several allowed): the
 * folders of the patient(s) that match the given filters. Selects rp.* so that RegistrySQ can turn
 * the '*' into id and status.
 */
public class FindFolders extends AbstractQuery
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
		String[] PatientId = getMatchingAndValue("$XDSFolderPatientId");
		String[] Status = getMatchingAndValue("$XDSFolderStatus");
		String[] CodeList = getMatchingAndValue("$XDSFolderCodeList");
		String[] CodeListScheme = getMatchingAndValue("$XDSFolderCodeListScheme");

		String sql = "SELECT rp.* FROM RegistryPackage rp, Classification fol ";
		sqlWhere.append(" WHERE fol.classifiedObject = rp.id AND fol.classificationNode "+_setParams("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2")
				+" AND rp.status "+_setParams(Status)+" ");

		if(PatientId != null)
		{
			// The patient join goes into sqlFrom rather than the base FROM, so a request without a
			// patient id returns matching folders of any patient; several ids are combined by
			// _setParamsMultiValues.
			sqlFrom.append(",ExternalIdentifier patId");
			sqlWhere.append(" AND patId.registryobject = rp.id AND patId.identificationScheme "+_setParams("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a")
					+" AND (patId.value "+_setParamsMultiValues(PatientId,"patId.value")+") ");
		}
		if(CodeList != null)
		{
			// The code list must first pass the check against its scheme list; its join aliases
			// flCode and flCode_sl stay distinct from the patient alias.
			checkCodeAndScheme(CodeList,CodeListScheme,"$XDSFolderCodeList");
			_createCode(CodeList,"urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5","flCode",CodeListScheme,"flCode_sl","rp");
		}
		String ft = (String)queryParams.get("$XDSFolderLastUpdateTimeFrom");
		String tt = (String)queryParams.get("$XDSFolderLastUpdateTimeTo");
		if(ft != null || tt != null)
			_createTime(ft,tt,"lastUpdateTime",false,"rp");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

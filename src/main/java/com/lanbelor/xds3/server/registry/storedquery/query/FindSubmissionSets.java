/*
 * Builds the single SQL statement for the submission-set-finding stored query. Unlike the folder
 * and multi-patient queries, the patient join is part of the base FROM, so a patient id condition
 * is always written. Source id, content type, submission time and author person add joins or
 * conditions only when given. The statement text is sql + sqlFrom + sqlWhere, saved with the
 * parameter list as sqlStmt[0].
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FindSubmissionSets: the submission sets of the patient that match the given filters. Selects
 * rp.* so that RegistrySQ can turn the '*' into id and status.
 */
public class FindSubmissionSets extends AbstractQuery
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
		String[] PatientId = getMatchingAndValue("$XDSSubmissionSetPatientId");
		String[] Status = getMatchingAndValue("$XDSSubmissionSetStatus");
		String[] SourceId = getMatchingAndValue("$XDSSubmissionSetSourceId");
		String[] AuthorPerson = getMatchingAndValue("$XDSSubmissionSetAuthorPerson");
		String[] ContentType = getMatchingAndValue("$XDSSubmissionSetContentType");
		String[] ContentTypeScheme = getMatchingAndValue("$XDSSubmissionSetContentTypeScheme");

		String sql = "SELECT rp.* FROM RegistryPackage rp, ExternalIdentifier patId ";
		// the patient id scheme is the one of submission sets, so folders are not found
		sqlWhere.append(" WHERE patId.registryobject = rp.id AND patId.identificationScheme "+_setParams("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446")
				+" AND patId.value "+_setParams(PatientId)+" AND rp.status "+_setParams(Status)+" ");

		if(SourceId != null)
		{
			// Source id reuses the ExternalIdentifier table under a second alias, srcId, so it is
			// matched separately from the patient row patId.
			sqlFrom.append(",ExternalIdentifier srcId");
			sqlWhere.append(" AND srcId.registryobject = rp.id AND srcId.identificationScheme "+_setParams("urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832")
					+" AND srcId.value "+_setParams(SourceId)+" ");
		}
		if(ContentType != null)
		{
			checkCodeAndScheme(ContentType,ContentTypeScheme,"$XDSSubmissionSetContentType");
			_createCode(ContentType,"urn:uuid:aa543740-bdda-424e-8c96-df4873be8500","ctCode",ContentTypeScheme,"ctCode_sl","rp");
		}
		// Submission time is read as two single strings. Either bound alone triggers the range,
		// and false is passed as the on-demand flag, as for folders.
		String ft = (String)queryParams.get("$XDSSubmissionSetSubmissionTimeFrom");
		String tt = (String)queryParams.get("$XDSSubmissionSetSubmissionTimeTo");
		if(ft != null || tt != null)
			_createTime(ft,tt,"submissionTime",false,"rp");
		// Author person is applied to rp with its own classification scheme, through the same
		// helper FindDocuments uses for doc.
		if(AuthorPerson != null)
			_createAuthorPerson("rp",AuthorPerson,"urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

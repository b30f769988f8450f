/*
 * Builds the document part of the GetAll query as one SQL statement. The patient join and the
 * status and object-type conditions are always present, while format and confidentiality codes add
 * joins only when given. The text is sql + sqlFrom + sqlWhere, saved with the parameter list as
 * sqlStmt[0].
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * GetAll: the documents of the patient with the given status, type, format and confidentiality
 * codes. Selects doc.* so that RegistrySQ can turn the '*' into id and status.
 */
public class GetAll_Docs extends AbstractQuery
{

	protected void _init()
	{

	}

	public int getResultType()
	{
		return DOCUMENT_RT;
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
		// The patient comes from $patientId, not from $XDSDocumentEntryPatientId as in
		// FindDocuments, and may hold several ids, which _setParamsMultiValues combines.
		String[] PatientId = getMatchingAndValue("$patientId");
		String[] Status = getMatchingAndValue("$XDSDocumentEntryStatus");
		String[] FormatCode = getMatchingAndValue("$XDSDocumentEntryFormatCode");
		String[] FormatCodeScheme = getMatchingAndValue("$XDSDocumentEntryFormatCodeScheme");
		String[] ConfidentialityCode = getMatchingAndValue("$XDSDocumentEntryConfidentialityCode");
		String[] ConfidentialityCodeScheme = getMatchingAndValue("$XDSDocumentEntryConfidentialityCodeScheme");
		String[] DocType = getMatchingAndValue("$XDSDocumentEntryType");
		// Without a type filter the query is limited to the same default object type as
		// FindDocuments.
		if(DocType==null)
			DocType= new String[] {"=","'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"};

		// Both checks run before the null tests below, so they see an absent code as well as a
		// present one.
		checkCodeAndScheme(ConfidentialityCode,ConfidentialityCodeScheme,"$XDSDocumentEntryConfidentialityCode");
		checkCodeAndScheme(FormatCode,FormatCodeScheme,"$XDSDocumentEntryFormatCode");

		String sql = "SELECT doc.* FROM ExtrinsicObject doc, ExternalIdentifier patId ";
		sqlWhere.append(" WHERE patId.registryobject = doc.id AND patId.identificationScheme "+_setParams("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427")
				+" AND (patId.value "+_setParamsMultiValues(PatientId,"patId.value")+") AND doc.status "+_setParams(Status)
				+" AND doc.objectType "+_setParams(DocType)+" ");
		// Each code uses its own alias pair (formCode/formCode_sl, confCode/confCode_sl) so both
		// joins can appear in one statement.
		if(FormatCode != null)
			_createCode(FormatCode,"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d","formCode",FormatCodeScheme,"formCode_sl","doc");
		if(ConfidentialityCode != null)
			_createCode(ConfidentialityCode,"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f","confCode",ConfidentialityCodeScheme,"confCode_sl","doc");

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}
}

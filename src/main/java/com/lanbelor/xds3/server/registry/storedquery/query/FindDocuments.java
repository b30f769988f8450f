/*
 * Builds the single SQL statement for the document-finding stored queries from the request values
 * in queryParams, so setParameters must run before _parse. _parse(Document) starts from the
 * document table. Each filter that is present adds joins to the inherited sqlFrom and conditions
 * to sqlWhere, through the inherited _create* helpers or the two private helpers here. The final
 * text is sql + sqlFrom + sqlWhere, saved with the collected parameter list as sqlStmt[0].
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds3.srv.base.extended.ExtendedMetadata;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FindDocuments, FindDocumentsForMultiplePatients (patient id optional, several allowed) and
 * FindDocumentsByReferenceId: the documents of the patient(s) that match the given filters.
 * Selects doc.* so that RegistrySQ can turn the '*' into id and status.
 */
public class FindDocuments extends AbstractQuery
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

	protected void _parse(HashMap<String, String>associds,Document result) throws Exception
	{
		throw new Exception("Not implemented ! _parse (Element) !!");
	}

	protected void _parseXpath(Element result) throws Exception
	{
		throw new Exception("Not implemented ! _parseXpath (HashMap) !!");
	}

	// code parameter and its classification scheme
	private static final String[] CODES = {
		"$XDSDocumentEntryClassCode","urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a",
		"$XDSDocumentEntryTypeCode","urn:uuid:f0306f51-975f-434e-a61c-c59651d33983",
		"$XDSDocumentEntryPracticeSettingCode","urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead",
		"$XDSDocumentEntryHealthcareFacilityTypeCode","urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1",
		"$XDSDocumentEntryEventCodeList","urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4",
		"$XDSDocumentEntryConfidentialityCode","urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f",
		"$XDSDocumentEntryFormatCode","urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d",
	};

	protected void _parse(Document results) throws Exception
	{
		String[] PatientId = getMatchingAndValue("$XDSDocumentEntryPatientId");
		String[] Status = getMatchingAndValue("$XDSDocumentEntryStatus");
		String[] DocType = getMatchingAndValue("$XDSDocumentEntryType");
		String[] AuthorPerson = getMatchingAndValue("$XDSDocumentEntryAuthorPerson");
		String[] Availability = getMatchingAndValue("$XDSDocumentEntryDocumentAvailability");
		String[] RefIds = getMatchingAndValue("$XDSDocumentEntryReferenceIdList");

		// Without an explicit type filter the query is limited to this default object type, and
		// isOnDemand is then derived from whichever type list is in force.
		if(DocType==null)
			DocType= new String[] {"=","'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'"};
		boolean isOnDemand = isOnDemandDocQueryFilter(DocType);

		String sql = "SELECT doc.* FROM ExtrinsicObject doc ";
		sqlWhere.append(" WHERE doc.objectType "+_setParams(DocType)+" AND doc.status "+_setParams(Status)+" ");

		// FindDocumentsForMultiplePatients may leave the patient out
		if(PatientId != null)
		{
			sqlFrom.append(",ExternalIdentifier patId");
			sqlWhere.append(" AND patId.registryobject = doc.id AND patId.identificationScheme "+_setParams("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427")
					+" AND (patId.value "+_setParamsMultiValues(PatientId,"patId.value")+") ");
		}

		// Walks CODES in key/scheme pairs: with 14 entries, i takes 0, 2, ..., 12. For i=2, the
		// key $XDSDocumentEntryTypeCode is joined with scheme CODES[3] under table alias code2,
		// and using the index keeps every alias distinct within one statement.
		for(int i=0;i<CODES.length;i+=2)
			_createCodeParam(CODES[i],CODES[i+1],"code"+i);

		_createTimeParam("$XDSDocumentEntryCreationTimeFrom","$XDSDocumentEntryCreationTimeTo","creationTime",isOnDemand);
		_createTimeParam("$XDSDocumentEntryServiceStartTimeFrom","$XDSDocumentEntryServiceStartTimeTo","serviceStartTime",isOnDemand);
		_createTimeParam("$XDSDocumentEntryServiceStopTimeFrom","$XDSDocumentEntryServiceStopTimeTo","serviceStopTime",isOnDemand);

		if(AuthorPerson != null)
			_createAuthorPerson("doc",AuthorPerson,"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");

		_createSlotQuery(Availability,"avail","documentAvailability");
		_createReferenceIdListQuery(RefIds,"refId");

		// extended slot names ($XDSDocumentEntryStudyInstanceUID -> slot studyInstanceUID)
		Vector<String> names = ExtendedMetadata.getExSlotNames(ident);
		Vector<String> sqNames = ExtendedMetadata.getExSQSlotNames(ident);
		for(int i=0;i<sqNames.size();i++)
		{
			// names and sqNames are read at the same index, so the query value $<sqName> filters
			// the slot at the same position in names; the aliases ext0, ext1, ... keep these joins
			// apart.
			_createSlotQuery(getMatchingAndValue("$"+sqNames.elementAt(i)),"ext"+i,names.elementAt(i));
		}

		sqlStmt=new PrepareSQLData[1];
		sqlStmt[0]=new PrepareSQLData(sql+sqlFrom.toString()+sqlWhere.toString(),getPrepareStmtQueryParamsList());
	}

	private void _createCodeParam(String key, String scheme, String tabl) throws Exception
	{
		// No value for the key means no join for this code. Otherwise its scheme comes from the
		// key plus Scheme, e.g. $XDSDocumentEntryClassCodeScheme, and is checked against the codes
		// before the join is built, with the slot alias being the table alias plus _sl.
		String[] code = getMatchingAndValue(key);
		if(code == null) return;
		String[] codingScheme = getMatchingAndValue(key+"Scheme");
		checkCodeAndScheme(code,codingScheme,key);
		_createCode(code,scheme,tabl,codingScheme,tabl+"_sl","doc");
	}

	private void _createTimeParam(String fromKey, String toKey, String slotName, boolean isOnDemand)
	{
		// Both bounds are read as single strings, and the range is skipped only when both are
		// missing, so a single bound is still passed on with the other as null.
		String ft = (String)queryParams.get(fromKey);
		String tt = (String)queryParams.get(toKey);
		if(ft == null && tt == null) return;
		_createTime(ft,tt,slotName,isOnDemand,"doc");
	}
}

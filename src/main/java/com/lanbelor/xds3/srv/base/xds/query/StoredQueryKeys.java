/*
 * Builds, once at class load, a static registry of stored query parameters. For each query
 * identifier, a table of name-and-two-flag triples goes through _initValues, which records every
 * triple in queryFieldDef and appends the name with a "$" prefix to v3QueryKeys. CodeAndSchemesH
 * separately pairs each coded parameter with its companion scheme parameter, in the same "$" form.
 * All three collections are public statics filled by the static block, so they are complete before
 * any other class reads them, and nothing here clears or rebuilds them.
 */
package com.lanbelor.xds3.srv.base.xds.query;

import java.util.HashMap;
import java.util.Vector;

public class StoredQueryKeys
{
	/**
	 * Gains one entry per triple across every table, in registration order, so a name used by
	 * several queries, such as "$MetadataLevel", appears once for each such query; the first table
	 * alone adds 27 entries.
	 */
	static public Vector<String> v3QueryKeys = new Vector<String>();

	/**
	 * Each add call passes the query identifier along with the triple, so the same name is
	 * registered under many identifiers with different flags, as XDSDocumentEntryPatientId is with
	 * R and "-" in one table and O and M in another.
	 */
	public static final QueryFieldDefContainer  queryFieldDef	= new QueryFieldDefContainer();

	// multiv holds triples: parameter name followed by its two usage flags
	private static void _initValues(String queryID, String[] multiv)
	{
		// Steps by three so i always points at a name and i+1, i+2 at its flags. The array length
		// must be a multiple of three, or the last pass reads past the end and throws
		// ArrayIndexOutOfBoundsException. A two-triple array of length 6 runs with i = 0 and i =
		// 3.
		for(int i = 0; i<multiv.length; i+=3)
		{
			queryFieldDef.add(queryID, multiv[i], multiv[i+1], multiv[i+2]);
			// The "$" prefix gives the same spelling used by the keys and values of
			// CodeAndSchemesH.
			v3QueryKeys.addElement("$"+multiv[i]);
		}
	}

	/**
	 * Maps a coded parameter to its scheme parameter; each value is the key with "Scheme"
	 * appended, e.g. "$XDSFolderCodeList" to "$XDSFolderCodeListScheme". Nine codes are listed,
	 * all put before any query table is registered.
	 */
	public static HashMap<String, String> CodeAndSchemesH	= new HashMap<String, String>();

	/**
	 * Runs after the field initializers above, since static initialization follows textual order,
	 * so v3QueryKeys and queryFieldDef already exist when _initValues is first called; if this
	 * block ran before their declarations, the calls would hit null.
	 */
	static
	{
		// createHash
		CodeAndSchemesH.put("$XDSDocumentEntryClassCode","$XDSDocumentEntryClassCodeScheme");
		CodeAndSchemesH.put("$XDSDocumentEntryPracticeSettingCode","$XDSDocumentEntryPracticeSettingCodeScheme");
		CodeAndSchemesH.put("$XDSDocumentEntryHealthcareFacilityTypeCode","$XDSDocumentEntryHealthcareFacilityTypeCodeScheme");
		CodeAndSchemesH.put("$XDSDocumentEntryEventCodeList","$XDSDocumentEntryEventCodeListScheme");
		CodeAndSchemesH.put("$XDSDocumentEntryConfidentialityCode","$XDSDocumentEntryConfidentialityCodeScheme");
		CodeAndSchemesH.put("$XDSFolderCodeList","$XDSFolderCodeListScheme");
		CodeAndSchemesH.put("$XDSDocumentEntryFormatCode","$XDSDocumentEntryFormatCodeScheme");

		CodeAndSchemesH.put("$XDSDocumentEntryTypeCode","$XDSDocumentEntryTypeCodeScheme");
		CodeAndSchemesH.put("$XDSSubmissionSetContentType","$XDSSubmissionSetContentTypeScheme");

		// initValues
		String id;
		String[] multi;

		id			="urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
		// Trailing commas in these initializers add no element, so this table still holds 27
		// triples in 81 entries and the step-by-three loop ends cleanly.
		multi	= new String[]
				{
						"XDSDocumentEntryPatientId","R","-",
						"XDSDocumentEntryTypeCode","O","M",
						"XDSDocumentEntryTypeCodeScheme","O","M",
						"XDSDocumentEntryClassCode","O","M",
						"XDSDocumentEntryClassCodeScheme","O","M",
						"XDSDocumentEntryPracticeSettingCode","O","M",
						"XDSDocumentEntryPracticeSettingCodeScheme","O","M",
						"XDSDocumentEntryCreationTimeFrom","O","S",
						"XDSDocumentEntryCreationTimeTo","O","S",
						"XDSDocumentEntryServiceStartTimeFrom","O","S",
						"XDSDocumentEntryServiceStartTimeTo","O","S",
						"XDSDocumentEntryServiceStopTimeFrom","O","S",
						"XDSDocumentEntryServiceStopTimeTo","O","S",
						"XDSDocumentEntryHealthcareFacilityTypeCode","O","M",
						"XDSDocumentEntryHealthcareFacilityTypeCodeScheme","O","M",
						"XDSDocumentEntryEventCodeList","O","M",
						"XDSDocumentEntryEventCodeListScheme","O","M",
						"XDSDocumentEntryConfidentialityCode","O","M",
						"XDSDocumentEntryConfidentialityCodeScheme","O","M",
						"XDSDocumentEntryFormatCode","O","M",
						"XDSDocumentEntryFormatCodeScheme","O","M",

						"XDSDocumentEntryStatus","R","M",
						"XDSDocumentEntryType","O","M",
						"XDSDocumentEntryDocumentAvailability","O","M",
						"MetadataLevel","O","S",
						"XDSDocumentEntryReferenceIdList","R","M",
						"XDSDocumentEntryAuthorPerson","O","M",
				};
		_initValues(id,multi);

		// Differs from the table above only in the second-to-last triple: OwnDocumentSetId,
		// optional, replaces the required XDSDocumentEntryReferenceIdList.
		id			="urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
		multi	= new String[]
				{
						"XDSDocumentEntryPatientId","R","-",
						"XDSDocumentEntryTypeCode","O","M",
						"XDSDocumentEntryTypeCodeScheme","O","M",
						"XDSDocumentEntryClassCode","O","M",
						"XDSDocumentEntryClassCodeScheme","O","M",
						"XDSDocumentEntryPracticeSettingCode","O","M",
						"XDSDocumentEntryPracticeSettingCodeScheme","O","M",
						"XDSDocumentEntryCreationTimeFrom","O","S",
						"XDSDocumentEntryCreationTimeTo","O","S",
						"XDSDocumentEntryServiceStartTimeFrom","O","S",
						"XDSDocumentEntryServiceStartTimeTo","O","S",
						"XDSDocumentEntryServiceStopTimeFrom","O","S",
						"XDSDocumentEntryServiceStopTimeTo","O","S",
						"XDSDocumentEntryHealthcareFacilityTypeCode","O","M",
						"XDSDocumentEntryHealthcareFacilityTypeCodeScheme","O","M",
						"XDSDocumentEntryEventCodeList","O","M",
						"XDSDocumentEntryEventCodeListScheme","O","M",
						"XDSDocumentEntryConfidentialityCode","O","M",
						"XDSDocumentEntryConfidentialityCodeScheme","O","M",
						"XDSDocumentEntryFormatCode","O","M",
						"XDSDocumentEntryFormatCodeScheme","O","M",
						"XDSDocumentEntryStatus","R","M",
						"XDSDocumentEntryType","O","M",
						"XDSDocumentEntryDocumentAvailability","O","M",
						"MetadataLevel","O","S",
						"OwnDocumentSetId","O","M",
						"XDSDocumentEntryAuthorPerson","O","M",
				};
		_initValues(id,multi);

		// same parameters as the previous query
		String idv;
		// Reuses the array still held by multi, so this identifier gets exactly the same 27
		// triples as the one before; the call must stay ahead of the reassignment below, or it
		// would register the next table instead.
		idv			="urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66";
		_initValues(idv,multi);

		// Same document entry parameters as the previous tables minus the ReferenceIdList or
		// OwnDocumentSetId slot, and here XDSDocumentEntryPatientId is optional with M instead of
		// required with "-".
		id = "urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f";
		multi = new String[]
				{
						"XDSDocumentEntryPatientId","O","M",
						"XDSDocumentEntryTypeCode","O","M",
						"XDSDocumentEntryTypeCodeScheme","O","M",
						"XDSDocumentEntryClassCode","O","M",
						"XDSDocumentEntryClassCodeScheme","O","M",
						"XDSDocumentEntryPracticeSettingCode","O","M",
						"XDSDocumentEntryPracticeSettingCodeScheme","O","M",
						"XDSDocumentEntryCreationTimeFrom","O","S",
						"XDSDocumentEntryCreationTimeTo","O","S",
						"XDSDocumentEntryServiceStartTimeFrom","O","S",
						"XDSDocumentEntryServiceStartTimeTo","O","S",
						"XDSDocumentEntryServiceStopTimeFrom","O","S",
						"XDSDocumentEntryServiceStopTimeTo","O","S",
						"XDSDocumentEntryHealthcareFacilityTypeCode","O","M",
						"XDSDocumentEntryHealthcareFacilityTypeCodeScheme","O","M",
						"XDSDocumentEntryEventCodeList","O","M",
						"XDSDocumentEntryEventCodeListScheme","O","M",
						"XDSDocumentEntryConfidentialityCode","O","M",
						"XDSDocumentEntryConfidentialityCodeScheme","O","M",
						"XDSDocumentEntryFormatCode","O","M",
						"XDSDocumentEntryFormatCodeScheme","O","M",
						"XDSDocumentEntryStatus","R","M",
						"XDSDocumentEntryType","O","M",
						"XDSDocumentEntryDocumentAvailability","O","M",
						"MetadataLevel","O","S",
						"XDSDocumentEntryAuthorPerson","O","M"
				};
		_initValues(id,multi);
		
		// Combines the eight submission set parameters with the document entry list of the
		// previous table; XDSDocumentEntryStatus is the only required one, and both patient ids
		// take S.
		id = "urn:uuid:5BE09E2B-47E3-40AF-8F1E-7D84A9461E1F";
		multi = new String[]
				{
						//Submission Set parameters
						"XDSSubmissionSetPatientId","O","S",
						"XDSSubmissionSetSourceId","O","M",
						"XDSSubmissionSetSubmissionTimeFrom","O","S",
						"XDSSubmissionSetSubmissionTimeTo","O","S",
						"XDSSubmissionSetAuthorPerson","O","S",
						"XDSSubmissionSetContentType","O","M",
						"XDSSubmissionSetContentTypeScheme","O","M",
						"XDSSubmissionSetStatus","O","M",
						//Document Entry parameters
						"XDSDocumentEntryPatientId","O","S",
						"XDSDocumentEntryTypeCode","O","M",
						"XDSDocumentEntryTypeCodeScheme","O","M",
						"XDSDocumentEntryClassCode","O","M",
						"XDSDocumentEntryClassCodeScheme","O","M",
						"XDSDocumentEntryPracticeSettingCode","O","M",
						"XDSDocumentEntryPracticeSettingCodeScheme","O","M",
						"XDSDocumentEntryCreationTimeFrom","O","S",
						"XDSDocumentEntryCreationTimeTo","O","S",
						"XDSDocumentEntryServiceStartTimeFrom","O","S",
						"XDSDocumentEntryServiceStartTimeTo","O","S",
						"XDSDocumentEntryServiceStopTimeFrom","O","S",
						"XDSDocumentEntryServiceStopTimeTo","O","S",
						"XDSDocumentEntryHealthcareFacilityTypeCode","O","M",
						"XDSDocumentEntryHealthcareFacilityTypeCodeScheme","O","M",
						"XDSDocumentEntryEventCodeList","O","M",
						"XDSDocumentEntryEventCodeListScheme","O","M",
						"XDSDocumentEntryConfidentialityCode","O","M",
						"XDSDocumentEntryConfidentialityCodeScheme","O","M",
						"XDSDocumentEntryFormatCode","O","M",
						"XDSDocumentEntryFormatCodeScheme","O","M",
						"XDSDocumentEntryStatus","R","M",
						"XDSDocumentEntryType","O","M",
						"XDSDocumentEntryDocumentAvailability","O","M",
						"MetadataLevel","O","S",
						"XDSDocumentEntryAuthorPerson","O","M"
				};

		_initValues(id,multi);

		// The same eight submission set parameters as above, but the patient id becomes R with "-"
		// and the status becomes required.
		id = "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9";
		//Submission Set parameters
		multi = new String[]
				{
						"XDSSubmissionSetPatientId","R","-",
						"XDSSubmissionSetSourceId","O","M",
						"XDSSubmissionSetSubmissionTimeFrom","O","S",
						"XDSSubmissionSetSubmissionTimeTo","O","S",
						"XDSSubmissionSetAuthorPerson","O","S",
						"XDSSubmissionSetContentType","O","M",
						"XDSSubmissionSetContentTypeScheme","O","M",
						"XDSSubmissionSetStatus","R","M",
				};

		_initValues(id,multi);

		// Folder table with required patient id and status. In every table here, the "-" second
		// flag appears only together with R, and only on a patient id parameter.
		id = "urn:uuid:958f3006-baad-4929-a4de-ff1114824431";
		multi = new String[]
				{
						"XDSFolderPatientId","R","-",
						"XDSFolderLastUpdateTimeFrom","O","S",
						"XDSFolderLastUpdateTimeTo","O","S",
						"XDSFolderCodeList","O","M",
						"XDSFolderCodeListScheme","O","M",
						"MetadataLevel","O","S",
						"XDSFolderStatus","R","M",
				};

		_initValues(id,multi);

		// Unlike the previous folder table, the patient id is optional with M, while the code list
		// and its scheme become required.
		id = "urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df";
		multi = new String[]
				{
						"XDSFolderPatientId","O","M",
						"XDSFolderLastUpdateTimeFrom","O","S",
						"XDSFolderLastUpdateTimeTo","O","S",
						"XDSFolderCodeList","R","M",
						"XDSFolderCodeListScheme","R","M",
						"MetadataLevel","O","S",
						"XDSFolderStatus","R","M",
				};
		_initValues(id,multi);

		// Uses the lower-case name patientId rather than a prefixed one, so v3QueryKeys receives
		// "$patientId"; the three status parameters are all required here.
		id = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
		multi = new String[]
				{
								"patientId","R","-",
								"XDSDocumentEntryStatus","R","M",
								"XDSSubmissionSetStatus","R","M",
								"XDSFolderStatus","R","M",
								"XDSDocumentEntryFormatCode","O","M",
								"XDSDocumentEntryFormatCodeScheme","O","M",
								"XDSDocumentEntryConfidentialityCode","O","M",
								"XDSAssociationStatus","O","M",
								"MetadataLevel","O","S",
								"XDSDocumentEntryType","O","M",
								"OwnDocumentSetId","O","M",
								"XDSDocumentEntryConfidentialityCodeScheme","O","M",
				};
		_initValues(id,multi);

		// Every parameter in this table and the next is optional; they select documents or folders
		// by entry UUID, unique id or logical ID.
		id = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
		multi = new String[]
				{
						"XDSDocumentEntryEntryUUID","O","M",
						"XDSDocumentEntryUniqueId","O","M",
						"MetadataLevel","O","S",
						"XDSDocumentEntryLogicalID","O","M",
				};
		_initValues(id,multi);

		id = "urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4";
		multi = new String[]
						{
								"XDSFolderEntryUUID","O","M",
								"XDSFolderUniqueId","O","M",
								"MetadataLevel","O","S",
								"XDSFolderLogicalID","O","M"
						};
		_initValues(id,multi);

		// uuid is the only required parameter, flagged M.
		id = "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155";
		multi = new String[]
						{
								"uuid","R","M",
								"MetadataLevel","O","S",
								"XDSAssociationStatus","O","M",
						};
		_initValues(id,multi);

		id = "urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a";
		multi = new String[]
						{
								"XDSDocumentEntryEntryUUID","O","M",
								"XDSDocumentEntryUniqueId","O","M",
								"XDSAssociationStatus","O","M",
								"MetadataLevel","O","S",
						};
		_initValues(id,multi);

		// Smallest table: two triples, so _initValues runs with i = 0 and i = 3 only.
		id = "urn:uuid:51224314-5390-4169-9b91-b1980040715a";
		multi = new String[]
				{
						"uuid","R","M",
						"MetadataLevel","O","S",
				};
		_initValues(id,multi);

		// The submission set identifiers take S while the document entry filters take M; nothing
		// in this table is required.
		id = "urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83";
		multi = new String[]
						{
								"XDSSubmissionSetEntryUUID","O","S",
								"XDSSubmissionSetUniqueId","O","S",
								"XDSDocumentEntryFormatCode","O","M",
								"XDSDocumentEntryFormatCodeScheme","O","M",
								"XDSDocumentEntryConfidentialityCode","O","M",
								"XDSDocumentEntryConfidentialityCodeScheme","O","M",
								"XDSDocumentEntryType","O","M",
								"MetadataLevel","O","S",
						};
		_initValues(id,multi);

		// Folder counterpart of the table above, with XDSAssociationStatus added.
		id= "urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7";
		multi = new String[]
				{
						"XDSFolderEntryUUID","O","S",
						"XDSFolderUniqueId","O","S",
								"XDSDocumentEntryFormatCode","O","M",
								"XDSDocumentEntryFormatCodeScheme","O","M",
								"XDSDocumentEntryConfidentialityCode","O","M",
								"XDSDocumentEntryConfidentialityCodeScheme","O","M",
								"XDSAssociationStatus","O","M",
								"XDSDocumentEntryType","O","M",
								"MetadataLevel","O","S",
				};
		_initValues(id,multi);

		id = "urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578";
		multi = new String[]
						{
							"XDSDocumentEntryEntryUUID","O","S",
							"XDSDocumentEntryUniqueId","O","S",
							"XDSAssociationStatus","O","M",
							"MetadataLevel","O","S",
						};
		_initValues(id,multi);

		// Same as the table above plus XDSDocumentEntryType and the required AssociationTypes.
		id = "urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6";
		multi = new String[]
				{
						"XDSDocumentEntryEntryUUID","O","S",
							"XDSDocumentEntryUniqueId","O","S",
							"AssociationTypes","R","M",
							"XDSAssociationStatus","O","M",
							"XDSDocumentEntryType","O","M",
							"MetadataLevel","O","S",
				};
		_initValues(id,multi);
	}
}

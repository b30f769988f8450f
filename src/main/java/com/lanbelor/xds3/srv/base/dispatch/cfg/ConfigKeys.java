/*
 * Defines configuration key names as public static String constants and lists them through
 * reflection. getConfigKeys reads every declared field's static value and returns all values
 * except the seven servlet-config keys. Because of this, any new String constant added here joins
 * that list automatically. ConfigCheck reads properties through these constants.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import java.lang.reflect.Field;
import java.util.Vector;

public class ConfigKeys {

	// Servlet-Config, in getConfigKeys ausgenommen
	public final static String localnode = new String("localnode");
	public final static String localport = new String("localport");
	public final static String localscheme = new String("localscheme");
	public final static String name = new String("name");
	public final static String id = new String("id");
	/**
	 * The field name differs from its key: urlpattern holds 'url-pattern', and properties must use
	 * the string value.
	 */
	public final static String urlpattern = new String("url-pattern");
	public final static String localurl = new String("localurl");

	// liefert alle Key-Werte ausser der Servlet-Config
	public static Vector<String> getConfigKeys() throws Exception {
		// The result follows getDeclaredFields order, which the platform does not promise to be
		// declaration order. Field.get ignores its object argument for static fields, so new
		// Object() only fills the parameter. Every field is cast to String, so a non-String field
		// here would make the call throw ClassCastException. Exclusion compares values with
		// equals, so any other constant with the text of an excluded key would be dropped as well.
		final Vector<String> v = new Vector<String>();
		final Field[] keys = ConfigKeys.class.getDeclaredFields();
		for (int i = 0; i < keys.length; i++) {
			final String name = (String) keys[i].get(new Object());
			if (name != null && !name.equals(localnode) && !name.equals(localport) && !name.equals(localscheme) && !name.equals(ConfigKeys.name) && !name.equals(id)
					&& !name.equals(urlpattern) && !name.equals(localurl)) {
				v.addElement(name);
			}
		}
		return v;
	}

	/**
	 * ConfigCheck rejects the exact value 'false' for setObjectIDs or setHomeId when
	 * forwardSubmitURL is set.
	 */
	public final static String setObjectIDs = new String("setObjectIDs");
	public final static String setHomeId = new String("setHomeId");
	/**
	 * Holds 'localDomainID', which ConfigCheck requires to be non-empty.
	 */
	public final static String xdsdomainID = new String("localDomainID");
	public final static String oidRoot = new String("oidRoot");
	public final static String oidOrg = new String("oidOrg");
	public final static String oidUniqueIdentPart = new String("oidUniqueIdentPart");
	public final static String oid = new String("oid");
	/**
	 * Must start with 'urn:oid:' followed by a valid OID, and is required when setHomeId is
	 * 'true'.
	 */
	public final static String homeCommunityID = new String("homeCommunityID");
	public final static String xdsCheckNotAllowedSlots = new String("xdsCheckNotAllowedSlots");
	public final static String useFastGetAll = new String("useFastGetAll");
	public final static String checkPatientID = new String("checkPatientID");
	public final static String queryallAssocPackageCnt = new String("queryallAssocPackageCnt");
	public final static String useAuthorPersonCaseInsensitive = new String("useAuthorPersonCaseInsensitive");
	public final static String queryallAssocFilteredWhere = new String("queryallAssocFilteredWhere");
	public final static String extendedSlotNames = new String("extendedSlotNames");
	public final static String deleteSqlRowNumString = new String("deleteSqlRowNumString");
	public final static String combinedQueryCacheSql = new String("combinedQueryCacheSql");
	public final static String checkIfIdentifiablesExist = new String("checkIfIdentifiablesExist");
	public final static String checkApproved = new String("checkApproved");
	/**
	 * When metadataServiceURL is set, this must start with sourcePatientId#, authorInstitution# or
	 * sourceId#, and it is mandatory together with forwardSubmitURL.
	 */
	public final static String filter = new String("filter");
	public final static String allowSubmitDublicateDocUniqueID = new String("allowSubmitDublicateDocUniqueID");
	public final static String useDocumentEntryCreationTimeAsContainer = new String("useDocumentEntryCreationTimeAsContainer");
	public final static String SunStorageTekNode = new String("SunStorageTekNode");
	public final static String SunStorageTekPort = new String("SunStorageTekPort");
	public final static String SunStorageTekNodeCompareAfterWrite = new String("SunStorageTekNodeCompareAfterWrite");
	public final static String xdsRemoveNotAllowedSlots = new String("xdsRemoveNotAllowedSlots");

	public final static String xdsDocumentMetadataPublishURL = new String("xdsDocumentMetadataPublishURL");
	/**
	 * May not be combined with a non-empty parent and may not equal forwardSubmitURL.
	 */
	public final static String metadataServiceURL = new String("metadataServiceURL");
	public final static String forwardConfigToMetadataServiceURL = new String("forwardConfigToMetadataServiceURL");
	public final static String parent = new String("parent");

	public final static String forwardSubmitURL = new String("forwardSubmitURL");
	public final static String forwardSubmitAsync = new String("forwardSubmitAsync");

	public final static String repositoryUID = new String("repositoryUID");
	/**
	 * The field name trace holds the key 'writeTraceFile'. Likewise, onlyMtomWithoutXOP below
	 * holds 'onlyMtomWithoutXop', differing in case.
	 */
	public final static String trace = new String("writeTraceFile");
	public final static String onlyMtomWithoutXOP = new String("onlyMtomWithoutXop");
	/**
	 * Must parse as an integer when documentDataSource is set; the value 1 triggers the write test
	 * of documentFilesystemContainer.
	 */
	public final static String documentStoreMode = new String("documentStoreMode");
	public final static String HCAPLoginValue = new String("HCAPLoginValue");

	public final static String cryptDocument = new String("cryptDocument");
	public final static String cryptDBKey = new String("cryptDBKey");

	public final static String errorMailServer = new String("errorMailServer");
	public final static String errorMailAddress = new String("errorMailAddress");
	public final static String errorMailUser = new String("errorMailUser");
	public final static String errorMailPwd = new String("errorMailPwd");
	/**
	 * keystoreFile and truststoreFile must name existing files when set, and both are required
	 * when localscheme is https.
	 */
	public final static String keystoreFile = new String("keystoreFile");
	public final static String keystorePass = new String("keystorePass");
	public final static String truststoreFile = new String("truststoreFile");
	public final static String truststorePass = new String("truststorePass");
	public final static String saveSubmitResponseToDB = new String("saveSubmitResponseToDB");

	public final static String startASYNCService = new String("startASYNCService");
	/**
	 * The field name startDSBUService holds the key 'startDSUBService'.
	 */
	public final static String startDSBUService = new String("startDSUBService");

	public final static String xsdRequestVerification = new String("xsdRequestVerification");

	// METADATA
	public final static String documentDataSource = new String("documentDataSource");
	/**
	 * When documentDataSource or xdsMetadataDatasource is set, ConfigCheck looks the name up in
	 * JNDI; a document data source also requires repositoryUID and documentStoreMode.
	 */
	public final static String xdsMetadataDatasource = new String("xdsMetadataDatasource");

	public final static String createAuditLogs = new String("createAuditLogs");

	// Configuration for asynchronous Forward
	public final static String asyncMaxRetries = new String("asyncMaxRetries");
	public final static String asyncBlockingErrors = new String("asyncBlockingErrors");
	public final static String asyncIgnoreErrors = new String("asyncIgnoreErrors");
	public final static String asyncDelay = new String("asyncDelay");

	public final static String createODDforADTDomain = new String("createODDforADTDomain");
	public final static String fileNameODDonADT = new String("fileNameODDonADT");
	/**
	 * Required only when documentStoreMode is 1; ConfigCheck creates a 'test' subdirectory under
	 * it for its write probe.
	 */
	public final static String documentFilesystemContainer = new String("documentFilesystemContainer");

	public final static String pixDeviceID = new String("pixDeviceID");
	public final static String pixManagerURL = new String("pixManagerURL");

	public final static String xdsDomainIndicator = new String("xdsDomainIndicator");

	public final static String sendPixNotification = new String("sendPixNotification");

	public final static String overwriteChildHostName = new String("overwriteChildHostName");

	// use Compression for Query cache entries
	public final static String compressQueryCache = new String("compressQueryCache");

	// statistic to DB
	public final static String createStatistic = new String("createStatistic");

	public final static String createRunnable = new String("createRunnable");

	// datasource name to modify database
	public final static String documentModifyDataSource = new String("documentModifyDataSource");
	/**
	 * Modify data sources are looked up only when their matching main data source is also set.
	 */
	public final static String xdsMetadataModifyDatasource = new String("xdsMetadataModifyDatasource");

	// maximum slot values for one standard update
	public final static String sqlMaxSlotValueInserts = new String("sqlMaxSlotValueInserts");

	public final static String checkDBTablesDuringStartup = new String("checkDBTablesDuringStartup");

	// Test if writeOnlyOnce File-system
	public final static String writeOnlyOnceFS = new String("writeOnlyOnceFS");

	public final static String forwardSecurityToken = new String("forwardSecurityToken");

	public final static String verifySecurityToken = new String("verifySecurityToken");
	public final static String verifySecurityTokenForHL7V3 = new String("verifySecurityTokenForHL7V3");

	public final static String A1SecureFileService = new String("A1SecureFileService");
	public final static String A1SecureFilePath = new String("A1SecureFilePath");
	public final static String A1SecureFileDatePath = new String("A1SecureFileDatePath");

	public final static String A1SecureFileServiceCompareAfterWrite = new String("A1SecureFileServiceCompareAfterWrite");

	public final static String redirectDsubNotify = new String("redirectDsubNotify");

	public final static String deleteDocumentFromRepo = new String("deleteDocumentFromRepo");

	public final static String redirectXPIDMURequest = new String("redirectXPIDMURequest");

	public final static String splitSQ_SqlByMoreThan900Values = new String("splitSQ_SqlByMoreThan900Values");

}

/*
 * Validates XDS server configuration held in Properties objects and throws an Exception naming the
 * offending key on the first problem found. checkMap rejects repeated id or name values among the
 * local-system property sets and the ExternalSystem vector. checkCFG checks one local system's
 * properties: required keys, JNDI data sources through _checkDS, repository storage through
 * _checkFS, key and trust store files, and dependent settings. The static flag checkDSB is cleared
 * by setCheckDSOFF and then disables the JNDI lookups for all later calls. checkCFG may also write
 * writeOnlyOnceFS back into the properties.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.util.OIDFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ConfigCheck {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Returns null when the key is absent or its value is only whitespace. A non-blank value is
	 * returned untrimmed, so ' x ' keeps its spaces. The cast expects a String, since
	 * Properties.get can return any stored object.
	 */
	private static String _getStringValue(final String key, final Properties prop) throws Exception {
		final String tmp = (String) prop.get(key);
		if (null == tmp || tmp.trim().length() == 0) {
			return null;
		}
		return tmp;
	}

	/**
	 * Throws when the value is missing or exactly empty. No trim is applied here, unlike
	 * _getStringValue, so a value of only spaces passes. A non-empty extxt is appended in square
	 * brackets as a configuration example.
	 */
	private static void _checkIfStringValueEmpty(final String key, final Properties prop, final String extxt) throws Exception {
		String txt = "";
		if (null != extxt && extxt.length() > 0) {
			txt = "[" + extxt + "]";
		}
		final String tmp = (String) prop.get(key);
		if (null == tmp || tmp.length() == 0) {
			throw new Exception("XDS Config Error: Value for Config Key '" + key + "' not configured " + txt + "! ");
		}
	}

	/**
	 * Each map entry is counted against every entry, itself included, so a count of 1 is normal
	 * and only a count above 1 is a duplicate. Against localSystemsV any match at all fails. The
	 * second pass repeats the self-inclusive count within localSystemsV. Both passes are quadratic
	 * in entry count. Every compared id and name is dereferenced, so each entry is expected to
	 * carry both.
	 */
	public static void checkMap(final HashMap<String, Properties> map, Vector<ExternalSystem> localSystemsV) throws Exception {
		Iterator<String> it = map.keySet().iterator();

		/** Vergleiche local <-> local und local <-> external */
		while (it.hasNext()) {
			String key = it.next();
			Properties prop = map.get(key);
			String id = prop.getProperty(ConfigKeys.id);
			String name = prop.getProperty(ConfigKeys.name);

			// Example: with ids 1, 2, 1 in the map, each entry with id 1 counts 2 and the method
			// throws.
			int foundcntID = 0;
			int foundcntName = 0;
			// interner vergleich
			Iterator<String> it2 = map.keySet().iterator();
			while (it2.hasNext()) {
				String key2 = it2.next();
				Properties prop2 = map.get(key2);
				String id2 = prop2.getProperty(ConfigKeys.id);
				String name2 = prop2.getProperty(ConfigKeys.name);
				if (id2.equals(id)) {
					foundcntID++;
				}
				if (name2.equals(name)) {
					foundcntName++;
				}
			}
			if (foundcntID > 1) {
				throw new Exception("XDS Config Error: More than one <LocalSystem> with the same " + ConfigKeys.id
						+ " value found (" + id + ")");
			}
			if (foundcntName > 1) {
				throw new Exception("XDS Config Error: More than one <LocalSystem> with the same " + ConfigKeys.name
						+ " value found (" + name + ")");
			}

			// The counters are reset because the external comparison uses a threshold of 0, not 1.
			foundcntID = 0;
			foundcntName = 0;
			// externer vergleich
			Enumeration<ExternalSystem> en = localSystemsV.elements();
			while (en.hasMoreElements()) {
				final ExternalSystem system = en.nextElement();
				final String id2 = system.getId();
				final String name2 = system.getName();
				if (id2.equals(id)) {
					foundcntID++;
				}
				if (name2.equals(name)) {
					foundcntName++;
				}
			}

			if (foundcntID > 0) {
				throw new Exception("XDS Config Error: Value for " + ConfigKeys.id + " found more than once (" + id + ")");
			}

			if (foundcntName > 0) {
				throw new Exception("XDS Config Error: Value for " + ConfigKeys.name + " found more than once (" + name
						+ ")");
			}
		}

		/** Vergleiche external <-> external */
		Enumeration<ExternalSystem> en = localSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			String id = system.getId();
			String name = system.getName();

			int foundcntID = 0;
			int foundcntName = 0;
			// interner vergleich
			Enumeration<ExternalSystem> en2 = localSystemsV.elements();
			// The outer system also meets itself in this loop, hence the threshold of 1 below.
			while (en2.hasMoreElements()) {
				final ExternalSystem system2 = en2.nextElement();
				String id2 = system2.getId();
				String name2 = system2.getName();
				if (id.equals(id2)) {
					foundcntID++;
				}
				if (name.equals(name2)) {
					foundcntName++;
				}
			}
			if (foundcntID > 1) {
				throw new Exception("XDS Config Error: More than one <externalSystems> with the same " + ConfigKeys.id
						+ " value found (" + id + ")");
			}
			if (foundcntName > 1) {
				throw new Exception("XDS Config Error: More than one <externalSystems> with the same " + ConfigKeys.name
						+ " value found (" + name + ")");
			}
		}
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so one call reports only one
	 * problem. Repository checks apply only when documentDataSource is set, the store-file
	 * requirement only for scheme https, and the filter rules only when metadataServiceURL is set.
	 */
	public static void checkCFG(final Properties prop) throws Exception {

		// standard properties check
		String urlpattern = "C1";
		// The placeholder C1 is used because the real url-pattern is not read yet; the text is
		// rebuilt below with the configured value.
		String extxt = "e.g.: <LocalSystem url-pattern='" + urlpattern
				+ "' node='$SysProp:jboss.qualified.host.name' port='8081' scheme='http' ";
		urlpattern = _getStringValue(ConfigKeys.urlpattern, prop);
		if (null == urlpattern || urlpattern.length() == 0) {
			throw new Exception("XDS Config Error: Value for " + ConfigKeys.urlpattern + " not configured ["
					+ extxt + "]! ");
		}

		// display error for several missing values
		extxt = "e.g.: <LocalSystem url-pattern='" + urlpattern
				+ "' node='$SysProp:jboss.qualified.host.name' port='8081' scheme='http' id='1' ...";
		ConfigCheck._checkIfStringValueEmpty(ConfigKeys.localnode, prop, extxt);
		ConfigCheck._checkIfStringValueEmpty(ConfigKeys.localport, prop, extxt);
		ConfigCheck._checkIfStringValueEmpty(ConfigKeys.localscheme, prop, extxt);
		ConfigCheck._checkIfStringValueEmpty(ConfigKeys.id, prop, extxt);
		ConfigCheck._checkIfStringValueEmpty(ConfigKeys.xdsdomainID, prop,
				"(e.g.: <localDomainID>${oid}.${id}</localDomainID>)");

		// Document repository
		final String documentDataSource = _getStringValue(ConfigKeys.documentDataSource, prop);
		String documentModifyDataSource = _getStringValue(ConfigKeys.documentModifyDataSource, prop);
		final String repositoryUID = _getStringValue(ConfigKeys.repositoryUID, prop);

		final String documentStoreMode = _getStringValue(ConfigKeys.documentStoreMode, prop);
		final String documentFilesystemContainer = _getStringValue(ConfigKeys.documentFilesystemContainer, prop);

		// A document data source implies a repository, so repositoryUID and a numeric
		// documentStoreMode become mandatory.
		if (null != documentDataSource) {
			_checkDS(documentDataSource);
			if (null != documentModifyDataSource) {
				_checkDS(documentModifyDataSource);
			}

			if (null == repositoryUID) {
				throw new Exception("XDS Config Error: Missing Value for " + ConfigKeys.repositoryUID + " ["
						+ urlpattern + "] !");
			}

			if (null == documentStoreMode) {
				throw new Exception("XDS Config Error: Missing Value for " + ConfigKeys.documentStoreMode + " ["
						+ urlpattern + "] !");
			}

			// Only parseability is tested: '2' passes but skips the filesystem probe below, while
			// '1x' throws.
			try {
				Integer.parseInt(documentStoreMode);
			} catch (final Exception e) {
				throw new Exception("XDS Config Error:Config Value " + ConfigKeys.documentStoreMode
						+ " contains illegal characters >" + documentStoreMode + "< [" + urlpattern + "] ! ("
						+ e.getMessage() + ")");
			}

			// Mode 1 means filesystem storage. The boolean from _checkFS overwrites
			// writeOnlyOnceFS as 'true' or 'false'.
			if ("1".equals(documentStoreMode)) {// filesystem

				// ggf. Prüfung der Schreibberechtigungen
				// Test if writeOnlyOnce File-system
				final String writeOnlyOnceFS = (String) prop.get(ConfigKeys.writeOnlyOnceFS);
				final boolean writeOnlyOnceFSB = ConfigCheck._checkFS(documentFilesystemContainer,
						ConfigKeys.documentFilesystemContainer, urlpattern, writeOnlyOnceFS);
				prop.setProperty(ConfigKeys.writeOnlyOnceFS, writeOnlyOnceFSB + "");
			}

		}
		if (null == documentModifyDataSource) {
			documentModifyDataSource = documentDataSource;
		}

		// Filecheck für keystore und truststore
		final String truststoreFile = _getStringValue(ConfigKeys.truststoreFile, prop);
		final String keystoreFile = _getStringValue(ConfigKeys.keystoreFile, prop);

		// The raw property value is used as the path, and only its existence is tested.
		if (keystoreFile != null && !new File(prop.getProperty(ConfigKeys.keystoreFile)).exists()) {
			throw new Exception("Can't find File (" + prop.getProperty(ConfigKeys.keystoreFile) + ") !");
		}

		if (truststoreFile != null && !new File(prop.getProperty(ConfigKeys.truststoreFile)).exists()) {
			throw new Exception("Can't find File (" + prop.getProperty(ConfigKeys.truststoreFile) + ") !");
		}

		// Abhängige Parameter etc...
		final String scheme = _getStringValue(ConfigKeys.localscheme, prop);
		// An https scheme in any letter case requires both store files; their existence was
		// already checked above.
		if ("HTTPS".equalsIgnoreCase(scheme)) {
			if (null == keystoreFile) {
				throw new Exception("Found scheme=https for (" + urlpattern + ") but no " + ConfigKeys.keystoreFile
						+ " configuration !");
			}
			if (null == truststoreFile) {
				throw new Exception("Found scheme=https for (" + urlpattern + ") but no " + ConfigKeys.truststoreFile
						+ " configuration !");
			}
		}

		final String forwardSubmitURL = _getStringValue(ConfigKeys.forwardSubmitURL, prop);
		final String parent = _getStringValue(ConfigKeys.parent, prop);
		final String metadataServiceURL = _getStringValue(ConfigKeys.metadataServiceURL, prop);
		final String filter = prop.getProperty(ConfigKeys.filter);

		// Example filters: 'sourceId#x' passes, while 'patientId#x' throws. With forwardSubmitURL
		// set and no filter, the method also throws.
		if (null != metadataServiceURL) {// METADATA.Service konfiguriert
			if (null != parent && parent.length() > 0) {
				throw new Exception("Error for [" + urlpattern + "] -> can't have " + ConfigKeys.parent + " and "
						+ ConfigKeys.metadataServiceURL);
			}
			if (metadataServiceURL.equals(forwardSubmitURL)) {
				throw new Exception("Error for [" + urlpattern + "] -> can't have " + ConfigKeys.forwardSubmitURL
						+ " = " + ConfigKeys.metadataServiceURL);
			}
			if ((null == filter) && (null != forwardSubmitURL)) {
				throw new Exception(
						"Error for ["
								+ urlpattern
								+ "] -> Missing filter in case of forwardSubmitURL. Must be one of sourcePatientId#,authorInstitution# or sourceId#");
			} else if (null != filter && !filter.startsWith("sourcePatientId#") && !filter.startsWith("authorInstitution#")
					&& !filter.startsWith("sourceId#")) {
				throw new Exception(
						"Unknown Filter! Must be one of sourcePatientId#,authorInstitution# or sourceId#! and got:"
								+ filter);
			}
		}

		/**
		 * Wenn ein forward konfiguriert ist, müssen HomeIDs und ObjectIDs
		 * gesetzt werden
		 */
		final String setHomeId = _getStringValue(ConfigKeys.setHomeId, prop);
		// Only the exact string 'false' triggers this; an unset value or 'FALSE' does not.
		if ("false".equals(setHomeId) && null != forwardSubmitURL) {
			throw new Exception("XDS Config Error: can't forward to [" + ConfigKeys.forwardSubmitURL + " = "
					+ forwardSubmitURL + "] without setting HomeIDs  [" + ConfigKeys.setHomeId + " = false] -> change  ["
					+ ConfigKeys.setHomeId + " = true]");
		}

		final String setObjectIDs = _getStringValue(ConfigKeys.setObjectIDs, prop);
		if ("false".equals(setObjectIDs) && null != forwardSubmitURL) {
			throw new Exception("XDS Config Error: can't forward to [" + ConfigKeys.forwardSubmitURL + " = "
					+ forwardSubmitURL + "] without setting ObjectIDs [" + ConfigKeys.setObjectIDs + " = false] -> change  ["
					+ ConfigKeys.setObjectIDs + " = true]");
		}

		// METADATA
		final String xdsMetadataDatasource = _getStringValue(ConfigKeys.xdsMetadataDatasource, prop);
		String xdsMetadataModifyDatasource = _getStringValue(ConfigKeys.xdsMetadataModifyDatasource, prop);
		final String homeCommunityID = _getStringValue(ConfigKeys.homeCommunityID, prop);

		// A modify data source is looked up only when the main metadata source is set.
		if (null != xdsMetadataDatasource) {
			_checkDS(xdsMetadataDatasource);
			if (null != xdsMetadataModifyDatasource) {
				_checkDS(xdsMetadataModifyDatasource);
			}
		}

		if (null == xdsMetadataModifyDatasource) {
			xdsMetadataModifyDatasource = xdsMetadataDatasource;
		}

		if ("true".equals(setHomeId) && null == homeCommunityID) {
			throw new Exception("XDS Config Error: " + ConfigKeys.setHomeId + "=true   but missing value for "
					+ ConfigKeys.homeCommunityID + " (e.g.: <homeCommunityID>urn:oid:${oid}.${id}</homeCommunityID>) ");
		}

		// The prefix match is case-sensitive. The remainder goes to OIDFactory, so 'urn:oid:1.2.3'
		// is validated as '1.2.3'.
		if (homeCommunityID != null) {
			if (!homeCommunityID.startsWith("urn:oid:")) {
				throw new Exception("XDS Config Error: " + ConfigKeys.homeCommunityID
						+ " must be an OID URN  (e.g.: <homeCommunityID>urn:oid:${oid}.${id}</homeCommunityID>) ");
			} else if (!OIDFactory.getInstance().isValidOID(homeCommunityID.substring("urn:oid:".length()))) {
				throw new Exception("XDS Config Error: " + ConfigKeys.homeCommunityID
						+ " must be a valid OID URN  (e.g.: <homeCommunityID>urn:oid:${oid}.${id}</homeCommunityID>) ");
			}
		}
	}

	/**
	 * Static and shared by all callers. Once cleared it stays off for the lifetime of the class,
	 * since nothing sets it back.
	 */
	private static boolean checkDSB = true;

	public static void setCheckDSOFF() {
		checkDSB = false;
	}

	/**
	 * Creates container/test if missing, removes a leftover test.txt, writes 'test' into a fresh
	 * test.txt and deletes it again. Returns false when write and delete both succeed. When a
	 * delete fails, it returns true if writeOnlyOnceFSS is unset, empty or parses as true, and
	 * rethrows otherwise. Failing to create the directory or write the file always throws.
	 */
	private static boolean _checkFS(final String container, final String keyname, final String urlpattern, final String writeOnlyOnceFSS)
	throws Exception {

		if (null == container) {
			throw new Exception("XDS Config Error: Missing Value for " + keyname + " [" + urlpattern + "] !");
		}

		String path = container + File.separatorChar + "test";
		final File fl = new File(path);
		if (!fl.exists()) { // create if missing
			if (!fl.mkdirs()) {
				throw new Exception("XDS Config Error:Can't create Repository test directory (" + path + ")");
			}
		}

		final String fname = "test.txt";
		path = path + File.separatorChar + fname;
		final File f = new File(path);
		FileOutputStream fout = null;

		sysLog.debug("f.exists():" + f.exists() + " path:" + path + " f.length():" + f.length());

		// existiert, so prüfen ob gelöscht werden darf (WORM oder nicht?)
		if (f.exists() || f.length() > 0) {
			// A leftover file whose deletion fails is taken as a write-once filesystem; returning
			// true here skips the write test.
			try {
				if (!f.delete()) {
					throw new Exception("Can't delete File:" + path
							+ ": -> file rights or FS is a worm -> set cfg writeOnlyOnceFSS = true!");
				}
			} catch (final Exception e) {
				if (null == writeOnlyOnceFSS || writeOnlyOnceFSS.length() == 0) {
					return true;
				} else if (Boolean.valueOf(writeOnlyOnceFSS)) {
					return true;
				} else {
					throw e;
				}
			}
		}

		// create file for write test
		fout = new FileOutputStream(f);

		try {
			fout.write(new String("test").getBytes());
			fout.close();
		} catch (final Exception e) {
			if (null != fout) {
				fout.close();
			}
			throw new Exception("XDS Config Error:Can't write Repository test file (" + path + ") -> " + e.getMessage());
		}

		// This second delete separates an ordinary filesystem, which reaches false below, from one
		// that keeps written files.
		try {
			if (!f.delete()) {
				throw new Exception("Can't delete File:" + path
						+ ": -> file rights or FS is a worm -> set cfg writeOnlyOnceFSS = true!");
			}
		} catch (final Exception e) {
			if (null == writeOnlyOnceFSS || writeOnlyOnceFSS.length() == 0) {
				return true;
			} else if (Boolean.valueOf(writeOnlyOnceFSS)) {
				return true;
			} else {
				throw e;
			}
		}

		sysLog.debug("_checkFS successful:" + container);

		return false;
	}

	/**
	 * Only checks that the name resolves in a new InitialContext and that the bound object casts
	 * to DataSource; no connection is opened. Failures are logged and rethrown with the name, and
	 * the context is closed in every case.
	 */
	private static void _checkDS(final String dsname) throws Exception {
		if (!checkDSB) {
			return;
		}
		Context ctx = null;
		try {
			ctx = new InitialContext();
			sysLog.debug("DS:" + dsname);
			final DataSource source = (DataSource) ctx.lookup(dsname);
		} catch (final Exception e) {
			sysLog.error("Can't open XDS Datasource (" + dsname + "): " + e.getMessage(), e);
			throw new Exception("Can't open XDS Datasource (" + dsname + "): " + e.getMessage());
		} finally {
			if (null != ctx) {
				ctx.close();
			}
		}
	}
}

/*
 * Keeps one row per document and repository identifier pair in the repuris table, recording how
 * the document is stored: store format, key, path, size, digest and its algorithm, compression
 * format and last-modified value. Reads take the IdentC's select connection through select and
 * _select. Inserts take its modify connection through _insert and then ask the IdentC to commit
 * and release its connections. Deletes use the modify connection and issue no commit here.
 * RepUriData carries one row between the table and callers and can compare two rows while ignoring
 * last-modified. Connections belong to the IdentC; this class closes statements and result sets
 * but never connections.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLUriHandler {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Source of every connection used here and the only place a commit is requested; insert and
	 * delete use its modify connection, reads use its select connection.
	 */
	private IdentC Ident = null;

	public SQLUriHandler(IdentC ident) {
		Ident = ident;
	}

	/*
	 * Select only ... Just to check if document URI is valid/reachable !
	 */
	public RepUriData checkIfExists(String docuid, String repuid) throws Exception {
		double time = System.currentTimeMillis();
		// Returns the row found for the pair, or null when none matches; a null or empty docuid or
		// repuid makes _select throw instead.
		RepUriData repdata = select(docuid, repuid);

		return repdata;
	}

	public void insert(RepUriData repdata) throws Exception {
		Connection conn = null;

		try {
			double time = System.currentTimeMillis();
			// Any exception from validation, the SQL or the commit skips the commit, is logged and
			// rethrown unchanged.
			conn = Ident.getRepositoryModifyDBConnection();
			_insert(conn, repdata.getDocuid(), repdata.getDocmime(), repdata.getRepuid(), repdata.getStorefrm(),
			        repdata.getStorekey(), repdata.getDocPath(), repdata.getDocsize(), repdata.getDocDigestAlgorithm(),
			        repdata.getDocDataDigest(), repdata.getLastModified(), repdata.getCompressFromat());
			// The commit goes through the IdentC, which owns the connection, rather than through
			// conn itself.
			Ident.commitAndReleaseDBConnections();
			sysLog.debug("COMMIT !!!!!" + conn.hashCode());

		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}

	// /---- !! Does not check if the key exists !
	public void delete(String docuid, String repuid) throws Exception {
		double time = System.currentTimeMillis();
		Connection conn = null;
		try {
			conn = Ident.getRepositoryModifyDBConnection();
			// A pair with no matching row deletes nothing and raises no error; the deletion stays
			// uncommitted until something commits the IdentC's modify connection.
			_delete(conn, docuid, repuid);

		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}

	public RepUriData fetchRepData(String docuid, String repuid) throws Exception {
		RepUriData repdata = null;

		if (repdata == null) {
			// Delegates to select, so the result is null when no row matches the pair.
			repdata = select(docuid, repuid);
		}
		else {
			sysLog.debug(" Found Document URI in EHCACHE: " + docuid + " !");
		}

		return repdata;
	}

	public String fetchPatientID(String docuid) throws Exception {
		Connection conn = null;
		String patientID = null;

		return patientID;
	}

	public RepUriData select(String docuid, String repuid) throws Exception {
		double time = System.currentTimeMillis();
		// The connection is not closed here; _select closes only its statement and result set.
		Connection conn = Ident.getRepositorySelectDBConnection();
		RepUriData repdata = _select(conn, docuid, repuid);

		return repdata;
	}

	public static class RepUriData implements Serializable {

		private String docuid = null;
		private String docmime = null;
		private String repuid = null;
		private String storefrm = null;
		private String storekey = null;
		private String docpath = null;
		private String lastModified = null;
		/**
		 * Stored in the int column docs, so a size above Integer.MAX_VALUE (2147483647 bytes)
		 * cannot be held.
		 */
		private int docsize = 0;
		private String docDataDigest = null;
		private String docDigestAlgorithm = null;
		/**
		 * _select overwrites this with whatever the dcomp column holds, which can be null.
		 */
		private String compressFormat = "";

		public RepUriData() {

		}

		public String getDocmime() {
			return docmime;
		}

		public void setDocmime(String docmime) {
			this.docmime = docmime;
		}

		public String getDocuid() {
			return docuid;
		}

		public void setDocuid(String docuid) {
			this.docuid = docuid;
		}

		public String getRepuid() {
			return repuid;
		}

		public void setRepuid(String repuid) {
			this.repuid = repuid;
		}

		public String getStorefrm() {
			return storefrm;
		}

		public void setStorefrm(String storefrm) {
			this.storefrm = storefrm;
		}

		public String getStorekey() {
			return storekey;
		}

		public void setStorekey(String storekey) {
			this.storekey = storekey;
		}

		public String getDocPath() {
			return docpath;
		}

		public void setDocPath(String docpath) {
			this.docpath = docpath;
		}

		public String getCompressFromat() {
			return compressFormat;
		}

		/**
		 * Sets the compression format (by default an empty string).
		 * 
		 * @param compressFormat
		 */
		public void setCompressFormat(String compressFormat) {
			this.compressFormat = compressFormat;
		}

		public String getDocDataDigest() {
			return docDataDigest;
		}

		public void setDocDataDigest(String docDataDigest) {
			this.docDataDigest = docDataDigest;
		}

		public String getDocDigestAlgorithm() {
			return docDigestAlgorithm;
		}

		public void setDocDigestAlgorithm(String docDigestAlgorithm) {
			this.docDigestAlgorithm = docDigestAlgorithm;
		}

		public int getDocsize() {
			return docsize;
		}

		public void setDocsize(int docsize) {
			this.docsize = docsize;
		}

		/**
		 * Renders each byte as two lowercase hex digits, so the result is twice the array length;
		 * for example the bytes 0x0A and 0xFF become 0a and ff, giving 0aff. Masking with 0xff
		 * stops negative bytes from sign-extending into eight digits, and a one-digit result gets
		 * a leading 0.
		 */
		public static String convertDigestToString(byte[] newHash) {
			StringBuffer newHashStringBuffer = new StringBuffer();

			for (int i = 0; i < newHash.length; i++) {
				String hs = Integer.toHexString(0xff & newHash[i]);

				if (hs.length() == 1)
					hs = "0" + hs;

				newHashStringBuffer.append(hs);
			}
			return newHashStringBuffer.toString();
		}

		public String getLastModified() {
			return lastModified;
		}

		public void setLastModified(String lastModified) {
			this.lastModified = lastModified;
		}

		@Override
		public String toString() {
			// Starts with Object's default class-name-and-hash text, then one tab-indented line
			// per field.
			String s = super.toString() + "\n\tdocuid:" + docuid + "\n" + "\tdocmime:" + docmime + "\n" + "\trepuid:"
			        + repuid + "\n" + "\tstorefrm:" + storefrm + "\n" + "\tstorekey:" + storekey + "\n" + "\tdocpath:"
			        + docpath + "\n" + "\tlastModified:" + lastModified + "\n" + "\tdocsize:" + docsize + "\n"
			        + "\tdocDataDigest:" + docDataDigest + "\n" + "\tcompressFormat:" + compressFormat + "\n"
			        + "\tdocDigestAlgorithm:" + docDigestAlgorithm + "\n";
			return s;
		}

		// Compares all values except lastModified
		public boolean isEqualToWithoutLastModified(RepUriData repdata) {
			sysLog.debug("isEqualToWithoutLastModified 1:" + this.toString() + " 2:" + repdata);

			// Stops at the first mismatch: the nine string fields go through _areValuesEqual and
			// docsize is compared as an int, so lastModified is the only field left out.
			if (repdata == null) {
				return false;
			}

			if (!_areValuesEqual(getDocDataDigest(), repdata.getDocDataDigest())) {
				return false;
			}

			if (!_areValuesEqual(getDocDigestAlgorithm(), repdata.getDocDigestAlgorithm())) {
				return false;
			}

			if (!_areValuesEqual(getDocmime(), repdata.getDocmime())) {
				return false;
			}

			if (!_areValuesEqual(getDocPath(), repdata.getDocPath())) {
				return false;
			}

			if (!_areValuesEqual(getDocuid(), repdata.getDocuid())) {
				return false;
			}

			if (!_areValuesEqual(getRepuid(), repdata.getRepuid())) {
				return false;
			}

			if (!_areValuesEqual(getStorefrm(), repdata.getStorefrm())) {
				return false;
			}

			if (!_areValuesEqual(getStorekey(), repdata.getStorekey())) {
				return false;
			}

			if (!_areValuesEqual(getCompressFromat(), repdata.getCompressFromat())) {
				return false;
			}

			if (getDocsize() != repdata.getDocsize()) {
				return false;
			}

			sysLog.debug("TRUE !!! isEqualTo 1:" + this.toString() + " 2:" + repdata.toString());
			return true;
		}

		/**
		 * Two nulls count as equal and null against non-null as unequal in either order, since
		 * val1.equals(null) is false; otherwise String.equals decides, which is case-sensitive.
		 */
		private boolean _areValuesEqual(String val1, String val2) {

			if (val1 == null && val2 == null) {
				return true;
			}
			else if (val1 == null && val2 != null) {
				return false;
			}
			else if (val1 != null && val2 == null) {
				return val1.equals(val2);
			}
			else if (val1 != null && val2 != null) {
				return val1.equals(val2);
			}
			else
				return false;
		}

	}

	/**
	 * Checks that docuid, repuid, docpath, lastModified and docdd are non-empty before any
	 * statement is prepared, so a rejected row never reaches the database; docmime, storefrm,
	 * storekey, docda and the compression format may be null. Parameters follow the column order
	 * in the SQL, with docda holding the digest algorithm and docdd the digest value, as insert
	 * passes them.
	 */
	private void _insert(Connection conn, String docuid, String docmime, String repuid, String storefrm,
	        String storekey, String docpath, int docs, String docda, String docdd, String lastModified,
	        String compressFormat) throws Exception {
		String sql = new String(
		        "insert into repuris (docuid,docmime,repuid,storefrm,storekey,docpath,docs,docda,docdd,lastm,dcomp) values (?,?,?,?,?,?,?,?,?,?,?) ");
		sysLog.debug("SQLUriHandler _insert");

		if (docuid == null || docuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <docuid> is null or zero length !");

		if (repuid == null || repuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <repuid> is null or zero length !");

		if (docpath == null || docpath.length() == 0)
			throw new Exception("SQLUriHandler: Key <docpath> is null or zero length !");

		if (lastModified == null || lastModified.length() == 0)
			throw new Exception("SQLUriHandler: Key <lastModified> is null or zero length !");

		if (docdd == null || docdd.length() == 0)
			throw new Exception("SQLUriHandler: Key <docdd (HASH)> is null or zero length !");

		PreparedStatement stmt = null;
		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, docuid);
			stmt.setString(2, docmime);
			stmt.setString(3, repuid);
			stmt.setString(4, storefrm);
			stmt.setString(5, storekey);
			stmt.setString(6, docpath);
			stmt.setInt(7, docs);
			stmt.setString(8, docda);
			stmt.setString(9, docdd);
			stmt.setString(10, lastModified);
			stmt.setString(11, compressFormat);
			stmt.execute();
		} finally {
			// A failure to close is logged and swallowed, so it never replaces an exception thrown
			// by execute.
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (SQLException e) {
				sysLog.error(e);
			}
		}

	}

	/**
	 * Every call throws; within this class a row changes only by _delete followed by _insert.
	 */
	private void _update() throws Exception {

		throw new Exception("Values should not change !");

	}

	private void _delete(Connection conn, String docuid, String repuid) throws Exception {

		// Both key parts are checked before the SQL is built, so a null or empty key never reaches
		// the database.
		if (docuid == null || docuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <docuid> is null or zero length !");

		if (repuid == null || repuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <repuid> is null or zero length !");

		String sql = new String("delete from repuris where  docuid = ? and repuid = ?");
		sysLog.debug("SQLUriHandler _delete:" + sql + " docuid:" + docuid + " repuid:" + repuid);

		PreparedStatement stmt = null;

		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, docuid);
			stmt.setString(2, repuid);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (SQLException e) {
				sysLog.error(e);
			}
		}

	}

	/**
	 * Returns null when no row matches. Otherwise it copies the nine selected columns into a new
	 * RepUriData and sets docuid and repuid from the arguments, because those two are not
	 * selected. Only the first row is read if several match.
	 */
	private RepUriData _select(Connection conn, String docuid, String repuid) throws Exception {

		if (docuid == null || docuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <docuid> is null or zero length !");

		if (repuid == null || repuid.length() == 0)
			throw new Exception("SQLUriHandler: Key <repuid> is null or zero length !");

		String sql = new String(
		        "select docmime,storefrm,storekey,docpath,docs,docda,docdd,lastm,dcomp from repuris where  docuid = ? and repuid = ?");
		sysLog.debug("SQLUriHandler _select:" + sql + " docuid:" + docuid + " repuid:" + repuid);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		RepUriData repdata = new RepUriData();
		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, docuid);
			stmt.setString(2, repuid);
			rs = stmt.executeQuery();

			if (rs.next()) {
				repdata.setDocmime(rs.getString("docmime"));
				repdata.setDocuid(docuid);
				repdata.setRepuid(repuid);
				repdata.setStorefrm(rs.getString("storefrm"));
				repdata.setStorekey(rs.getString("storekey"));
				repdata.setDocPath(rs.getString("docpath"));
				repdata.setDocDataDigest(rs.getString("docdd"));
				repdata.setDocDigestAlgorithm(rs.getString("docda"));
				repdata.setDocsize(rs.getInt("docs"));
				repdata.setLastModified(rs.getString("lastm"));
				repdata.setCompressFormat(rs.getString("dcomp"));
			}
			else {
				// The finally block still runs on this return, so the result set and statement are
				// closed on the not-found path too.
				return null; // Not Found
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

				if (stmt != null) {
					stmt.close();
				}
			}
			catch (SQLException e) {
				sysLog.error(e);
			}
		}

		return repdata;
	}

}

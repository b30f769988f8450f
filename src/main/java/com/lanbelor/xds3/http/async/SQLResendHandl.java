/*
 * Keeps persisted calls to another node in the asyncresp table. insert adds a row with errstat 0,
 * select reads rows that are due, update stores an error text and count, and delete removes a row
 * by messid. Every public method gets its connection from _openConnection. Registry or repository
 * connections are chosen by whether a local registry is configured, select or modify by operation
 * type. Nothing here commits or closes connections; ResendThread commits through IdentC after each
 * order. Headers are stored as Properties serialised to XML in the props column and parsed back in
 * _select.
 */
package com.lanbelor.xds3.http.async;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/*
 * Behandelt in DB persistierte Aufrufe einer anderen Node
 */
public class SQLResendHandl {

	private static final SysOut log = SysOut.getInstance("XDS3");

	private IdentC Ident;
	private static final short DbModifyTYPE = 1; // Um eine DB-Verbindung fr Modify Operationen zu ïffnen
	private static final short DbSelectTYPE = 3; // Um eine DB-Verbindung fr Select Operationen zu ïffnen

	/**
	 * The argument is cast to IdentC, so any other type fails with ClassCastException.
	 */
	public SQLResendHandl(Object ident) {
		this.Ident = (IdentC) ident;
	}

	public void insert(String messID, URL dest, Properties mimeHM, byte[] mess) throws Exception {
		Connection conn = _openConnection(DbModifyTYPE);
		_insert(conn, messID, dest, mimeHM, mess);
	}

	public void update(String messID, String errtxt, int stat) throws Exception {
		Connection conn = _openConnection(DbModifyTYPE);
		_update(conn, messID, errtxt, stat);
	}

	public void delete(String messID) throws Exception {
		Connection conn = _openConnection(DbModifyTYPE);
		_delete(conn, messID);
	}

	public Vector<resendC> select(int maxStat) throws Exception {
		return _select(_openConnection(DbSelectTYPE), maxStat);
	}

	/**
	 * One asyncresp row as read by _select; errStat is the retry count that ResendThread compares
	 * with its limit and increments.
	 */
	protected class resendC {
		public int errStat = 0; // Fehlercode, falls Versenden der Nachricht
								// mislungen ist
		public String messID = null;
		public String dest = null;
		public Properties mimeHM = null;
		public byte[] mess;

		public String toString() {
			String s = super.toString();
			// Decodes mess with the platform default charset, only for display.
			return s + " dest:" + dest + " messID:" + messID + " mess:" + new String(mess) + " errStat:" + errStat;
		}
	}

	private Connection _openConnection(short type) throws Exception {
		if (ConfigManager.getInstance().hasLocalRegistry(Ident)) {
			// Lokale DB
			if (type == DbSelectTYPE) {
				return Ident.getRegistrySelectDBConnection();
			} else {
				return Ident.getRegistryModifyDBConnection();
			}
		} else {
			// Repository
			if (type == DbSelectTYPE) {
				return Ident.getRepositorySelectDBConnection();
			} else {
				return Ident.getRepositoryModifyDBConnection();
			}
		}
	}

	/**
	 * Rejects a null dest, and null or empty mimeHM, mess or messID, before any SQL runs. New rows
	 * start with errstat 0 and a cdate from Tool at offset 0.
	 */
	private void _insert(Connection conn, String messID, URL dest, Properties mimeHM, byte[] mess) throws Exception {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		mimeHM.storeToXML(bout, "comment", "UTF-8");
		bout.flush();

		String datetime = (new Tool()).createDateTimestampNoFormat(0L);
		String sql = new String(
				"insert into asyncresp (messID, cdate, dest, props, mess, errstat)" + "values (?,?,?,?,?,?) ");
		log.debug("SQLResendHandl _insert");
		if (dest == null)
			throw new Exception("SQLResendHandl: Key <dest> is null ");
		if (mimeHM == null || mimeHM.size() == 0)
			throw new Exception("SQLResendHandl: Key <mimeHM> is null or zero length !");
		if (mess == null || mess.length == 0)
			throw new Exception("SQLResendHandl: Key <mess> is null or zero length !");
		if (messID == null || messID.length() == 0)
			throw new Exception("SQLResendHandl: Key <messID> is null or zero length !");
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, messID);
			stmt.setString(2, datetime);
			stmt.setString(3, dest.toString());
			stmt.setString(4, bout.toString("UTF-8"));
			stmt.setBytes(5, mess);
			stmt.setInt(6, 0);

			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}

	private void _update(Connection conn, String messID, String errtxt, int stat) throws Exception {
		// cdate is rewritten on every update, so the row's order and its due filter in _select
		// follow the new timestamp.
		String sql = new String("update asyncresp set errstat = ? , errmess = ?, cdate = ? "
				+ "where messid = ? ");

		log.debug("SQLResendHandl update:" + sql + " stat=" + stat);
		if (messID == null || messID.length() == 0)
			throw new Exception("SQLResendHandl: Key <messID> is null or zero length !");
		String datetime = (new Tool()).createDateTimestampNoFormat(10L);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, stat);
			stmt.setString(2, errtxt);
			stmt.setString(3, datetime);
			stmt.setString(4, messID);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}

	private void _delete(Connection conn, String messID) throws Exception {
		if (messID == null || messID.length() == 0)
			throw new Exception("SQLResendHandl: Key <messID> is null or zero length !");
		String sql = new String("delete from asyncresp where messid = ?");
		log.debug("SQLResendHandl _delete:" + sql);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, messID);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}

	}

	/**
	 * Rows are due when cdate is before the current timestamp and errstat is below stat. They are
	 * ordered oldest first, then by higher errstat. The loop stops once more than 10 rows are
	 * collected, so one call returns at most 11 rows.
	 */
	private Vector<resendC> _select(Connection conn, int stat) throws Exception {
		String datetime = (new Tool()).createDateTimestampNoFormat(0L);
		String sql = new String("select messID, dest, props, mess, errstat,cdate from asyncresp where cdate < "
				+ datetime + " and errstat < " + stat + "  order by cdate, errstat desc");

		log.debug("SQLResendHandl _select:" + sql);
		Statement stmt = null;

		Vector<resendC> v = new Vector<resendC>();
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				resendC resC = new resendC();
				resC.messID = rs.getString(1);
				resC.dest = rs.getString(2);
				String tmp = rs.getString(3);
				resC.mimeHM = new Properties();
				// props holds the XML written by storeToXML in _insert, decoded back as UTF-8 into
				// the header Properties.
				resC.mimeHM.loadFromXML(new ByteArrayInputStream(tmp.getBytes("UTF-8")));
				resC.mess = rs.getBytes(4);
				resC.errStat = rs.getInt(5);
				v.addElement(resC);
				if (v.size() > 10)
					break;
			}
			return v;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.error(e);
			}
		}
	}



}

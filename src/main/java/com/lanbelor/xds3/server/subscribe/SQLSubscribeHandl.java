/*
 * Stores event subscriptions and their pending notification orders in two tables, Ihesubs and
 * Ihesubsorder, over JDBC connections taken from the IdentC configuration. Each public method gets
 * a select or modify connection and passes it to a private helper that checks required keys and
 * then runs one statement. XML elements, both queries and notification payloads, are stored as
 * Base64 text of their serialized bytes and are parsed back with the configuration's
 * DocumentBuilder when read. insert first reads the subscriptions already held for the same notify
 * URL and writes a new row only when no stored query serializes identically. Rows come back as
 * ihesubsC records, and which fields are filled depends on the table that was read.
 */
package com.lanbelor.xds3.server.subscribe;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SQLSubscribeHandl {

	/**
	 * Shared by every instance; each public method logs a failure here and then rethrows it, so
	 * callers still see the exception.
	 */
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Supplies the registry select and modify connections and the DocumentBuilder used by
	 * _decodeElement; the constructor does not check it for null.
	 */
	private IdentC Ident;

	/**
	 *
	 * <code>SQLSubscribeHandl</code> constructor.
	 *
	 * @param ident
	 *            - configuration
	 */
	public SQLSubscribeHandl(IdentC ident) {
		this.Ident = ident;
	}

	/**
	 * Queues one notification order: e is the payload stored in the reso column, adquery the
	 * query, and id the order key that updateFailedOrder and deleteOrder later use. Validation
	 * happens in _insertOrder, so an empty key shows up as an exception from here.
	 */
	public void insertOrder(
			String clNotifyUrl, Element e, Element adquery, String id, String subid, String notifChangeUrlAndID, String datetime, String subscriptionPolicy, String terminationTime)
			throws Exception {

		Connection conn = null;

		try {
			conn = this.Ident.getRegistryModifyDBConnection();
			_insertOrder(conn, clNotifyUrl, e, adquery, id, subid, notifChangeUrlAndID, datetime, subscriptionPolicy, terminationTime);
		} catch (Exception ex) {
			sysLog.error(ex);
			throw ex;
		}
	}

	/**
	 * Mutable record for one row of either table: _select fills the subscription fields plus
	 * patID, while _selectOrder also fills orderid, notifE, errStat and errorTxt and puts the
	 * subpol column into topicExpression.
	 */
	protected class ihesubsC {
		public String errorTxt = null;
		public int errStat = 0;
		public String notifChangeUrl = null;
		public String clNotifyUrl = null;
		public Element adquery = null;
		public Element notifE = null;
		public String terminationTime = null;
		public String subscribeID = null;
		public String orderid = null;
		public Vector<XPathExpression> xPathexpV = null;
		public String datetimes = null;
		public String topicExpression = null;
		public String patID = null;

		/**
		 * Shallow copy: Element references are shared, so a change to a DOM node shows in both
		 * objects, and xPathexpV is not copied and stays null in the new record.
		 */
		public ihesubsC clone() {
			ihesubsC sub = new ihesubsC();
			sub.clNotifyUrl = this.clNotifyUrl;
			sub.adquery = this.adquery;
			sub.notifE = this.notifE;
			sub.terminationTime = this.terminationTime;
			sub.subscribeID = this.subscribeID;
			sub.notifChangeUrl = this.notifChangeUrl;
			sub.errorTxt = this.errorTxt;
			sub.errStat = this.errStat;
			sub.datetimes = this.datetimes;
			sub.topicExpression = this.topicExpression;
			sub.patID = this.patID;
			sub.orderid = this.orderid;
			return sub;
		}// clone
		
		@Override
		public String toString() {
			// Starts with Object.toString (class name and hash) so that log lines can tell apart
			// records with equal field values.
			String s = super.toString();
			return s + 
				" clNotifyUrl:" + this.clNotifyUrl
				+ " terminationTime:" + this.terminationTime
				+ " subscribeID:" + this.subscribeID
				+ " topicExpression:" + this.topicExpression
				+ " orderid:" + this.orderid;
		}

	}// ihesubsC

	/**
	 * Returns the first record in v whose stored query serializes to the same Base64 text as
	 * adquery, or null when v is null or empty or nothing matches; terminationTime plays no part
	 * in the test.
	 */
	private ihesubsC _checkExists(Vector<ihesubsC> v, Element adquery, String terminationTime) throws Exception {

		sysLog.debug("_checkExists:" + v);

		if (v == null || v.size() == 0) {
			return null;
		}

		// Stored queries were parsed back by _decodeElement, so the new query is put through the
		// same encode, parse and encode round trip before comparing, and both sides are then
		// serialized from a freshly parsed document. A null adquery encodes to "", decodes to null
		// and encodes to "" again, so it matches stored rows whose query is also empty.
		String new_adquery = this._encodeElement(adquery);
		adquery = this._decodeElement(new_adquery);
		new_adquery = this._encodeElement(adquery);

		Enumeration<ihesubsC> en = v.elements();
		while (en.hasMoreElements()) {
			ihesubsC sub = en.nextElement();
			String old_adquery = this._encodeElement(sub.adquery);

			// Only the query decides a match, and the first stored subscription with an equal
			// query is returned. The comparison is case-sensitive on the Base64 text.
			if (new_adquery.equals(old_adquery)) {
				return sub;
			}
		}

		return null;
	}

	/**
	 * Standalone check of the Base64 round trip that _encodeElement and _decodeElement rely on; it
	 * uses the platform default charset in both directions.
	 */
	public static void main(String[] args) {
		try {
			String mess = "HELLO that is";
			String database64 = DatatypeConverter.printBase64Binary(mess.getBytes());
			System.out.println(":" + database64 + ":");
			byte[] newmess = DatatypeConverter.parseBase64Binary(database64);
			System.out.println(":" + new String(newmess) + ":");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// main

	/**
	 * Standalone check of how a subscribe URI is derived from a servlet path: when the URL has no
	 * explicit port, getPort gives -1 and a port chosen by protocol is put in front of "/XDS3",
	 * and the path is then cut after "/XDS3" and "/subscribe" is appended.
	 */
	public static void main1(String[] args) {
		String xdsRegistryServletPath = "http://registry-host.example/XDS3/subscribe";
		try {
			URL u = new URL(xdsRegistryServletPath);
			String prot = u.getProtocol();
			int port = u.getPort();

			if (port == -1) {
				if ("https".equals(prot)) {
					xdsRegistryServletPath = xdsRegistryServletPath.replace("/XDS3", ":8443/XDS3");
				} else {
					xdsRegistryServletPath = xdsRegistryServletPath.replace("/XDS3", ":8081/XDS3");
				}
			}

			int index = xdsRegistryServletPath.lastIndexOf("/XDS3");
			String uri = xdsRegistryServletPath.substring(0, index + "/XDS3".length());

			String p = "";
			p = uri + "/subscribe";
			sysLog.debug("_createURI:" + p);
			System.out.println(p);
		} catch (Exception e) {
			sysLog.error(e);
		}
	}// main

	/**
	 * With useChangeUrlWithSubID the subscription id becomes a path segment, for example path
	 * ".../subscribe" and id "abc" give ".../subscribe/dsubid/abc"; otherwise the servlet path is
	 * returned unchanged. The result is stored as the subscription's change URL.
	 */
	private String _createURI(String xdsRegistryServletPath, String subscribeID, boolean useChangeUrlWithSubID) throws Exception {

		if (useChangeUrlWithSubID) {
			String p = xdsRegistryServletPath + "/dsubid/" + subscribeID;
			sysLog.debug("_createURI:" + p);
			return p;
		} else {
			String p = xdsRegistryServletPath;
			sysLog.debug("_createURI:" + p);
			return p;
		}
	}// _createURI

	/**
	 * Returns either an existing record or the newly inserted one. When a stored subscription for
	 * the same clNotifyUrl has an identical query, that record comes back with its own subscribeID
	 * and termination time, the arguments are ignored and nothing is written.
	 */
	public ihesubsC insert(String xdsRegistryServletPath, String clNotifyUrl, Element adquery, String terminationTime, String subscribeID, String topicExpression,
			String patID, boolean useChangeUrlWithSubID) throws Exception {

		Connection connSelect = null;

		try {
			connSelect = this.Ident.getRegistrySelectDBConnection();
			// Only the notify-URL filter is applied here, so the duplicate check looks only at
			// subscriptions that share this client endpoint.
			Vector<ihesubsC> v = this._select(connSelect, clNotifyUrl, null, null);

			ihesubsC sub = this._checkExists(v, adquery, terminationTime);

			if (sub == null) {
				sub = new ihesubsC();
				sub.adquery = adquery;
				sub.clNotifyUrl = clNotifyUrl;
				sub.terminationTime = terminationTime;
				sub.subscribeID = subscribeID;
				sub.datetimes = new Tool().createDateTimestamp(); // this is subscription date !
				sub.notifChangeUrl = this._createURI(xdsRegistryServletPath, subscribeID, useChangeUrlWithSubID);
				// topicExpression is written to the subpol column by _insert, which rejects it as
				// an empty subscriptionPolicy, so an empty topic or patID makes the insert throw
				// after the record has already been built.
				sub.topicExpression = topicExpression;
				sub.patID = patID;

				Connection conn = this.Ident.getRegistryModifyDBConnection();
				this._insert(conn, sub.clNotifyUrl, sub.adquery, sub.terminationTime, sub.subscribeID, sub.notifChangeUrl, sub.datetimes, sub.topicExpression,
						sub.patID);
			} else {
				sysLog.debug("Found same:" + sub.subscribeID);
			}

			return sub;
		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}// insert

	/**
	 * Marks an order as failed. _updateOrder also rewrites odatetime with a fresh stamp, and
	 * _selectOrder only returns orders whose odatetime is below the stamp taken at selection time,
	 * so the new value decides when the order can be picked up again.
	 */
	public void updateFailedOrder(String id, String errtxt, int stat) throws Exception {

		try {
			Connection conn = this.Ident.getRegistryModifyDBConnection();
			_updateOrder(conn, id, errtxt, stat);
		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}// update

	/**
	 * Changes only the stopdt column of the subscription with this subid; an unknown id updates no
	 * rows and raises no error.
	 */
	public void updateTerminationTime(String subscribeID, String terminationTime) throws Exception {

		try {
			Connection conn = this.Ident.getRegistryModifyDBConnection();
			_update(conn, subscribeID, terminationTime);
		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}// update

	/**
	 * Removes the subscription row only; orders in Ihesubsorder that carry the same subid are left
	 * as they are.
	 */
	public void delete(String subscribeID) throws Exception {

		try {
			Connection conn = this.Ident.getRegistryModifyDBConnection();
			_delete(conn, subscribeID);
		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}// delete

	public void deleteOrder(String id) throws Exception {

		Connection conn = null;

		try {
			conn = this.Ident.getRegistryModifyDBConnection();
			_deleteOrder(conn, id);
		} catch (Exception e) {
			sysLog.error(e);
			throw e;
		}
	}// delete

	/**
	 * Returns orders whose errstat is below maxStat, so a maxStat of 0 returns nothing for orders
	 * still at their initial status of 0.
	 */
	public Vector<ihesubsC> selectOrder(int maxStat) throws Exception {

		Connection conn = this.Ident.getRegistrySelectDBConnection();
		return this._selectOrder(conn, maxStat);
	}// select

	/**
	 * Subscriptions for patID, for folderID, or stored with patID '*'; the filter clauses are
	 * built in _select.
	 */
	public Vector<ihesubsC> selectForPatientORnullORfolderID(String patID, String folderID) throws Exception {

		Connection conn = this.Ident.getRegistrySelectDBConnection();
		return this._select(conn, null, patID, folderID);
	}// select

	/**
	 * Only the keys matter: the map is used as a set of the distinct patID values, and every value
	 * is null.
	 */
	public HashMap<String, String> selectPatientIDs() throws Exception {
		Connection conn = this.Ident.getRegistrySelectDBConnection();
		return this._selectPatientIDs(conn);
	}

	/**
	 * A null element gives "", which the insert helpers treat as a missing key where the element
	 * is required. Non-null elements are serialized by SOAPRequestData and then Base64 encoded.
	 */
	private String _encodeElement(Element e) throws Exception {

		if (e == null) {
			return "";
		}

		byte[] data = SOAPRequestData.getElementAsByte(e);
		return DatatypeConverter.printBase64Binary(data);
	}

	/**
	 * Reverses _encodeElement: null or empty text gives null, and anything else is Base64-decoded
	 * and parsed into a new document whose root element is returned. Invalid XML makes the parser
	 * throw, and that aborts the whole select that is reading the rows.
	 */
	private Element _decodeElement(String s) throws Exception {

		if (s == null || s.length() == 0) {
			return null;
		}

		byte[] data = DatatypeConverter.parseBase64Binary(s);
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		Document document = this.Ident.getDocumentBuilder().parse(bin);
		return document.getDocumentElement();
	}

	/**
	 * Requires datetime, clNotifyUrl, notifChangeUrlAndID, the payload e, id, subid and
	 * subscriptionPolicy to be non-empty; query may be null, in which case it is stored as "", and
	 * terminationTime is not checked.
	 */
	private void _insertOrder(
			Connection conn, String clNotifyUrl, Element e, Element query, String id, String subid, String notifChangeUrlAndID, String datetime,
			String subscriptionPolicy, String terminationTime) throws Exception {

		// Both elements are encoded before the key checks, so a serialization failure is reported
		// ahead of any missing-key message.
		String tmp = this._encodeElement(e);
		String tmp2 = this._encodeElement(query);

		String sql = new String(
				"insert into Ihesubsorder (curl,reso,id, adquery, changeurl,errstat, odatetime, subpol, subid, terminationdt)"
				+ "values (?,?,?,?,?,?,?,?,?,?) ");

		sysLog.debug("SQLSubscribeHandl _insert");

		if (datetime == null || datetime.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <datetime> is null or zero length !");
		}

		if (clNotifyUrl == null || clNotifyUrl.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <clNotifyUrl> is null or zero length !");
		}

		if (notifChangeUrlAndID == null || notifChangeUrlAndID.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <notifChangeUrlAndID> is null or zero length !");
		}

		if (tmp == null || tmp.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <e> is null or zero length !");
		}

		if (id == null || id.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <id> is null or zero length !");
		}

		if (subid == null || subid.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subid> is null or zero length !");
		}

		if (subscriptionPolicy == null || subscriptionPolicy.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subscriptionPolicy> is null or zero length !");
		}

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, clNotifyUrl);
			stmt.setString(2, tmp);
			stmt.setString(3, id);
			stmt.setString(4, tmp2);
			stmt.setString(5, notifChangeUrlAndID);
			// Every new order starts with errstat 0, which _selectOrder compares against its
			// maxStat bound.
			stmt.setInt(6, 0);
			stmt.setString(7, datetime);
			stmt.setString(8, subscriptionPolicy);
			stmt.setString(9, subid);
			stmt.setString(10, terminationTime);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException sqle) {
				sysLog.error(sqle);
			}
		}
	}// _insert

	/**
	 * All eight values are required. The argument named subscriptionPolicy receives the topic
	 * expression from insert and goes into subpol, and the encoded query goes into adquery.
	 */
	private void _insert(Connection conn, String clNotifyUrl, Element adquery, String terminationTime, String subscribeID, String notifChangeUrl, String datetime,
			String subscriptionPolicy, String patID) throws Exception {

		String adqueryS = this._encodeElement(adquery);

		String sql = new String(
				"insert into Ihesubs (curl,adquery,stopdt,subid, changeurl, sdatetime, subpol, patID)" + "values (?,?,?,?,?,?,?,?) ");

		sysLog.debug("SQLSubscribeHandl _insert");

		if (patID == null || patID.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <patID> is null or zero length !");
		}

		if (datetime == null || datetime.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <datetime> is null or zero length !");
		}

		if (clNotifyUrl == null || clNotifyUrl.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <clNotifyUrl> is null or zero length !");
		}

		if (notifChangeUrl == null || notifChangeUrl.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <notifChangeUrl> is null or zero length !");
		}

		if (terminationTime == null || terminationTime.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <terminationTime> is null or zero length !");
		}

		if (adqueryS == null || adqueryS.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <adqueryS> is null or zero length !");
		}

		if (subscribeID == null || subscribeID.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subscribeID> is null or zero length !");
		}

		if (subscriptionPolicy == null || subscriptionPolicy.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subscriptionPolicy> is null or zero length !");
		}

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, clNotifyUrl);
			stmt.setString(2, adqueryS);
			stmt.setString(3, terminationTime);
			stmt.setString(4, subscribeID);
			stmt.setString(5, notifChangeUrl);
			stmt.setString(6, datetime);
			stmt.setString(7, subscriptionPolicy);
			stmt.setString(8, patID);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _insert

	/**
	 * The checks run before prepareStatement, so invalid input never reaches the database.
	 */
	private void _update(Connection conn, String subscribeID, String terminationTime) throws Exception {

		String sql = new String("update Ihesubs set stopdt = ? where subid = ? ");
		sysLog.debug("SQLSubscribeHandl update:" + sql);

		if (subscribeID == null || subscribeID.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subscribeID> is null or zero length !");
		}

		if (terminationTime == null || terminationTime.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <terminationTime> is null or zero length !");
		}

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, terminationTime);
			stmt.setString(2, subscribeID);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException sqle) {
				// A failure while closing goes to standard error here rather than to sysLog.
				sqle.printStackTrace();
			}
		}
	}// _update

	private void _updateOrder(Connection conn, String id, String errtxt, int stat) throws Exception {

		String sql = new String("update Ihesubsorder set errtxt = ?, errstat = ?, odatetime = ?  where id = ? ");
		sysLog.debug("SQLSubscribeHandl updateOrders:" + sql);

		if (id == null || id.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <id> is null or zero length !");
		}

		if (errtxt == null || errtxt.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <errtxt> is null or zero length !");
		}

		// The stamp comes from Tool and replaces odatetime on the failed order; its meaning is set
		// by Tool, not by this class.
		String tmp = new Tool().createDateTimestampNoFormat(10L);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, errtxt);
			stmt.setInt(2, stat);
			stmt.setString(3, tmp);
			stmt.setString(4, id);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _update

	/**
	 * Deletes the order keyed by id; an unknown id deletes nothing and does not throw.
	 */
	private void _deleteOrder(Connection conn, String id) throws Exception {

		if (id == null || id.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <id> is null or zero length !");
		}

		String sql = new String("delete from Ihesubsorder where id = ? ");
		sysLog.debug("SQLSubscribeHandl _deleteOrder:" + sql + " id:" + id);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _deleteOrder

	/**
	 * Deletes by subid in Ihesubs only.
	 */
	private void _delete(Connection conn, String subscribeID) throws Exception {

		if (subscribeID == null || subscribeID.length() == 0) {
			throw new Exception("SQLSubscribeHandl: Key <subscribeID> is null or zero length !");
		}

		String sql = new String("delete from Ihesubs where subid = ?");
		sysLog.debug("SQLSubscribeHandl _delete:" + sql);

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, subscribeID);
			stmt.execute();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _delete

	private Vector<ihesubsC> _selectOrder(Connection conn, int stat) throws Exception {

		// The stamp is taken when the call starts and is written straight into the SQL text, as is
		// stat, rather than being bound as parameters.
		String datetime = new Tool().createDateTimestampNoFormat(0L);

		// Orders come oldest odatetime first, and among equal times the higher errstat comes
		// first. The reso column is decoded into notifE and the id column becomes orderid.
		String sql = new String(
				"select curl,adquery, reso,id, changeurl, errstat, errtxt,odatetime, subpol, subid, terminationdt from Ihesubsorder " + "where errstat < " + stat +
				" and odatetime < " + datetime + " order by odatetime, errstat desc");
		sysLog.debug("SQLSubscribeHandl _select:" + sql);

		Statement stmt = null;
		Vector<ihesubsC> v = new Vector<ihesubsC>();
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {
				ihesubsC subc = new ihesubsC();
				subc.clNotifyUrl = rs.getString(1);
				String tmp = rs.getString(2);
				subc.adquery = this._decodeElement(tmp);
				tmp = rs.getString(3);
				subc.notifE = this._decodeElement(tmp);
				subc.orderid = rs.getString(4);
				subc.notifChangeUrl = rs.getString(5);
				subc.errStat = rs.getInt(6);
				subc.errorTxt = rs.getString(7);
				subc.datetimes = rs.getString(8);
				subc.topicExpression = rs.getString(9);
				subc.subscribeID = rs.getString(10);
				subc.terminationTime = rs.getString(11);
				v.addElement(subc);
			}

			return v;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _selectOrder

	/**
	 * Reads only the patID column of Ihesubs; a row with a null patID would add a null key, which
	 * HashMap allows.
	 */
	private HashMap<String, String> _selectPatientIDs(Connection conn) throws Exception {

		String sql = new String("select distinct (patID)  from Ihesubs");
		sysLog.debug("SQLSubscribeHandl _selectPatientIDs:" + sql);

		Statement stmt = null;
		HashMap<String, String> mapH = new HashMap<String, String>();
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			String patID = "";

			while (rs.next()) {
				patID = rs.getString(1);
				mapH.put(patID, null);
			}

			return mapH;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _selectPatientIDs

	/**
	 * Filters are added in a fixed order and each value is pushed to params in the same order, so
	 * placeholder i+1 binds params[i]. For example, patID "P1" with folderID "F1" gives "where
	 * patID = ? or patid = '*' or patID = ?" bound to P1 and F1, and folderID alone gives "where
	 * patID = ?". Null or empty arguments add no filter, and passing all three empty returns every
	 * subscription.
	 */
	private Vector<ihesubsC> _select(Connection conn, String clNotifyUrl, String patID, String folderID) throws Exception {

		String sql = new String("select curl,adquery,stopdt,subid, changeurl,sdatetime,subpol,patID  from Ihesubs");
		// values bound to the placeholders, in order
		Vector<String> params = new Vector<String>();
		if (clNotifyUrl != null && clNotifyUrl.length() > 0) {
			sql = sql.concat(" where curl = ?");
			params.addElement(clNotifyUrl);
		}

		if (patID != null && patID.length() > 0) {
			// The '*' row matches any patient, so wildcard subscriptions are returned for every
			// patID that is looked up.
			sql = sql.concat(" where patID = ? or patid = '*'");
			params.addElement(patID);
		}

		if (folderID != null && folderID.length() > 0) {
			if (patID == null || patID.length() == 0) {
				sql = sql.concat(" where patID = ? ");
			} else {
				sql = sql.concat(" or patID = ? ");
			}
			params.addElement(folderID);
		}

		sysLog.debug("SQLSubscribeHandl _select:" + sql);

		PreparedStatement stmt = null;
		Vector<ihesubsC> v = new Vector<ihesubsC>();
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.elementAt(i));
			}
			// The ResultSet is not closed on its own; closing the statement in the finally block
			// releases it, which is standard JDBC behaviour.
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				ihesubsC subc = new ihesubsC();
				subc.clNotifyUrl = rs.getString(1);
				String tmp = rs.getString(2);
				// Each stored query is parsed into a new DOM here, so _checkExists compares
				// against elements from freshly parsed documents.
				subc.adquery = this._decodeElement(tmp);
				subc.terminationTime = rs.getString(3);
				subc.subscribeID = rs.getString(4);
				subc.notifChangeUrl = rs.getString(5);
				subc.datetimes = rs.getString(6);
				subc.topicExpression = rs.getString(7);
				subc.patID = rs.getString(8);

				v.addElement(subc);
			}

			return v;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				sysLog.error(e);
			}
		}
	}// _select
}

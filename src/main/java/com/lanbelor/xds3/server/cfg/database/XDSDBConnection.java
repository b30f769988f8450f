/*
 * Wraps a JDBC Connection together with a transaction id string. Nearly every Connection method
 * forwards unchanged to the wrapped connection; unwrap and isWrapperFor first test the wrapped
 * connection itself. The only added behaviour is a debug log line on close naming the transaction
 * id, and the id can be read through getTransactionid. The wrapper keeps no state beyond its two
 * final fields, so autocommit, isolation, savepoints and the open transaction all live on the
 * wrapped connection.
 */
package com.lanbelor.xds3.server.cfg.database;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection of one request, carrying the request's transaction id. Every call is
 * handed on to the pooled connection.
 */
public class XDSDBConnection implements Connection {
	/**
	 * Class-wide logger on the XDS3 channel; in this class only close writes to it.
	 */
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	/**
	 * Final, so one wrapper always forwards to the same connection for its whole life; no method
	 * here checks it for null before calling through.
	 */
	private final Connection con;
	/**
	 * Read only by getTransactionid and the close log line; no forwarded call ever passes it to
	 * the database.
	 */
	private final String transactionid;

	/**
	 * Stores both arguments as given, with no validation and no call on the connection, so
	 * building the wrapper never touches the database.
	 */
	public XDSDBConnection(Connection con, String transactionID) {
		this.con = con;
		this.transactionid = transactionID;
	}

	public String getTransactionid() {
		return transactionid;
	}

	/**
	 * Returns the wrapped connection itself when it is an instance of iface, so
	 * unwrap(Connection.class) yields con rather than this wrapper. Otherwise con.unwrap decides
	 * whether a deeper layer matches or throws SQLException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(con) ? iface.cast(con) : con.unwrap(iface);
	}

	/**
	 * Uses the same two tests as unwrap in the same order, so for every iface this returns true
	 * exactly when unwrap would find a match.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(con) || con.isWrapperFor(iface);
	}

	public Statement createStatement() throws SQLException {
		return con.createStatement();
	}

	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return con.prepareStatement(a0);
	}

	public CallableStatement prepareCall(String a0) throws SQLException {
		return con.prepareCall(a0);
	}

	public String nativeSQL(String a0) throws SQLException {
		return con.nativeSQL(a0);
	}

	public void setAutoCommit(boolean a0) throws SQLException {
		con.setAutoCommit(a0);
	}

	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	/**
	 * Commit and rollback act on the wrapped connection's current transaction; the transaction id
	 * kept here plays no part in them.
	 */
	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}

	/**
	 * The log line is written before con.close runs, so it appears even when the close then throws
	 * or the connection was already closed.
	 */
	public void close() throws SQLException {
		sysLog.debug("close connection transactionID:" + transactionid);
		con.close();
	}

	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	public void setReadOnly(boolean a0) throws SQLException {
		con.setReadOnly(a0);
	}

	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}

	public void setCatalog(String a0) throws SQLException {
		con.setCatalog(a0);
	}

	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}

	public void setTransactionIsolation(int a0) throws SQLException {
		con.setTransactionIsolation(a0);
	}

	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	public Statement createStatement(int a0, int a1) throws SQLException {
		return con.createStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return con.prepareStatement(a0, a1, a2);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return con.prepareCall(a0, a1, a2);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		con.setTypeMap(a0);
	}

	public void setHoldability(int a0) throws SQLException {
		con.setHoldability(a0);
	}

	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}

	public Savepoint setSavepoint(String a0) throws SQLException {
		return con.setSavepoint(a0);
	}

	public void rollback(Savepoint a0) throws SQLException {
		con.rollback(a0);
	}

	public void releaseSavepoint(Savepoint a0) throws SQLException {
		con.releaseSavepoint(a0);
	}

	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return con.createStatement(a0, a1, a2);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareStatement(a0, a1, a2, a3);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareCall(a0, a1, a2, a3);
	}

	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	public Clob createClob() throws SQLException {
		return con.createClob();
	}

	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}

	public boolean isValid(int a0) throws SQLException {
		return con.isValid(a0);
	}

	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		con.setClientInfo(a0, a1);
	}

	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		con.setClientInfo(a0);
	}

	public String getClientInfo(String a0) throws SQLException {
		return con.getClientInfo(a0);
	}

	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}

	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return con.createArrayOf(a0, a1);
	}

	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return con.createStruct(a0, a1);
	}

	public void setSchema(String a0) throws SQLException {
		con.setSchema(a0);
	}

	public String getSchema() throws SQLException {
		return con.getSchema();
	}

	public void abort(Executor a0) throws SQLException {
		con.abort(a0);
	}

	public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
		con.setNetworkTimeout(a0, a1);
	}

	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}
}

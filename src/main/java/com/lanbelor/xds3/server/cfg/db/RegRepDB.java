/*
 * Database helpers used by InitRegistry and InitRepository, where isRegistry picks registry or
 * repository connections from the IdentC. getResourceSql maps the database product name to a
 * script path, the two probe methods report whether a query runs, and execSQLs executes a
 * statement list.
 */
package com.lanbelor.xds3.server.cfg.db;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

class RegRepDB {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	protected String getResourceSql(String type,IdentC ident, boolean isRegistry)throws Exception{
		// The product name comes from the selected database; _getNameForDS reduces it to one of
		// three dialect prefixes.
		String dsname = ident.getDatabaseProductName(isRegistry);
		String name = _getNameForDS(dsname);
		sysLog.debug("used Database Dialect :"+name+" -> DatabaseProductName:"+dsname);

		// Example: type "crea" on an Oracle product gives
		// "com/lanbelor/xds3/server/cfg/db/res/oracle.crea.sql".
		String value = "com/lanbelor/xds3/server/cfg/db/res/"+name+"."+type+".sql";
		sysLog.debug("RegRepDB getResourceSql:"+value);
		return value;
	}
	/**
	 * Case-insensitive substring match checked in the order ORACLE, MYSQL, HSQLDB; for example
	 * 'Oracle' becomes 'ORACLE' and yields 'oracle'. Unknown names log an error and fall back to
	 * 'mysql' instead of failing.
	 */
	private String _getNameForDS(String ds) {
		ds=ds.toUpperCase();
		if (ds.indexOf("ORACLE")!=-1) return "oracle";
		if (ds.indexOf("MYSQL")!=-1) return "mysql";
		if (ds.indexOf("HSQLDB")!=-1) return "hsql";
		
		try {
			throw new Exception("Can't find any Database Dialect for DatabaseProductName:"+ds+" ! now using mysql.");
		}
		catch (Exception e) {
			sysLog.error(e);
		}
		return "mysql";
	}
	
	/**
	 * A query on ExternalLink with a home column marks a version 3 schema here; any Throwable,
	 * such as a missing table or column, returns false. The select connection is used, so nothing
	 * is modified.
	 */
	protected boolean checkIfEbxmlV3(IdentC ident,boolean isRegistry) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		
		if (isRegistry) {
			conn = ident.getRegistrySelectDBConnection();
		}
		else {
			conn = ident.getRepositorySelectDBConnection();
		}
		
		try {
			String sql = "select * from ExternalLink where home = '1'";
			sysLog.debug("checkIfEbxmlV3 !");
			sysLog.debug(sql);
			stmt = conn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			rs.next();
			rs.close();
			stmt.close();
		}
		catch (Throwable e) {
			sysLog.error(e);
			if (stmt!=null) {
				stmt.close();
			}
			return false;
		}
		return true;
	}
	/**
	 * A table counts as existing if the select runs at all; the result of rs.next() is ignored, so
	 * an empty table still returns true. Any error is logged at debug level and gives false.
	 */
	protected boolean DBTableExists(String tableName,String idfield,IdentC ident,boolean isRegistry) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		
		if (isRegistry) {
			conn = ident.getRegistrySelectDBConnection();
		}
		else {
			conn = ident.getRepositorySelectDBConnection();
		}
		
		try {
			String sql = "select * from "+tableName+" where "+idfield+" = '1'";
			sysLog.debug("Check if Table "+tableName+" exists !");
			sysLog.debug(sql);
			stmt = conn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			rs.next();
			stmt.close();
		}
		catch (Throwable e) {
			if (stmt!=null) {
				stmt.close();
			}
			sysLog.debug(e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Open connections are committed and released first, then one Statement on the modify
	 * connection runs each entry; a failing statement is logged at debug level and skipped, so the
	 * rest still run.
	 */
	protected void execSQLs(Vector<String> sqlsV,IdentC ident,boolean isRegistry) throws Exception {
		ident.commitAndReleaseDBConnections();
		
		Connection conn = null;
		
		if (isRegistry) {
			conn = ident.getRegistryModifyDBConnection();
		}
		else {
			conn = ident.getRepositoryModifyDBConnection();
		}
		
		Statement stmt = conn.createStatement();

		for (int i=0;i<sqlsV.size();i++) {
			sysLog.debug("stmt = " + sqlsV.elementAt(i));
			try {
				stmt.execute(sqlsV.elementAt(i));
			}
			catch (Exception ex)
			{
				sysLog.debug(ex.getMessage());
			}
		}
		stmt.close();
		
	}
}

/*
 * Creates, upgrades and drops the repository tables for one IdentC, passing isRegistry false to
 * RegRepDB so it uses the repository connections and the 'rep.'-prefixed scripts. The repuris
 * table with its docuid column is the existence probe, and there is no ebXML version check or
 * initial data load. Scripts are read from the classpath, split on semicolons and run statement by
 * statement.
 */
package com.lanbelor.xds3.server.cfg.db;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class InitRepository {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC Ident=null;
	
	public InitRepository(IdentC ident) {
		Ident=ident;
	}

	
	/**
	 * Does nothing when repuris cannot be queried; otherwise runs the dialect's rep.drop script.
	 */
	public void dropXdsDB() throws Exception {
		RegRepDB util = new RegRepDB();
		boolean exists = util.DBTableExists("repuris","docuid",Ident,false);
		if (exists==false) {
			return;
		}
		sysLog.debug("\r\n\r\n--------------------------- drop REPOSITORY DB --------------------------- \r\n\r\n");
		String res = util.getResourceSql("rep.drop",Ident,false);
		_executeMoreSqlStmt(new String(_readResource(res)));
	}
	/**
	 * Runs the alter script for the repository tables; errors are only logged.
	 */
	private void _alterDBTables(RegRepDB util) throws Exception {
		try{
			String res = util.getResourceSql("rep.alter",Ident,false);
			sysLog.debug("\n\n alterXdsDB ResourceSql");
			_executeMoreSqlStmt(new String(_readResource(res)));
		}
		catch (Exception e){
			sysLog.error(e);
		}
	}
	
	
	// Create the repository tables.
	// OUT :TRUE if the tables were created, FALSE if they already existed
	

	public boolean createRepositoryXdsDB() throws Exception {
		RegRepDB util = new RegRepDB();
		boolean exists = util.DBTableExists("repuris","docuid",Ident,false);
		if (exists==true) {
			_alterDBTables(util);
			return false;
		}
		sysLog.debug("\r\n\r\n--------------------------- create REPOSITORY DB --------------------------- \r\n\r\n");
		String res = util.getResourceSql("rep.crea",Ident,false);
		sysLog.debug("\n\n createXdsDB ResourceSql");
		_executeMoreSqlStmt(new String(_readResource(res)));
		return true;
	}
	
	private InputStream _getResourceInputStream(String resource) throws Exception {
		sysLog.debug("try to load "+resource);
		return this.getClass().getClassLoader().getResourceAsStream(resource);
	}
	
	/**
	 * The stream is closed in the finally block even when a read throws.
	 */
	private byte[] _readResource(String resource) throws Exception {
		sysLog.debug("readResource:"+resource);
		InputStream input = _getResourceInputStream(resource);
		byte[] b=null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = input.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			b = out.toByteArray();
		} finally {
			input.close();
		}
		
		return(b);
	}
	
	
	/**
	 * Same splitting rules as in InitRegistry: pieces between ';' characters are trimmed, lose one
	 * leading '--' line and are kept only above 10 characters; the rest run on the repository
	 * modify connection.
	 */
	private void _executeMoreSqlStmt(String sqlStmt) throws Exception {
		long stop = System.currentTimeMillis();
		System.out.println("SQLExecuter try to executeSqlStmts ");
		
		Vector<String> sqlsV = new Vector<String>();
		StringTokenizer strtk = new StringTokenizer(sqlStmt,";");
		
		while (strtk.hasMoreElements()) {
			String sql = strtk.nextElement().toString();
			sql = sql.trim();
			if (sql.startsWith("--"))
			{
				sql = sql.substring(sql.indexOf("\n")+1);
			}
			if (sql.length()>10 && !sql.startsWith("--"))
			{
				sqlsV.addElement(sql);
			}
			else
			{
				System.out.println("sqlStmt.length < 10 !!!  no execute:"+sql+":");
			}
		}
		
		new RegRepDB().execSQLs(sqlsV,Ident,false);

		System.out.println("SQLExecuter.executeSqlStmt in >"+(System.currentTimeMillis()-stop));
	}


}

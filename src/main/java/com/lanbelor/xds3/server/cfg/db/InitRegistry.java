/*
 * Sets up, upgrades and removes the registry database for one IdentC. createRegistryXdsDB runs a
 * dialect-specific create script when the Association table is missing, or an alter script when it
 * exists. initRegistryXdsDB then loads three bundled XML submissions through Request processing,
 * and dropXdsDB runs the drop script. Each public method first probes the Association table
 * through RegRepDB. SQL scripts are read from the classpath, split on semicolons and run by
 * RegRepDB.execSQLs on the registry connection.
 */
package com.lanbelor.xds3.server.cfg.db;

import com.lanbelor.xds.srv.tools.CONFIGtoolreg;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.communication.Request;
import com.lanbelor.xds3.server.ebxml.communication.Response;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

public class InitRegistry {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	/**
	 * Supplies the connections and configuration for every call; only the constructor assigns it.
	 */
	private IdentC Ident=null;
	
	
	public InitRegistry(IdentC ident) {
		Ident=ident;
	}
	
	/**
	 * Fills freshly created tables with the initial registry content, throwing and naming the
	 * configured metadata datasource when the Association table cannot be queried.
	 */
	public void initRegistryXdsDB() throws Exception {
		RegRepDB util = new RegRepDB();
		boolean exists = util.DBTableExists("Association","id",Ident,true);
		if (exists == false) {
			throw new Exception("Can't find XDS Database Tables (e.g.: Association) ! maybe wrong Datasource "+ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.xdsMetadataDatasource));
		}
		if (_checkIfEbxmlV3DB()==false) {
			return;
		}
		sysLog.debug("\r\n\r\n--------------------------- init REGISTRY DB --------------------------- \r\n\r\n");
		// 1. load Associations etc via soap
		if (!_execSoapSender("com/lanbelor/xds3/server/cfg/db/init/SubmitObjectsRequest_AssociationTypeScheme.xml",Ident)) {
			throw new Exception("Init registry failed: SubmitObjectsRequest_AssociationTypeScheme.xml");
		}
		// Each submission is committed on the registry modify connection before the next is sent,
		// so a failure in a later file throws but leaves the earlier ones stored.
		Ident.getRegistryModifyDBConnection().commit();
		if (!_execSoapSender("com/lanbelor/xds3/server/cfg/db/init/SubmitObjectsRequest_ObjectTypeScheme.xml",Ident)) {
			throw new Exception("Init registry failed: SubmitObjectsRequest_ObjectTypeScheme.xml");
		}
		Ident.getRegistryModifyDBConnection().commit();
		if (!_execSoapSender("com/lanbelor/xds3/server/cfg/db/init/xdsinitialize.xml",Ident)) {
			throw new Exception("Init registry failed: xdsinitialize.xml");
		}
		Ident.getRegistryModifyDBConnection().commit();
		
	}
	
	/**
	 * Returns quietly when the Association table is absent; version 2 tables make
	 * _checkIfEbxmlV3DB throw before anything is dropped.
	 */
	public void dropXdsDB() throws Exception {
		RegRepDB util = new RegRepDB();
		boolean exists = util.DBTableExists("Association","id",Ident,true);
		if (exists == false) {
			return;
		}
		if (_checkIfEbxmlV3DB()==false) {
			return;
		}
		sysLog.debug("\r\n\r\n--------------------------- drop REGISTRY DB --------------------------- \r\n\r\n");
		_dropCreateXdsDto(false);
		String res = util.getResourceSql("drop",Ident,true);
		_executeMoreSqlStmt(new String(_readResource(res)));
	}
	
	/**
	 * Probes the ExternalLink table that a version 3 schema has; on failure it prints and throws
	 * an exception telling the operator to use a new datasource, otherwise it returns true.
	 */
	private boolean _checkIfEbxmlV3DB() throws Exception	{
		RegRepDB util = new RegRepDB();
		if (util.checkIfEbxmlV3(Ident,true)==false) {
			Exception ex = new Exception("Wrong "+ConfigKeys.xdsMetadataDatasource+" for url-patter:"+Ident.getIdent()+" !!! Found ebxml Version 2 Tables but need ebxml Version 3 -> create a new Datasource and the Tables will be created autom.!");
			ex.printStackTrace();
			throw ex;
		}
		return true;
	}
	
	/**
	 * Runs the alter script for the registry tables; errors are only logged.
	 */
	private void _alterDBTables(RegRepDB util) throws Exception {
		try{
			String res = util.getResourceSql("alter",Ident,true);
			sysLog.debug("\n\n alterXdsDB ResourceSql");
			_executeMoreSqlStmt(new String(_readResource(res)));
		}
		catch (Exception e){
			sysLog.error(e);
		}
	}
	
	
	// Create the registry tables.
	// OUT :TRUE if the tables were created, FALSE if they already existed
	

	public boolean createRegistryXdsDB() throws Exception {
		RegRepDB util = new RegRepDB();
		boolean exists = util.DBTableExists("Association","id",Ident,true);
		if (exists==true) {
			_checkIfEbxmlV3DB();
			_alterDBTables(util);
			return false;
		}
		sysLog.debug("\r\n\r\n--------------------------- create REGISTRY DB --------------------------- \r\n\r\n");
		_dropCreateXdsDto(true);
		String res = util.getResourceSql("crea",Ident,true);
		sysLog.debug("\n\n createXdsDB ResourceSql");
		_executeMoreSqlStmt(new String(_readResource(res)));
		return true;
	}
	
	/**
	 *   @param create TRUE for create, otherwise drop
	 */
	private void _dropCreateXdsDto(boolean create) throws Exception {
		CONFIGtoolreg.dropCreateXdsDto(create);
	}
	
	/**
	 * Unmarshals a bundled XML request from the classpath, runs it through Request.process for the
	 * given ident and prints the marshalled response. Success means the status string contains
	 * ':Success'; any other status returns false, and the stream is closed either way.
	 */
	private boolean _execSoapSender(String resourceName,IdentC ident) throws Exception {
		sysLog.debug("try to execSoapSender  resourceName >"+resourceName);
		SOAPMessage reply = null;
		InputStream input = _getResourceInputStream(resourceName);
		try {
			Object o = new MarshalUnmarshalUtil().unmarshall(input);
			Request req = new Request(o,ident);
			Response resp = req.process();
			System.out.println(resp.getMessage().getStatus());
			System.out.println("result:"+resp.getMessage());
			String result = new MarshalUnmarshalUtil().marshall(resp.getMessage());
			System.out.println(result);
			if (resp.getMessage().getStatus().indexOf(":Success")==-1){
				return false;
			}
			return true;
		
		} finally {
			input.close();
		}
		
	}

	/**
	 * Splits on every ';' character and keeps a trimmed piece only if, after losing one leading
	 * '--' line, it is longer than 10 characters and does not start with '--'. Example: '--
	 * tables\ncreate table t (a int);\n;drop x' keeps only 'create table t (a int)'; the blank
	 * piece and 'drop x' (6 characters) are just printed.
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
				// Only the first comment line is removed; a piece with two leading comment lines
				// still starts with '--' and is skipped by the next test.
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
		
		new RegRepDB().execSQLs(sqlsV,Ident,true);

		System.out.println("SQLExecuter.executeSqlStmt in >"+(System.currentTimeMillis()-stop));
	}


	private InputStream _getResourceInputStream(String resource) throws Exception {
		sysLog.debug("try to load "+resource);
		return this.getClass().getClassLoader().getResourceAsStream(resource);
	}
	
	/**
	 * Reads the whole resource in 4096-byte chunks and closes the stream even if a read throws;
	 * callers build a String from the bytes with the platform default charset.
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
	

	
}

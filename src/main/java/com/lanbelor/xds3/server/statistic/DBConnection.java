/*
 * Hands out JDBC connections for the statistic store and creates the report table and its
 * percentile function. _openConnection first asks the JNDI DataSource named by the "Datasource"
 * setting. If that fails it falls back to DriverManager with the dburl, dbuser and dbpwd system
 * properties, records driver metadata on the first success, and returns the connection with
 * read-committed isolation and auto-commit off. getAndCreateTableName derives a table name from
 * the changeTableNamePer setting and runs the MySQL or Oracle creation script once per new name.
 * The static formatter sdf and lastCreatedTName are shared by all callers and read or changed
 * under the class lock.
 */
package com.lanbelor.xds3.server.statistic;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DBConnection
{
   private final static SysOut log = SysOut.getInstance( "XDS3" );
	/**
	 * Created on the first getInstance call; every caller then shares its cached DataSource,
	 * product name and metadata.
	 */
	private static DBConnection instance = null;

	/**
	 * The connection comes back with auto-commit off, so the caller must commit its own work and
	 * then pass the connection to closeDBConnection.
	 */
	public Connection openDBConnection() throws Exception
	{
		return _openConnection();
	}
	
	/**
	 * Close failures are logged and not rethrown.
	 */
	public void closeDBConnection(Connection con) throws Exception
	{
		_releaseConnection(con);
	}
	
	public static DBConnection getInstance()
	{
		if(instance!=null)return instance;
		instance = new DBConnection();
		return instance;
	}
	

	/**
	 * Set after the first successful open, so dbInfoS is filled once per instance.
	 */
	private boolean isinit = false;
	private Connection _openConnection() throws Exception
	{
		Connection connection = null;
		try
		{
			try
			{
				DataSource tmp;
				tmp = this._getDS();
				// Any failure here, in the lookup or in getConnection, leads to the DriverManager
				// fallback below.
				connection = tmp.getConnection();
			}
			catch (Exception e )
			{
				connection = this._getWithoutJbossConnection();
				log.debug("DB Connection without JBOSS");
				// When the fallback also gives nothing, the DataSource exception is rethrown and
				// reaches the outer handlers.
				if(connection==null)
					throw e;
			}
			
			if(isinit==false)
			{
				log.debug("XDS DB SETTINGS ******************************");
				// Each entry is the body of one HTML row, a label cell and a value cell, read
				// later through getDatabaseInformation.
				dbInfoS = new String[6];
				
				dbInfoS[0]="<td>URL:</td><td>"+connection.getMetaData().getURL()+"</td>";
				dbInfoS[1]="<td>DatabaseProductName:</td><td>"+connection.getMetaData().getDatabaseProductName()+"</td>";
				dbInfoS[2]="<td>DatabaseProductVersion:</td><td>"+connection.getMetaData().getDatabaseProductVersion()+ "</td>";
				dbInfoS[3]="<td>DriverName:</td><td>"+connection.getMetaData().getDriverName()+"</td>";
				dbInfoS[4]="<td>JDBCMajorVersion:</td><td>"+connection.getMetaData().getJDBCMajorVersion()+"</td>";
				dbInfoS[5]="<td>JDBCMinorVersion:</td><td>"+connection.getMetaData().getJDBCMinorVersion()+"</td>";
				int i=0;
				try
				{
      			// The log copy has the cell tags stripped, e.g. "<td>DriverName:</td><td>X</td>"
      			// is logged as "DriverName:X".
      			for(i=0;i<dbInfoS.length;i++)
      			   log.debug(dbInfoS[i].replace("</td>","").replace("<td>", ""));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				log.debug("******************************");
				isinit=true;
			}
			// Set on each returned connection; because auto-commit is off, createStatisticXdsDB
			// has to commit its statements explicitly.
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{  e.printStackTrace();
			log.fatal("1) Error: Could not create Connection to database.");
			
			// A connection obtained before the failure is closed rather than left open;
			// SQLExceptions are rethrown as they are.
			if (connection != null)
				_releaseConnection(connection);
			
			throw e;
		}
		catch (Exception e)
		{  e.printStackTrace();
			log.fatal("2)Error: Could not create Connection to database.");
			
			if (connection != null)
				_releaseConnection(connection);
			
			// Other exceptions are wrapped, so the caller sees an SQLException carrying the
			// original message.
			throw new SQLException(e.getMessage());
		}
		return connection;
	}

	/**
	 * Any failure in close, including a NullPointerException when conn is null, is logged and
	 * swallowed, so finally blocks may pass null here.
	 */
	private void _releaseConnection(Connection conn) throws SQLException
	{
		try
		{
			conn.close();
		}
		catch (Exception e)
		{
         log.error(e);
		}
	}
	/**
	 * Empty until the first connection is opened, so getDatabaseInformation returns an empty array
	 * before then.
	 */
	private String[] dbInfoS = new String[0];
	
	
	/**
	 * Cached after the first successful lookup; a failed lookup leaves it null, so the next open
	 * tries JNDI again.
	 */
	private DataSource ds = null; 
	private DataSource _getDS() throws SQLException
	{
		if(ds!=null)return ds;

	   String dsname = "";
		try
		{
   		Context ctx = new InitialContext();
   		dsname = Config.getInstance().getCfgValue("Datasource");
   		log.debug("_getDS:" + dsname);
         ds = (DataSource) ctx.lookup(dsname);
         ctx.close();
		}
		catch(Exception e)
		{
		   log.error("******************** Can't get DataSource="+dsname+" *************** ERROR !");
		   log.error("******************** Can't get DataSource="+dsname+" *************** ERROR !");
		   log.error("******************** Can't get DataSource="+dsname+" *************** ERROR !");
		   log.error("******************** Can't get DataSource="+dsname+" *************** ERROR !");
		   log.error("******************** Can't get DataSource="+dsname+" *************** ERROR !");
			// The failure is logged and rethrown as an SQLException, which _openConnection catches
			// before trying DriverManager.
			throw new SQLException(e);
		}
		return ds;
	}
	/**
	 * Returns null when dburl or dbuser is unset or when connecting fails. dbpwd may be absent and
	 * is then passed as null, and it is kept out of the log line.
	 */
	private Connection _getWithoutJbossConnection()
	{
		try
		{
   	   String dburl = System.getProperty("dburl");
   	   String user  = System.getProperty("dbuser");
   	   String pwd  = System.getProperty("dbpwd");
   		log.debug("dburl:"+dburl+" u:"+user);
   		if(dburl==null||user==null)
   			return null;
   
      	Connection connection = null;
      	connection = DriverManager.getConnection(dburl,user,pwd);
      	return connection;
		}
   	catch(Exception ex){log.debug(ex); ex.printStackTrace();}
		return null;
	}
	
	/**
	 * Patterns for the date part of per-period table names; sdf points at one of them, or is null
	 * for a single fixed table.
	 */
	private static SimpleDateFormat sdfday = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat sdfmonth = new SimpleDateFormat("yyyyMM");
	private static SimpleDateFormat sdfyear = new SimpleDateFormat("yyyy");
	private static SimpleDateFormat sdf = null;
	/**
	 * Name of the table whose creation script last committed; getAndCreateTableName skips creation
	 * while the current name equals it.
	 */
	private static String lastCreatedTName = null;
	
	
	/**
	 * Runs once when the class loads. It registers a listener so a changed period setting selects
	 * sdf again, then selects sdf for the current setting.
	 */
	static
	{
		Config.getInstance().addListener( new ConfigListener()
		{
			public void configChanged()
			{
				_init();
			}
		} );
		_init();
	}
	
	/**
	 * The setting is matched case-insensitively, e.g. "month" selects yyyyMM; a missing or other
	 * value sets sdf to null.
	 */
	private static void _init()
	{
		String tmp = Config.getInstance().getCfgValue("changeTableNamePer");
		if("DAY".equalsIgnoreCase(tmp))
			sdf = sdfday;
		else if("MONTH".equalsIgnoreCase(tmp))
			sdf = sdfmonth;
		else if("YEAR".equalsIgnoreCase(tmp))
			sdf = sdfyear;
		else
			sdf = null;
	}

	public String[] getDatabaseInformation()
	{
		return dbInfoS;
	}

	/**
	 * With MONTH, every call within one month computes the same xdsr_ name and returns at once,
	 * while the first call of a new month runs createStatisticXdsDB. The name is returned even if
	 * creation failed, since that method logs instead of throwing.
	 */
	public String getAndCreateTableName() throws Exception
	{
		synchronized (DBConnection.class)
		{
		String tbname = _getTableName();
		if(tbname.equals(lastCreatedTName))return lastCreatedTName;
		
		createStatisticXdsDB();
		
		return tbname;
		}
	}
	/**
	 * Locked because _init replaces the shared sdf and SimpleDateFormat is not safe for concurrent
	 * format calls. Example: sdf yyyy gives "xdsr_" plus the four year digits; a null sdf gives
	 * "xdsreport".
	 */
	private String _getTableName() throws Exception
	{
		synchronized (DBConnection.class)
		{
		if(sdf==null)return "xdsreport";
		return "xdsr_"+sdf.format(new java.util.Date());
		}
	}

	public void createStatisticXdsDB() throws Exception
	{  
		// The name is recorded only after the statements have been committed, so a failed
		// creation is tried again on the next call.
		String tbname = _getTableName();
		// Get DialectName
		String dsname=getDatabaseProductName();
		// Only "oracle" changes the template below, so mysql, hsql and unknown products all use
		// MYSQLCrea.
		String name=_getNameForDS(dsname);
		log.debug("used Database Dialect :"+name+" -> DatabaseProductName:"+dsname);
				//Set Templates
				String[] sqls = MYSQLCrea;
				if("oracle".equals(name))
					sqls = ORACLECrea;
				
				Connection conn = null;
				try
				{
					conn = this._openConnection();
					for(int i=0;i<sqls.length;i++)
					{
						// replaceAll changes every occurrence of xdsreport, including the one
						// inside xdsreportf, so for table T the function becomes Tf; the index
						// name stati2 is not changed.
						String sql = sqls[i].replaceAll("xdsreport", tbname);
				 		log.debug("XDS Statistic SQL:"+sql);
						Statement stmt = conn.createStatement();
						// Each statement runs separately and a failure does not stop the rest.
						// Failures of the create index statement are not logged; other failures
						// are logged at debug level.
						try{stmt.execute(sql);}
						catch(Exception ex)
						{
							if(sql.indexOf("create index")==-1)
							log.debug(ex);
						}
						stmt.close();
					}
					conn.commit();
					synchronized (DBConnection.class) { lastCreatedTName = tbname; }
				}
				catch (Exception ex)
				{
					log.debug(ex);
				}
				finally
				{
					// conn is null here if the open failed; _releaseConnection logs that and
					// carries on.
					_releaseConnection(conn);
				}
	}
	
	/**
	 * Cached per instance after the first successful read, so later calls open no connection.
	 */
	private String DBProductName = null;
	public String getDatabaseProductName() throws Exception
	{ if(DBProductName!=null) return DBProductName;
	
		log.debug("getDatabaseProductName");
		
		Connection conn = null;
		try
		{
			conn=this._openConnection();			
			
			DBProductName=conn.getMetaData().getDatabaseProductName();  
		}
		finally
		{
			// If opening fails, conn is still null; the release logs that and the exception then
			// propagates to the caller.
			_releaseConnection(conn);
		}
		return DBProductName;
	}
	/**
	 * Upper-cases the product name and checks substrings in order, e.g. "MySQL" contains MYSQL and
	 * yields "mysql". A name containing none of the three, such as "PostgreSQL", falls through to
	 * the default.
	 */
	private String _getNameForDS(String ds)
	{
		ds=ds.toUpperCase();
		if (ds.indexOf("ORACLE") != -1)
			return "oracle";
		else if (ds.indexOf("MYSQL") != -1)
			return "mysql";
		else if (ds.indexOf("HSQLDB") != -1)
			return "hsql";
		try
		{
			// The exception is built only to log its message; the method then returns the mysql
			// default.
			throw new Exception(
					"Can't find any Database Dialect for DatabaseProductName:"
							+ ds + " ! now using mysql.");
		}
		catch (Exception e)
		{  
			log.error(e);
		}
		return "mysql";
	}

	/****************************************************************************
	 * SQL Definition 
	 ****************************************************************************/
	private static final String[] MYSQLCrea = new String[]
			{ 
"CREATE TABLE IF NOT EXISTS `xdsreport` ("
+ "        `dtstamp` varchar(13) DEFAULT NULL," 
+ "        `requestIP` varchar(60) DEFAULT NULL," 
+ "        `reportSource` varchar(128) DEFAULT NULL," 
+ "        `messEvent` varchar(64) DEFAULT NULL," 
+ "        `messSource` varchar(128) DEFAULT NULL," 
+ "        `patid` varchar(128) DEFAULT NULL," 
+ "        `spatid` varchar(128) DEFAULT NULL,"
+ "        `doctype` varchar(128) DEFAULT NULL,"
+ "        `factype` varchar(255) DEFAULT NULL,"
+ "        `docid` varchar(128) DEFAULT NULL,"
+ "        `udef1` varchar(255) DEFAULT NULL,"
+ "        `udef2` varchar(255) DEFAULT NULL,"
+ "        `utime` double DEFAULT NULL,"
+ "        `messID` varchar(45) DEFAULT NULL,"
+ "        `ndocs` int DEFAULT NULL,"
+ "        `nrp` int DEFAULT NULL,"
+ "        `nassoc` int DEFAULT NULL"
+ "      );",
					"create index `stati2` on xdsreport(`dtstamp` ASC) ;",
					"DROP FUNCTION IF EXISTS xdsreportf;",
"CREATE FUNCTION xdsreportf( proce double,  tstart varchar(12),  tstop varchar(12),  event varchar(60))\n" 
 + " RETURNS int  DETERMINISTIC\n"
 + "BEGIN\n"
 + "declare timemax int;\n"
 + "SET timemax=0;\n"
 + "SET @rank=0;\n"
 + "select max(RANK.etime) into timemax  from \n"
 + "(SELECT @rank:=@rank+1 AS rank, allcnt.utime as etime,  \n"
 + "  (select count(*) from \n"
 + "     (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n"
 + "        messevent = event group by messid \n"
 + "     ) as XMENGE \n" 
 + "   ) as XEVENTS \n"
 + "from (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n"
 + "   messevent = event group by messid \n"
 + "order by utime) as allcnt \n"
 + ") as RANK  where (RANK.rank <= (XEVENTS / 100.0) * proce);\n"
 + "if timemax is null \n"
 + "then \n"
 + "set timemax=0; \n"
 + "end if; \n"
 + "return timemax;\n"
 + "END;\n"
 ,
			};
	/**
	 * Same script as MYSQLCrea with Oracle type names. In both sets, xdsreportf(proce, tstart,
	 * tstop, event) ranks one row per messID for an event between two dtstamp values by utime, and
	 * returns the largest utime among the first proce percent. Example: 200 messages and proce 90
	 * keep ranks 1 to 180, so the result is the 180th smallest time.
	 */
	private static final String[] ORACLECrea = new String[]
			{ 
"CREATE TABLE IF NOT EXISTS `xdsreport` ("
+ "        `dtstamp` varchar2(13) DEFAULT NULL," 
+ "        `requestIP` varchar2(60) DEFAULT NULL," 
+ "        `reportSource` varchar2(128) DEFAULT NULL," 
+ "        `messEvent` varchar2(64) DEFAULT NULL," 
+ "        `messSource` varchar2(128) DEFAULT NULL," 
+ "        `patid` varchar2(128) DEFAULT NULL," 
+ "        `spatid` varchar2(128) DEFAULT NULL,"
+ "        `doctype` varchar2(128) DEFAULT NULL,"
+ "        `factype` varchar2(255) DEFAULT NULL,"
+ "        `docid` varchar2(128) DEFAULT NULL,"
+ "        `udef1` varchar2(255) DEFAULT NULL,"
+ "        `udef2` varchar2(255) DEFAULT NULL,"
+ "        `utime` double DEFAULT NULL,"
+ "        `messID` varchar2(45) DEFAULT NULL,"
+ "        `ndocs` integer DEFAULT NULL,"
+ "        `nrp` integer DEFAULT NULL,"
+ "        `nassoc` integer DEFAULT NULL"
+ "      );",
					"create index `stati2` on xdsreport(`dtstamp` ASC) ;",
					"DROP FUNCTION IF EXISTS xdsreportf;",
"CREATE FUNCTION xdsreportf( proce double,  tstart varchar2(12),  tstop varchar2(12),  event varchar2(60))\n" 
 + " RETURNS int  DETERMINISTIC\n"
 + "BEGIN\n"
 + "declare timemax int;\n"
 + "SET timemax=0;\n"
 + "SET @rank=0;\n"
 + "select max(RANK.etime) into timemax  from \n"
 + "(SELECT @rank:=@rank+1 AS rank, allcnt.utime as etime,  \n"
 + "  (select count(*) from \n"
 + "     (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n"
 + "        messevent = event group by messid \n"
 + "     ) as XMENGE \n" 
 + "   ) as XEVENTS \n"
 + "from (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n"
 + "   messevent = event group by messid \n"
 + "order by utime) as allcnt \n"
 + ") as RANK  where (RANK.rank <= (XEVENTS / 100.0) * proce);\n"
 + "return timemax;\n"
 + "if timemax is null \n"
 + "then \n"
 + "set timemax=0; \n"
 + "end if; \n"
 + "END;\n"
 ,
			};	
}

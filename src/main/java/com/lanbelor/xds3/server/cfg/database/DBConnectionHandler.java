/*
 * Hands out JDBC connections for two databases, registry and repository, each with a read-only
 * select path and a writable modify path. A static map keyed by the ident string holds one handler
 * per ident, created on demand under a class lock. Connections come from DataSources looked up
 * through JNDI by names read from ConfigManager, and each DataSource is cached in a field. When
 * the lookup or getConnection fails, a DriverManager connection built from system properties is
 * tried. The first connection on each database and path builds, logs and caches six HTML
 * table-cell strings of driver metadata plus the product name, and the info getters open and close
 * a connection only to fill that cache.
 */
package com.lanbelor.xds3.server.cfg.database;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Database connection handler for Select and Modify DBs, one instance per ident.
 */
public class DBConnectionHandler {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	/**
	 * Filled lazily by getDatabaseProductName, or by whichever select or modify connection first
	 * builds its info array for that database.
	 */
	private String DBregistryProductName = null;
	private String DBrepositoryProductName = null;
	
	/**
	 * Each holds six "<td>label</td><td>value</td>" strings, or null until the first connection on
	 * that database and path builds them.
	 */
	private String[] dbRegistrySelectInfoS = null;
	private String[] dbRegistryModifyInfoS = null;
	private String[] dbRepositorySelectInfoS = null;
	private String[] dbRepositoryModifyInfoS = null;

	/**
	 * Cached after the first successful JNDI lookup; a modify DataSource stays null while no
	 * modify name is configured.
	 */
	private DataSource dsRegistrySelect = null;
	private DataSource dsRegistryModify = null;
	private DataSource dsRepositoryModify = null;
	private DataSource dsRepositorySelect = null;
	
	/**
	 * Keyed by ident.getIdent(), so two idents whose getIdent returns the same string share one
	 * handler.
	 */
	private static HashMap<String,DBConnectionHandler> InstanceMap =  new HashMap<String,DBConnectionHandler>();
	
    public static DBConnectionHandler getDBConnectionHandler( com.lanbelor.xds3.server.cfg.IdentC ident) throws Exception {
		if(InstanceMap == null){
			throw new Exception("Error: InstanceMap is null  ! maybe shutdown in progress ?");
		}
		// Holding the class lock across get and put keeps two threads asking for the same ident
		// from each creating and storing their own handler.
		synchronized (DBConnectionHandler.class) {
			DBConnectionHandler impl = InstanceMap.get(ident.getIdent());
			if (impl == null) {
				impl = new DBConnectionHandler();
				InstanceMap.put(ident.getIdent(), impl);
			}
			return impl;
		}
    }
    
    /**
     * Private so that instances are made only through getDBConnectionHandler.
     */
    private DBConnectionHandler(){}
    
    /**
     * Get DB product name defined in JDBC Connection.
     *
     * @return the database product name
     */
    public String getDatabaseProductName( com.lanbelor.xds3.server.cfg.IdentC ident, boolean isRegistry) throws Exception {
        if (isRegistry) {
        	if (DBregistryProductName == null ) {
	        	// Opening this connection can already set the field as a side effect when the
	        	// select info is first built; the line below assigns it again from the same
	        	// connection's metadata.
	        	Connection con= this._getSelectConnection(ident, true);
	        	try {
	        		DBregistryProductName = con.getMetaData().getDatabaseProductName();
	        	} finally {
	        		// The connection is needed only for its metadata, so it is closed even when
	        		// reading the name throws.
	        		con.close();
	        	}
        	}
        	return DBregistryProductName;
        } else {
            if (DBrepositoryProductName == null) {
            	Connection con = this._getSelectConnection(ident, false);
            	try {
            		DBrepositoryProductName = con.getMetaData().getDatabaseProductName();
            	} finally {
            		con.close();
            	}
            }
            return DBrepositoryProductName;
        }
    }
   
    /**
     * Get Registry Select DB connection properties.
     *
     * @return the registry select database information
     * @throws Exception the exception
     */
    public String[] getRegistrySelectDatabaseInformation( com.lanbelor.xds3.server.cfg.IdentC ident) throws Exception {
		// The connection is opened only for its side effect: _getSelectConnection fills the array
		// while it is null. If connecting fails, the exception propagates and nothing is cached.
		if ( dbRegistrySelectInfoS == null) {
			Connection con= this._getSelectConnection(ident, true);
			con.close();
		}
		return dbRegistrySelectInfoS;
	}

    /**
     * Get Repository Select DB connection properties.
     *
     * @return the repository select database information
     * @throws Exception the exception
     */
    public String[] getRepositorySelectDatabaseInformation( com.lanbelor.xds3.server.cfg.IdentC ident) throws Exception {
		// Same side-effect pattern as the registry variant, filling the repository select array.
		if ( dbRepositorySelectInfoS == null) {
			Connection con= this._getSelectConnection(ident,false);
			con.close();
		}
		return dbRepositorySelectInfoS;
	}
	
    /**
     * Get Registry Modify DB connection properties.
     *
     * @return the registry modify database information
     * @throws Exception the exception
     */
    public String[] getRegistryModifyDatabaseInformation( com.lanbelor.xds3.server.cfg.IdentC ident) throws Exception {
		// When no modify DataSource is configured, the connection comes from the select
		// DataSource, so this array then describes that database.
		if ( dbRegistryModifyInfoS == null ) {
			Connection con= this._getModifyConnection(ident,true);
			con.close();
		}
		return dbRegistryModifyInfoS;
	}
	
    /**
     * Get Repository Modify DB connection properties.
     *
     * @return the repository modify database information
     * @throws Exception the exception
     */
    public String[] getRepositoryModifyDatabaseInformation( com.lanbelor.xds3.server.cfg.IdentC ident) throws Exception {
		if ( dbRepositoryModifyInfoS == null ) {
			Connection con= this._getModifyConnection(ident,false);
			con.close();
		}
		return dbRepositoryModifyInfoS;
	}

    /**
     * Fallback used when the DataSource path fails; it reads the system properties dburl, dbuser
     * and dbpwd. It returns null unless both url and user are set, and callers then rethrow their
     * original exception.
     */
    private Connection _getWithoutJbossConnection() throws Exception {
    	String dburl = System.getProperty("dburl");
    	String user = System.getProperty("dbuser");
    	String pwd = System.getProperty("dbpwd");
		// Only the url and user are logged, not the password.
		sysLog.debug("dburl:"+dburl+" u:"+user);
    	if(dburl != null && user != null) { 
    		return DriverManager.getConnection(dburl,user,pwd);
    	}
    	return null;
    }

    /**
     * Get a writable connection; falls back to the Select DataSource or to system properties.
     *
     * @return the connection
     */
    public Connection _getModifyConnection( com.lanbelor.xds3.server.cfg.IdentC ident, boolean isRegistry) throws Exception {
	  // Affects only which banner is logged when the info array is built.
	  Connection connection = null;
	  boolean useSelectDS = false;
	  try {
       try { 
	     // A null result means no modify DataSource name is configured, so the select DataSource
	     // of the same database is used instead.
	     DataSource tmp = _getModifyDS(ident, isRegistry);
	     if(tmp == null) {
	    	 tmp = _getSelectDS(ident, isRegistry);
	    	 useSelectDS = true;
	    	 sysLog.debug("_getModifyConnection: Modify DS isn't configured use SelectDS.");
	     }
	     connection = tmp.getConnection();
       } catch(Exception e) {
    	  // Any failure in lookup or getConnection lands here. If DriverManager itself throws,
    	  // that exception propagates in place of e.
    	  connection = _getWithoutJbossConnection();
    	  sysLog.debug("Modify DB Connection without JBOSS");
    	  if(connection == null) {
    		 throw e;
    	  }
       }
	   String[] dbModifyInfoS = null;
	   if (isRegistry) {
        dbModifyInfoS= dbRegistryModifyInfoS;
	    } else {
        dbModifyInfoS= dbRepositoryModifyInfoS;
	    }

       // Built once per database, so later calls skip straight to the session settings.
       if (dbModifyInfoS == null) {
        if(useSelectDS) {
           sysLog.debug("XDS Modify DB SETTINGS *(SelectDS!)******************");        	  
        } else {
           sysLog.debug("XDS Modify DB SETTINGS ******************************");        	  
        }
        // Fixed order: URL, product name, product version, driver name, JDBC major version, JDBC
        // minor version.
        dbModifyInfoS = new String[6];
        dbModifyInfoS[0] = "<td>URL:</td><td>" + connection.getMetaData().getURL()
                + "</td>";
        dbModifyInfoS[1] = "<td>DatabaseProductName:</td><td>"
                + connection.getMetaData().getDatabaseProductName()
                + "</td>";
        dbModifyInfoS[2] = "<td>DatabaseProductVersion:</td><td>"
                + connection.getMetaData().getDatabaseProductVersion()
                + "</td>";
        dbModifyInfoS[3] = "<td>DriverName:</td><td>"
                + connection.getMetaData().getDriverName()
                + "</td>";
        dbModifyInfoS[4] = "<td>JDBCMajorVersion:</td><td>"
                + connection.getMetaData().getJDBCMajorVersion()
                + "</td>";
        dbModifyInfoS[5] = "<td>JDBCMinorVersion:</td><td>"
                + connection.getMetaData().getJDBCMinorVersion()
                + "</td>";
        // The tags are stripped only for the log, e.g. "<td>JDBCMajorVersion:</td><td>4</td>" logs
        // as "JDBCMajorVersion:4"; a logging failure is caught so it cannot abort the connection.
        try {
            for (int i = 0; i < dbModifyInfoS.length; i++) {
                sysLog.debug(dbModifyInfoS[i]
                        .replace("</td>", "")
                        .replace("<td>", ""));
            }
        } catch (final Exception exs) {
            sysLog.error(exs);
        }
        sysLog.debug("******************************");                
        // The array is stored only after all six entries are built, so a metadata failure leaves
        // the cache null and the next call retries.
        if (isRegistry) {
            DBregistryProductName = connection.getMetaData().getDatabaseProductName();
            dbRegistryModifyInfoS=dbModifyInfoS;
        } else {
            DBrepositoryProductName = connection.getMetaData().getDatabaseProductName();
            dbRepositoryModifyInfoS=dbModifyInfoS;
        }
      }

      // Applied on every call, including connections the DataSource hands back from a pool. With
      // auto-commit off, the caller must commit or roll back.
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      connection.setAutoCommit(false);
      connection.setReadOnly(false);
      return connection;
    } catch (Exception e) {
        sysLog.error(e);
        sysLog.fatal("1) Error: Could not create Connection to database.");
        if (connection != null) 
        	connection.close();
      throw e;
    }
    
  }
    
  /**
   * Get a read-only connection; falls back to system properties.
   *
   * @return the connection
   * @throws Exception 
   */
  public Connection _getSelectConnection( com.lanbelor.xds3.server.cfg.IdentC ident, boolean isRegistry) throws Exception {
	  Connection connection = null;
	  try {
       try { 
		 // Unlike the modify path there is no second DataSource to try; _getSelectDS throws
		 // SQLException on a failed lookup, which goes straight to the DriverManager fallback.
		 DataSource tmp = _getSelectDS(ident, isRegistry);
		 connection = tmp.getConnection();
       } catch(Exception e) {
         connection = _getWithoutJbossConnection();
         sysLog.debug("Select DB Connection without JBOSS");
         if(connection == null) {
        	 throw e;
         }
       }
       String[] dbSelectInfoS = null;		   
	   if (isRegistry) {
        dbSelectInfoS= dbRegistrySelectInfoS;
	   } else {
        dbSelectInfoS= dbRepositorySelectInfoS;
	   }
	   // Built once per database, exactly as on the modify path.
	   if (dbSelectInfoS == null) {
        sysLog.debug("XDS Select DB SETTINGS ******************************");        	  
        dbSelectInfoS = new String[6];
        dbSelectInfoS[0] = "<td>URL:</td><td>" + connection.getMetaData().getURL()
            + "</td>";
        dbSelectInfoS[1] = "<td>DatabaseProductName:</td><td>"
            + connection.getMetaData().getDatabaseProductName()
            + "</td>";
        dbSelectInfoS[2] = "<td>DatabaseProductVersion:</td><td>"
            + connection.getMetaData().getDatabaseProductVersion()
            + "</td>";
        dbSelectInfoS[3] = "<td>DriverName:</td><td>"
            + connection.getMetaData().getDriverName()
            + "</td>";
        dbSelectInfoS[4] = "<td>JDBCMajorVersion:</td><td>"
            + connection.getMetaData().getJDBCMajorVersion()
            + "</td>";
        dbSelectInfoS[5] = "<td>JDBCMinorVersion:</td><td>"
            + connection.getMetaData().getJDBCMinorVersion()
            + "</td>";			

        try {
          for (int i = 0; i < dbSelectInfoS.length; i++) {
        	  sysLog.debug(dbSelectInfoS[i]
                .replace("</td>", "")
                .replace("<td>", ""));
          }
        } catch (final Exception exs) {
        	sysLog.error(exs);
        }
        sysLog.debug("******************************");                
        // The product name is shared with the modify path, so getDatabaseProductName may return a
        // value set by either.
        if (isRegistry) {
            DBregistryProductName = connection.getMetaData().getDatabaseProductName();
            dbRegistrySelectInfoS=dbSelectInfoS;
        } else {
            DBrepositoryProductName = connection.getMetaData().getDatabaseProductName();
            dbRepositorySelectInfoS=dbSelectInfoS;
        }
	   }
    
       connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
       connection.setAutoCommit(false);
       // Marks the session read-only, which JDBC treats as a hint that lets the driver optimise.
       connection.setReadOnly(true);
       return connection;
      } catch (Exception e) {
    	  sysLog.error(e);
    	  sysLog.fatal("1) Error: Could not create Connection to database.");
        if (connection != null) 
          connection.close();
        throw e;
      } 
    
  }
  
  /**
   *  Get the Select DataSource 
   * @return the cached or looked up Select DataSource
   * @throws SQLException
   */
  private DataSource _getSelectDS( com.lanbelor.xds3.server.cfg.IdentC ident, boolean isRegistry) throws SQLException {
	  
	  // Returns the cached DataSource for the requested database without touching JNDI or the
	  // configuration.
	  if ( isRegistry && dsRegistrySelect != null){
		  return dsRegistrySelect;
	  } else if( !isRegistry && this.dsRepositorySelect != null){
		  return this.dsRepositorySelect;
	  } 
	  // if DS is null fetch it..
      DataSource dsSelect = null;
      String dsname="";
      try {
    	  // A fresh InitialContext is opened for each lookup and closed in the finally block,
    	  // whether or not the lookup succeeds.
    	  final Context ctx = new InitialContext();
    	  try {
    	  if( isRegistry){
    		  // Registry reads the name under xdsMetadataDatasource; repository reads it under
    		  // documentDataSource.
    		  dsname = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.xdsMetadataDatasource);
    	  } else {
    		  dsname = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.documentDataSource);
    	  }
    	  sysLog.debug("_getSelectDS:"+dsname);
    	  dsSelect = (DataSource) ctx.lookup(dsname);
    	  } finally {
    		  ctx.close();
    	  }
    	  // The field is cached only after a successful lookup, so a failure leaves it null and
    	  // the next call looks it up again.
    	  if( isRegistry){
    		  dsRegistrySelect= dsSelect;
    	  } else {
    		  dsRepositorySelect = dsSelect;
    	  }
    	  
    	  return dsSelect;
      } catch (Exception e) {
    	  sysLog.error("******************** Can't get Select DataSource="+dsname+" *************** ERROR !", e);
      	 // Every failure, including a bad cast, is wrapped in SQLException. dsname is still "" in
      	 // the log if the failure came before the configuration read.
      	 throw new SQLException(e);
      }
  }
  
  /**
   *   Get the Modify DataSource 
   * @return the cached or looked up Modify DataSource, or null if none is configured
   * @throws SQLException
   */
  private DataSource _getModifyDS( com.lanbelor.xds3.server.cfg.IdentC ident, boolean isRegistry) throws SQLException {

	  // Returns the cached modify DataSource for the requested database when one was found
	  // earlier.
	  if ( isRegistry && dsRegistryModify != null){
		  return dsRegistryModify;
	  } else if( !isRegistry && this.dsRepositoryModify != null){
		  return this.dsRepositoryModify;
	  } 

      String dsname="";
      DataSource dsModify = null;
      try {
    	  final Context ctx = new InitialContext();
    	  try {
    	  if( isRegistry){
    		  dsname = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.xdsMetadataModifyDatasource);
    	  } else {
    		  dsname = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.documentModifyDataSource);
    	  }
    	  sysLog.debug("_getModifyDS:"+dsname);
    	  // Returning null is not cached, so each call while no name is configured reads the
    	  // configuration and opens a context again. The finally block still closes that context.
    	  if(dsname == null) {
    		  sysLog.debug("_getModifyDS: Modify DS is not configured !");
    		  return null;  
    	  } else {
    		  dsModify = (DataSource) ctx.lookup(dsname);
        	  if( isRegistry){
        		  dsRegistryModify= dsModify;
        	  } else {
        		  dsRepositoryModify = dsModify;
        	  }
        	  return dsModify;
    	  }
    	  } finally {
    		  ctx.close();
    	  }
      } catch (Exception e) {
    	  // Same wrapping as _getSelectDS; callers treat the SQLException like any other failure
    	  // and fall back to system properties.
    	  sysLog.error("******************** Can't get Modify DataSource="+dsname+" *************** ERROR !", e);
      	 throw new SQLException(e);
      }
  }
    
}

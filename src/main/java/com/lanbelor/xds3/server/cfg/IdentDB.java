/*
 * Ident that owns up to four database connections for one transaction: a select and a modify
 * connection for both registry and repository. Each getter opens its connection on the first call
 * through DBConnectionHandler, wraps it in an XDSDBConnection tagged with the transaction ID, and
 * returns that same object until release. Either commitAndReleaseDBConnections or
 * rollbackAndReleaseDBConnections ends the transaction by closing all four and clearing the
 * fields; after that, a getter opens a new connection. Database information and product-name
 * queries go straight to the handler.
 */
package com.lanbelor.xds3.server.cfg;

import com.lanbelor.xds3.server.cfg.database.DBConnectionHandler;
import com.lanbelor.xds3.server.cfg.database.XDSDBConnection;

import java.io.IOException;
import java.sql.Connection;

public class IdentDB extends IdentC 
{
  /**
   * Volatile, so the unlocked null check in each getter sees a connection that was fully assigned
   * inside the synchronized block.
   */
  private volatile XDSDBConnection registryModifyDBConnection = null;
  private volatile XDSDBConnection registrySelectDBConnection = null;
  private volatile XDSDBConnection repositoryModifyDBConnection = null;
  private volatile XDSDBConnection repositorySelectDBConnection = null;
  
  protected IdentDB(String ident) throws IOException
  {
      super(ident);
      sysLog.debug("new "+this.getClass().getName()+" :"+ident+" transactionID:"+transactionID);
  }
  
  public String[] getRegistrySelectDatabaseInformation() throws Exception
  {
      return DBConnectionHandler.getDBConnectionHandler(this).getRegistrySelectDatabaseInformation(this);
  }
  
  public String[] getRepositorySelectDatabaseInformation() throws Exception
  {
      return DBConnectionHandler.getDBConnectionHandler(this).getRepositorySelectDatabaseInformation(this);
  }

  public String[] getRegistryModifyDatabaseInformation() throws Exception
  {
      return DBConnectionHandler.getDBConnectionHandler(this).getRegistryModifyDatabaseInformation(this);
  }
  
  public String[] getRepositoryModifyDatabaseInformation() throws Exception
  {
      return DBConnectionHandler.getDBConnectionHandler(this).getRepositoryModifyDatabaseInformation(this);
  }

  public String getDatabaseProductName(boolean isRegistry) throws Exception
  {
      return DBConnectionHandler.getDBConnectionHandler(this).getDatabaseProductName(this,isRegistry);
  }
  
  
  // Modify Connections
  public Connection getRegistryModifyDBConnection() throws Exception
  {
      if (registryModifyDBConnection!=null)
      {
          return registryModifyDBConnection;
      }
      // Checks again under the lock so that two threads cannot both open a connection. The handler
      // gets true here and false in the repository getter.
      synchronized (this)
      {
        if (registryModifyDBConnection!=null) return registryModifyDBConnection;
        Connection con = DBConnectionHandler.getDBConnectionHandler(this)._getModifyConnection(this,true);
        registryModifyDBConnection = new XDSDBConnection(con,this.getTransactionID());
        return registryModifyDBConnection;
      }
  }
  
  public Connection getRepositoryModifyDBConnection() throws Exception
  {
      if (repositoryModifyDBConnection!=null)
      {
          return repositoryModifyDBConnection;
      }
      synchronized (this)
      {
        if (repositoryModifyDBConnection!=null) return repositoryModifyDBConnection;
        Connection con = DBConnectionHandler.getDBConnectionHandler(this)._getModifyConnection(this,false);
        repositoryModifyDBConnection = new XDSDBConnection(con,this.getTransactionID());
        return repositoryModifyDBConnection;
      }
  }
  
  // Query Connections
  
  public Connection getRegistrySelectDBConnection() throws Exception
  {
      if (registrySelectDBConnection !=null)
      {
          return registrySelectDBConnection;
      }
      synchronized (this)
      {
        if (registrySelectDBConnection!=null) return registrySelectDBConnection;
        Connection con = DBConnectionHandler.getDBConnectionHandler(this)._getSelectConnection(this,true);
        registrySelectDBConnection = new XDSDBConnection(con,this.getTransactionID());
        return registrySelectDBConnection;
      }
  }
  
  public Connection getRepositorySelectDBConnection() throws Exception
  {
      if (repositorySelectDBConnection !=null)
      {
          return repositorySelectDBConnection;
      }
      synchronized (this)
      {
        if (repositorySelectDBConnection!=null) return repositorySelectDBConnection;
        Connection con = DBConnectionHandler.getDBConnectionHandler(this)._getSelectConnection(this,false);
        repositorySelectDBConnection = new XDSDBConnection(con,this.getTransactionID());
        return repositorySelectDBConnection;
      }
  }
  
  /**
   * Rollback and close each catch and log their own failure, so close still runs after a failed
   * rollback and nothing is thrown from here.
   */
  private void _rollbackAndClose(XDSDBConnection conn)
  {
      if (conn == null) return;
      try
      {
          conn.rollback();
      }
      catch(Exception e)
      {
          sysLog.error("Can't rollback Transaction :"+conn.getTransactionid()+"/"+getIdent(),e);
      }
      finally
      {
          try
          {
            conn.close();
          }
          catch(Exception e)
          {
              sysLog.error("Can't close rollback Transaction :"+conn.getTransactionid()+"/"+getIdent(),e);
          }
      }
      
  }

  /**
   * Logs a close failure instead of throwing, so one failing connection does not stop the others
   * from being closed.
   */
  private void _close(XDSDBConnection conn)
  {
      if (conn == null) return;
      try
      {
          conn.close();
      }
      catch(Exception e)
      {
          sysLog.error("Can't close Transaction :"+conn.getTransactionid()+"/"+getIdent(),e);
      }
  }
  
  /**
   * Commits the Modify Connections and closes all Connections
   */
  public void commitAndReleaseDBConnections() throws Exception
  {
      // Only the two modify connections are committed, registry first; the select connections are
      // just closed afterwards.
      try
      {
          if (this.registryModifyDBConnection!=null) this.registryModifyDBConnection.commit();
          if (this.repositoryModifyDBConnection!=null) this.repositoryModifyDBConnection.commit();
      }
      catch(Exception e)
      {
          sysLog.error("Can't commit Transaction :"+getTransactionID()+"/"+getIdent(),e);
          // On a commit failure, all connections are rolled back and released before the original
          // exception is rethrown, so the fields end up null either way.
          rollbackAndReleaseDBConnections();
          throw e;
      }
      _close(this.registryModifyDBConnection);
      _close(this.repositoryModifyDBConnection);
      _close(this.registrySelectDBConnection);
      _close(this.repositorySelectDBConnection);
      
      // Clearing the fields makes the next getter call open a new connection instead of returning
      // a closed one.
      this.registrySelectDBConnection = null;
      this.repositorySelectDBConnection = null;
      this.registryModifyDBConnection = null;
      this.repositoryModifyDBConnection = null;
  }
 
  /**
  * Rolls back the Modify Connections and closes all Connections
  */
  public void rollbackAndReleaseDBConnections() throws Exception
  {
    // Modify connections are rolled back and select connections only closed. Both helpers log
    // instead of throwing, so all four fields are always cleared.
    _rollbackAndClose(this.registryModifyDBConnection);
    _rollbackAndClose(this.repositoryModifyDBConnection);
    _close(this.registrySelectDBConnection);
    _close(this.repositorySelectDBConnection);
    
    this.registrySelectDBConnection = null;
    this.repositorySelectDBConnection = null;
    this.registryModifyDBConnection = null;
    this.repositoryModifyDBConnection = null;
  }
}

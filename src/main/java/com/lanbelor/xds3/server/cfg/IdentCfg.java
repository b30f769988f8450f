/*
 * Ident with no database access. Every connection, transaction and database-information method
 * throws an Exception naming the ident and transaction ID. Code holding an IdentCfg can still use
 * the ident, transaction ID and document builder, but any database call fails at once. The
 * protected constructor means instances come from IdentC.createCFGIdent or from within this
 * package.
 */
package com.lanbelor.xds3.server.cfg;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.IOException;
import java.sql.Connection;

public class IdentCfg extends IdentC
{
  private static final SysOut sysLog = SysOut.getInstance("XDS3");
  public static final String IndentPattern = "XDS3/";
  private String Ident = null;
  private String transactionID = null;

  /**
   * Validation of the ident and creation of the transaction ID both happen in the IdentC
   * constructor.
   */
  protected IdentCfg(String ident) throws IOException
  {
      super(ident);
  }

  // Modify Connections
  public Connection getRegistryModifyDBConnection() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getRegistryModifyDBConnection ("+getIdent()+","+getTransactionID()+")");
  }
  
  public Connection getRepositoryModifyDBConnection() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getReposiotryModifyDBConnection ("+getIdent()+","+getTransactionID()+")");
  }
  
  // Query Connections
  public Connection getRegistrySelectDBConnection() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getRegistrySelectDBConnection ("+getIdent()+","+getTransactionID()+")");
  }
  
  public Connection getRepositorySelectDBConnection() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getRepositoryySelectDBConnection ("+getIdent()+","+getTransactionID()+")");
  }
  
  /**
   * Even commit and rollback throw here, unlike IdentDB, where they succeed when no connection is
   * open.
   */
  public void commitAndReleaseDBConnections() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide commitAndReleaseDBConnections ("+getIdent()+","+getTransactionID()+")");
  }
  
  public void rollbackAndReleaseDBConnections() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide rollbackAndReleaseDBConnections ("+getIdent()+","+getTransactionID()+")");
  }
   
  public String[] getRegistrySelectDatabaseInformation() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getRegistrySelectDatabaseInformation ("+getIdent()+","+getTransactionID()+")");
  }
  
  public String[] getRepositorySelectDatabaseInformation() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getReposiotrySelectDatabaseInformation ("+getIdent()+","+getTransactionID()+")");
  }

  public String[] getRegistryModifyDatabaseInformation() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getRegistryModifyDatabaseInformation ("+getIdent()+","+getTransactionID()+")");
  }
  
  public String[] getRepositoryModifyDatabaseInformation() throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getReposiotryModifyDatabaseInformation ("+getIdent()+","+getTransactionID()+")");
  }

  public String getDatabaseProductName(boolean isRegistry) throws Exception
  {
      throw new Exception("IdentCfg doesn't provide getDatabaseProductName ("+getIdent()+","+getTransactionID()+")");
  }
  
}

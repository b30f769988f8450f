/*
 * Base for a per-request identity parsed from a servlet path. The text after "XDS3/" names the
 * ident, an optional "/dsubid/" suffix is cut off, and each instance gets a fresh transaction ID
 * when it is built. Subclasses supply database connections and their commit or rollback. The two
 * factories pick the subclass: IdentCfg, which has no database access, or IdentDB, which opens
 * connections. An instance also caches one namespace-aware DocumentBuilder.
 */
package com.lanbelor.xds3.server.cfg;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.util.TransactionIDUtil;

import java.io.IOException;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public abstract class IdentC
{
  protected static final SysOut sysLog = SysOut.getInstance("XDS3");
  /**
   * Marker searched for in the servlet path; everything after its first occurrence is the ident.
   */
  public static final String IndentPattern="XDS3/";
  protected String Ident = null;
  protected String transactionID = null;
  abstract public Connection getRegistryModifyDBConnection() throws Exception;
  abstract public Connection getRepositoryModifyDBConnection() throws Exception;
  abstract public Connection getRegistrySelectDBConnection() throws Exception;
  abstract public Connection getRepositorySelectDBConnection() throws Exception;
  abstract public void commitAndReleaseDBConnections() throws Exception;
  abstract public void rollbackAndReleaseDBConnections() throws Exception;

  abstract public String[] getRegistrySelectDatabaseInformation() throws Exception;
  abstract public String[] getRepositorySelectDatabaseInformation() throws Exception;

  abstract public String[] getRegistryModifyDatabaseInformation() throws Exception;
  abstract public String[] getRepositoryModifyDatabaseInformation() throws Exception;

  abstract public String getDatabaseProductName(boolean isRegistry) throws Exception;
  
  /**
   * _init rejects a null or empty ident with an IOException before any field is set.
   */
  protected IdentC(String ident)  throws IOException
  {
      _init(ident,_createTransactionID());
  }
  
  private void _init(String ident,String transactionID) throws IOException
  {
    if ((ident == null) || (ident.length() == 0))
      throw new IOException("Wrong URL used, please see xds.xml for configured url-patterns");
    Ident = ident;
    this.transactionID = transactionID; 
  }

  public String toString()
  {
      return super.toString()+" Ident:"+Ident+" transactionID:"+transactionID;
  }

  /**
   * Created on the first getDocumentBuilder call and reused for the life of this instance.
   */
  private DocumentBuilder builder = null;
  
  public DocumentBuilder getDocumentBuilder() throws Exception
  {
      if (builder!=null)
      {
          return builder;
      }
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setNamespaceAware(true);
      builder = dbFactory.newDocumentBuilder();
      return builder;
  }
  
  
  private String _createTransactionID()
  {
      return TransactionIDUtil.createTransactionID(null);
  }
  
  public String getTransactionID()
  {
      return this.transactionID;
  }
  public String getIdent()
  {
    return Ident;
  }

  /**
   * Example: "/app/XDS3/reg1/dsubid/42" gives ident "reg1". A null path or one without "XDS3/"
   * throws IOException. "/app/XDS3/" leaves an empty name, so the constructor fails, and that
   * failure is wrapped in an IOException whose message is the path.
   */
  public static IdentCfg createCFGIdent(String servletPath) throws IOException
  {
   if ((servletPath == null))
     throw new IOException("Can't create ident from value:"+servletPath);

   int index = servletPath.indexOf(IndentPattern);
   if (index == -1)
     throw new IOException("Can't create ident from value:"+servletPath);
  
   // add length of indentpattern
   String name = servletPath.substring(index+IndentPattern.length());
   
   // now check if a dsubID is appended
   if (name != null)
   {
    index = name.indexOf("/dsubid/");
    if (index != -1)
     {
       name = name.substring(0,index);
     }
   }
   try
   {
    return new IdentCfg(name);
   }
   catch(Exception e)
    {
      throw new IOException(servletPath, e);
    }
  }

  /**
   * Parses the path exactly like createCFGIdent but returns an IdentDB, whose connections are
   * opened lazily.
   */
  public static IdentDB createDBIdent(String servletPath) throws IOException
  {
   sysLog.debug("createDBIdent:"+servletPath);
   
   if ((servletPath == null))
     throw new IOException("Can't create ident from value:"+servletPath);
   int index = servletPath.indexOf(IndentPattern);
   if (index == -1)
     throw new IOException("Can't create ident from value:"+servletPath);
   // add length of indentpattern
   String name = servletPath.substring(index+IndentPattern.length());
   
   // now check if a dsubID is appended
   if (name != null)
   {
     index = name.indexOf("/dsubid/");
     if (index != -1)
      {
        name = name.substring(0,index);
      }
   }
   
   try
    {
     return new IdentDB(name);
    }
   catch(Exception e)
     {
      throw new IOException(servletPath, e);
     }
  }
  
  /**
   * Returns the text after "/dsubid/", e.g. "42" for "/app/XDS3/reg1/dsubid/42", or null when no
   * such segment follows the marker. A null path or a missing marker throws, as in the factories.
   */
  public static String getDSubID(String servletPath) throws IOException
  {
   if ((servletPath == null))
     throw new IOException("Can't create ident from value:"+servletPath);

   int index = servletPath.indexOf(IndentPattern);
   if (index == -1)
     throw new IOException("Can't create ident from value:"+servletPath);

   // add length of indentpattern
   String name = servletPath.substring(index+IndentPattern.length());
   if (name!=null)
    {
      index = name.indexOf("/dsubid/");
      if (index != -1)
       {
         return name.substring(index+("/dsubid/").length());
       }
    }
    return null;
  }
}

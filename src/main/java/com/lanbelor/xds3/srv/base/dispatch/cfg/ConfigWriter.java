/*
 * Creates and updates the XDS configuration files in a configuration directory chosen by system
 * properties. handleDefaultConfig writes xds.xml only when it is missing. It fills a classpath
 * template with OIDs from OIDFactory, an HTTP port read from JBoss socket bindings over JMX, and
 * one LocalSystem block per home community found by DSconfigBuilder, then copies one more
 * classpath template if that file is absent. writeExternalSystems instead loads the current
 * configuration through ConfigManager, replaces its forward and child System entries with the
 * given ExternalSystem lists, and writes the result next to it with a .save suffix.
 * handleDefaultConfig and writeExternalSystems log failures rather than throwing them.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.util.OIDFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigWriter 
{
   private final static SysOut sysLog=SysOut.getInstance("XDS3");
   
   /**
    * File name that getConfigLocation appends to the directory from _getConfigPath.
    */
   private final static String XDS_PROPERTY_FILE_NAME="xds.xml";

   /**
    * Classpath resource read by _readJarConfig as the skeleton of xds.xml; writeConfigTemplete
    * fills its #...# placeholders.
    */
   private final static String DEFAULT_XDS_SYSTEM_PROPERTY_FILE="com/lanbelor/xds3/srv/base/dispatch/cfg/xds.xml";

   public ConfigWriter()
   {
   }

   /**
    * Entry point for first-time setup: an existing xds.xml is left untouched, so later changes to
    * properties or datasources do not reach it until the file is removed.
    */
   public void handleDefaultConfig()
   {
      try
      {
         if (!_configExists(getConfigLocation()))
         {
            writeConfigTemplete();
         }
         // Runs even when xds.xml already exists; writeOtherConfigTemplates checks its own file
         // separately.
         writeOtherConfigTemplates();
      }
      catch (Exception ex)
      {
         sysLog.error(ex);
      }
   }

   /**
    * Only existence decides the result and the length is just logged, so an existing empty file
    * counts as present and is never rewritten.
    */
   private boolean _configExists(String fname)
   {
      File f = new File(fname);
      sysLog.debug("_configExists:" + fname + " -> " + f.exists() + " len:" + f.length());
      return f.exists();
   }
   
   /**
    * Reads the port bound by the JBoss "http" socket binding when the scheme is http (in any
    * case); for any other scheme it reads the "https" binding. If an MBean or attribute lookup
    * fails, for example when no such binding is registered, it logs the error and returns "8081".
    */
   private String _gePortForScheme(String scheme)
   {
       try
       {
           MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

           try
           {
               ObjectName http = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
               System.out.println("http:" + http);

               {
                   String jbossWebHost = (String) mBeanServer.getAttribute(http, "boundAddress");
                   Integer jbossWebPort = (Integer) mBeanServer.getAttribute(http, "boundPort");
                   System.out.println("jbossWebHost:" + jbossWebHost + " jbossWebPort:" + jbossWebPort);

                   // Comparison ignores case, so "HTTP" also selects the http binding; "https" and
                   // every other value fall through to the https lookup.
                   if ("http".equalsIgnoreCase(scheme))
                   {
                       return new String("" + jbossWebPort);
                   }
                   ObjectName https = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=https");
                   System.out.println("http:" + http);
                   {
                       jbossWebHost = (String) mBeanServer.getAttribute(https, "boundAddress");
                       jbossWebPort = (Integer) mBeanServer.getAttribute(https, "boundPort");
                       System.out.println("jbossWebHost:" + jbossWebHost + " jbossWebPort:" + jbossWebPort);
                       return new String("" + jbossWebPort);
                   }
               }
           }
           catch (Exception e)
           {
               sysLog.error(e);
               return "8081";
           }
       }
       catch (Exception ex)
       {
           sysLog.error(ex);
           return "8081";
       }
       
   }

   /**
    * Repository-only block: #JNDI# and #JNDIREP# both receive the repository JNDI name, #HOMEID#
    * the home OID and #ID# a freshly generated OID.
    */
   private static final String RepTemplate=new String("<LocalSystem url-pattern='#HOMEID#' name='XDS Community #HOMEID#'  id='#ID#'>\n"
           +"    <homeCommunityID>urn:oid:#HOMEID#</homeCommunityID>\n"
           +"    <localDomainID>#HOMEID#</localDomainID>\n"
           +"    <repositoryUID>#HOMEID#</repositoryUID>\n"
           +"    <documentDataSource>#JNDI#</documentDataSource>\n"
           +"    <documentModifyDataSource>#JNDIREP#</documentModifyDataSource>\n"
           +"    <metadataServiceURL></metadataServiceURL>\n"
           +"    <documentStoreMode>11</documentStoreMode>\n"
           +"</LocalSystem>\n"
           );
   
   /**
    * Registry-only block: #JNDI# and #JNDIREG# both receive the registry JNDI name.
    */
   private static final String RegTemplate=new String("<LocalSystem url-pattern='#HOMEID#' name='XDS Community #HOMEID#' id='#ID#'>\n"
           +"    <homeCommunityID>urn:oid:#HOMEID#</homeCommunityID>\n"
           +"    <localDomainID>#HOMEID#</localDomainID>\n"
           +"    <xdsMetadataDatasource>#JNDI#</xdsMetadataDatasource>\n"
           +"    <xdsMetadataModifyDatasource>#JNDIREG#</xdsMetadataModifyDatasource>\n"
           +"</LocalSystem>\n"
           );
   
   /**
    * Block for a home that has both a registry and a repository datasource; it uses only #JNDIREG#
    * and #JNDIREP#, so no #JNDI# substitution is needed.
    */
   private static final String RepRegTemplate=new String("<LocalSystem url-pattern='#HOMEID#' name='XDS Community #HOMEID#' id='#ID#'>\n"
           +"    <homeCommunityID>urn:oid:#HOMEID#</homeCommunityID>\n"
           +"    <localDomainID>#HOMEID#</localDomainID>\n"
           +"    <repositoryUID>#HOMEID#</repositoryUID>\n"
           +"    <xdsMetadataDatasource>#JNDIREG#</xdsMetadataDatasource>\n"
           +"    <documentDataSource>#JNDIREP#</documentDataSource>\n"
           +"    <xdsMetadataModifyDatasource>#JNDIREG#</xdsMetadataModifyDatasource>\n"
           +"    <documentModifyDataSource>#JNDIREP#</documentModifyDataSource>\n"
           +"    <documentStoreMode>11</documentStoreMode>\n"
           +"</LocalSystem>\n"
           );
   
   /**
    * Appends one LocalSystem block to tmpS for each datasource entry that has a home. The template
    * is chosen by which of regDS and repDS are set, and each block gets its own new OID under
    * oidroot. Blocks follow HashMap key order, which is not fixed.
    */
   private void _createDSTemplates(StringBuffer tmpS, String oidroot)
   {
	   int cnt = 1;
	   HashMap<String,DSconfigBuilder.DSCfg> dsmap = DSconfigBuilder.getDSConfig();
       for (String jndiname : dsmap.keySet()) 
       {
           DSconfigBuilder.DSCfg cfg = dsmap.get(jndiname);
           // Entries whose JNDI name did not end in a valid OID were stored by DSconfigBuilder
           // without a home and produce no block here.
           if (cfg.home == null) continue;
           String tmp = null;
           if (cfg.regDS != null && cfg.repDS != null)
           {
        	   tmp = new String(RepRegTemplate);
               tmp = tmp.replaceAll("#HOMEID#", cfg.home);
               tmp = tmp.replaceAll("#JNDIREG#", cfg.regDS);
               tmp = tmp.replaceAll("#JNDIREP#", cfg.repDS);
               // replaceAll treats the placeholder as a regular expression; the #NAME# patterns
               // contain no special characters, so they match literally.
               tmp = tmp.replaceAll("#ID#", OIDFactory.getInstance().newOID(oidroot));
               tmpS.append(tmp);
           }
           else if (cfg.regDS != null)
           {
               tmp = new String(RegTemplate);
               tmp = tmp.replaceAll("#HOMEID#", cfg.home);
               tmp = tmp.replaceAll("#JNDI#", cfg.regDS);
               tmp = tmp.replaceAll("#JNDIREG#", cfg.regDS);
               tmp = tmp.replaceAll("#ID#", OIDFactory.getInstance().newOID(oidroot));
               tmpS.append(tmp);
           }
           else if (cfg.repDS != null)
           {
               tmp = new String(RepTemplate);
               tmp = tmp.replaceAll("#HOMEID#", cfg.home);
               tmp = tmp.replaceAll("#JNDI#", cfg.repDS);
               tmp = tmp.replaceAll("#JNDIREP#", cfg.repDS);
               tmp = tmp.replaceAll("#ID#", OIDFactory.getInstance().newOID(oidroot));
               tmpS.append(tmp);
           }
       }
   }
   
   /**
    * Builds xds.xml from the classpath template and overwrites the file at getConfigLocation().
    * Defaults are used when the properties are unset: oidroot "1.3.6.1.4.1", oidorg "21998",
    * xdsHttpScheme "http". Throws when the template is missing or writing fails.
    */
   public void writeConfigTemplete() throws Exception
   {
      byte[] b = _readJarConfig(DEFAULT_XDS_SYSTEM_PROPERTY_FILE);
      String oidroot=System.getProperty("oidroot", "1.3.6.1.4.1");
      String oidorg=System.getProperty("oidorg", "21998");
      String scheme=System.getProperty("xdsHttpScheme", "http");
      String sb = new String(b, "UTF-8");
      sb = sb.replaceAll("#OIDROOT#", oidroot);
      sb = sb.replaceAll("#OIDORG#", oidorg);
      // Generates an OID under an empty root and drops its first character.
      sb = sb.replaceAll("#OIDPART#", OIDFactory.getInstance().newOID("").substring(1));
      // One OID is generated here and used for every #ID# in the template; the datasource blocks
      // inserted later already carry their own IDs.
      sb = sb.replaceAll("#ID#", OIDFactory.getInstance().newOID(oidroot));
      sb = sb.replaceAll("#EXID#", OIDFactory.getInstance().newOID("1.2.1.1.1.1"));
      // The port comes from JMX, or "8081" when the lookup fails.
      sb = sb.replaceAll("#HTTPPORT#", _gePortForScheme(scheme));
      sb = sb.replaceAll("#HTTPSCHEME#", scheme);
      StringBuffer tmpS = new StringBuffer();
      _createDSTemplates(tmpS, oidroot);
      // Each template is well over five characters long, so a length under 5 means no datasource
      // block was generated. In that case the first "<!--" and the first "-->" in the text are
      // deleted, which uncomments the first commented section of the template.
      if (tmpS.length()<5)
      {
         sb=sb.replaceFirst("<!--","");
         sb=sb.replaceFirst("-->","");
      }
      // Only the first #XDSDSSYSTEMS# is replaced; if no blocks were built it is replaced with an
      // empty string.
      sb = sb.replaceFirst("#XDSDSSYSTEMS#", tmpS.toString());
      _writeFile(getConfigLocation(),sb.getBytes("UTF-8"));
   }
   
   private void _writeFile(String fname, byte[] data) throws Exception
   {
      File f=new File(fname);
      FileOutputStream fout=new FileOutputStream(f);
      fout.write(data);
      fout.close();
   }
   
   /**
    * With no spiritCfgDir property this is spiritCfg/xds/xds.xml relative to the working
    * directory, using the platform separator.
    */
   public static String getConfigLocation()
   {
      return _getConfigPath()+File.separatorChar+_getConfigName();
   }
   
   public static String getConfigPath()
   {
      return _getConfigPath();
   }
   
   /**
    * Called by every path lookup and creates the directory tree if it is missing, so later file
    * writes have a parent directory; the result of mkdirs is not checked.
    */
   private static String _getConfigPath()
   {
      String path = System.getProperty("spiritCfgDir", "spiritCfg") + File.separatorChar + "xds";
      File f=new File(path);
      if (!f.exists())
      {
         f.mkdirs();
      }
      return path;
   }
   
   private static String _getConfigName()
   {
      return XDS_PROPERTY_FILE_NAME;
   }
   
   /**
    * Loads a whole classpath resource into memory in 16 KB reads; throws if the resource cannot be
    * found.
    */
   private byte[] _readJarConfig(String resource) throws Exception
   {
      InputStream is = getClass().getClassLoader().getResourceAsStream(resource);
      if (is == null)
         throw new Exception("Property file " + resource + " not found in classpath");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] result_buffer = new byte[16384];
      int bytes = 0;
      while ((bytes = is.read(result_buffer)) != -1)
      {
         out.write(result_buffer, 0, bytes);
      }
      is.close();
      return out.toByteArray();
   }
   
   /**
    * Removes every System element whose id and parentid, concatenated, appear in idsV. Elements
    * lacking either attribute get an empty string from getAttribute and are never removed.
    */
   private void _removeNodes(Document doc, Vector<String> idsV)
   {
      sysLog.debug("_removeNodes: " + idsV);
      Vector<Element> removeV = new Vector<Element>();
      NodeList nl = doc.getElementsByTagName("System");
      for (int i = 0; nl != null && i < nl.getLength(); i++)
      {
         Element e = (Element) nl.item(i);
         String id = e.getAttribute("id");
         String parent=e.getAttribute("parentid");
         if (id != null && id.length() != 0 && parent!=null && parent.length() != 0)
         {
            if (idsV.contains(id+parent))
            {
               sysLog.debug("Remove node:" + id+parent);
               removeV.addElement(e);
            }
         }
      }
      // Removal waits until the scan is finished because the NodeList from getElementsByTagName is
      // live, and removing during the loop would shift the indices.
      Enumeration<Element> en = removeV.elements();
      while (en.hasMoreElements())
      {
         Element el = en.nextElement();
         el.getParentNode().removeChild(el);
      }
   }
   
   /**
    * Adds an id+parentID key for every system, including deleted ones, so their old nodes are
    * removed and, being skipped later, not re-added.
    */
   private void _readIDs(Vector<ExternalSystem> v, Vector<String> idsV)
   {
      Enumeration<ExternalSystem> en = v.elements();
      while (en.hasMoreElements())
      {
         ExternalSystem e = en.nextElement();
         String id = e.getId();
         String parent=e.getParentID();
         idsV.addElement(id+parent);
      }
   }
   
   /**
    * Synchronized so concurrent calls do not interleave their read, modify and write of the same
    * .save output.
    */
   public synchronized void writeExternalSystems(Vector<ExternalSystem> forwV, Vector<ExternalSystem> childV)
   {
      try
      {
         Vector<String> idsV = new Vector<String>();
         _readIDs(forwV, idsV);
         _readIDs(childV, idsV);
         Document doc=ConfigManager.getInstance().readConfig(getConfigLocation());
         // All nodes for the given systems are removed first, so an updated system is replaced
         // rather than duplicated and a deleted one simply disappears.
         _removeNodes(doc, idsV);
         // Takes the first SpiritXDS element; it is needed only when a forward or childs container
         // must be created.
         Element spel=(Element)doc.getElementsByTagName("SpiritXDS").item(0);
         NodeList nl = doc.getElementsByTagName("forward");
         // Reuses the first existing forward element, otherwise creates one as the last child of
         // SpiritXDS.
         Element refelem=null;
         if (nl!=null && nl.getLength()!=0)
         {
            refelem=(Element)nl.item(0);
         }
         else
         {
            refelem = doc.createElement("forward");
            refelem = (Element) spel.appendChild(refelem);
         }
         Enumeration<ExternalSystem> en=forwV.elements();
         while (en.hasMoreElements())
         {
            ExternalSystem e =en.nextElement();
            // Deleted systems were already removed above and are not written back.
            if (e.isDeleted()) continue;
            Element elem=e.createService(doc);
            refelem.appendChild(elem);
         }
         nl = doc.getElementsByTagName("childs");
         if (nl!=null && nl.getLength()!=0)
         {
            refelem=(Element)nl.item(0);
         }
         else
         {
            refelem = doc.createElement("childs");
            refelem = (Element) spel.appendChild(refelem);
         }
         en=childV.elements();
         while (en.hasMoreElements())
         {
            ExternalSystem e =en.nextElement();
            if (e.isDeleted()) continue;
            Element elem=e.createService(doc);
            refelem.appendChild(elem);
         }
         
         ByteArrayOutputStream bout = new ByteArrayOutputStream();

         // Serialized with a line width of 0 (no wrapping), an indent of 2, UTF-8, comments kept
         // and an XML 1.0 standalone declaration.
         OutputFormat format = new OutputFormat();
         format.setLineWidth(0);
         format.setIndent(2);
         format.setEncoding("UTF-8");
         format.setMediaType("application/xml");
         format.setOmitComments(false);
         format.setOmitXMLDeclaration(false);
         format.setVersion("1.0");
         format.setStandalone(true);
         XMLSerializer serializer = new XMLSerializer(bout, format);
         serializer.setNamespaces(true);
         serializer.serialize(doc);
         byte[] respb = bout.toByteArray();
         sysLog.debug("start Write file:" + getConfigLocation()+".save");
         // Output goes to xds.xml.save; the file read through ConfigManager above is not
         // overwritten here.
         File f = new File(getConfigLocation()+".save");
         FileOutputStream fout = new FileOutputStream(f);
         fout.write(respb);
         fout.close();
         sysLog.debug("end Write file:" + getConfigLocation()+".save");
      }
      catch (Exception ex)
      {
         sysLog.error(ex);
      }
   }

   
   /**
    * Copies RegisterOnDemandDocument.xml from the registry merge package on the classpath into the
    * config directory only when it is absent; errors are logged.
    */
   private void writeOtherConfigTemplates()
   {
      try
      {
         String name="RegisterOnDemandDocument.xml";
         if (!_configExists(_getConfigPath()+File.separatorChar+name))
         {
            _writeFile(_getConfigPath()+File.separatorChar+name, _readJarConfig("com/lanbelor/xds3/server/registry/merge/"+name));
         }
      }
      catch (Exception e)
      {
         sysLog.error(e);
      }
   }
   
}

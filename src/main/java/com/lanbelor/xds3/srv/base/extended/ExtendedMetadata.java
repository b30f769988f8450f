/*
 * Decides whether a slot name is one of the configured extended metadata names, either as stored
 * on document entries or as a stored-query parameter. Both name lists are built once from a
 * comma-separated configuration value and cached in static fields until reInit clears them. Each
 * public method loads them first through the synchronized reader.
 */
package com.lanbelor.xds3.srv.base.extended;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.util.StringTokenizer;
import java.util.Vector;

public class ExtendedMetadata
{
  private static final SysOut sysLog = SysOut.getInstance("XDS3");
  private static Vector<String> allowedQueryIDV=new Vector<String>();
  
  static
  {
    // FindDocuments
    allowedQueryIDV.addElement("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
  }
  
  /**
   * namesV doubles as the loaded flag: while it is non-null the reader returns at once, so the
   * configuration of whichever identity arrives first is kept.
   */
  private static volatile Vector<String> namesV=null;
  private static volatile Vector<String> sqNamesV=null;
  
  private static synchronized void _readConfig(IdentC ident) throws Exception
  {
    if (namesV!=null)
    {
      return;
    }
    Vector<String> newNamesV=new Vector<String>();
    Vector<String> newSqNamesV=new Vector<String>();
    
    String names=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.extendedSlotNames,
      "studyInstanceUID,accessionNumber,numberStudyRelatedImages,numberStudyRelatedInstances,seriesDescription,studyDescription,studyId,referringPhysician");
    
    StringTokenizer st = new StringTokenizer(names, ",", false);
    while (st.hasMoreElements()) 
    {
      String name = (String)st.nextElement();
      newNamesV.addElement(name);
      // The query name capitalises the first character and adds a prefix, e.g. studyId becomes
      // XDSDocumentEntryStudyId; StringTokenizer skips empty tokens, so charAt(0) always has a
      // character.
      String e=""+name.charAt(0);
      name=name.replaceFirst(e,e.toUpperCase());
      newSqNamesV.addElement("XDSDocumentEntry"+name);
    }
    // namesV is assigned last, so once the flag is set sqNamesV is already filled.
    sqNamesV=newSqNamesV;
    namesV=newNamesV;
    sysLog.debug("namesV:"+namesV);
    sysLog.debug("sqnamesV:"+sqNamesV);
  }
  
  public static void reInit()
  {
    namesV=null;
    sqNamesV=null;
  }
  
  public static boolean isExtendedSlotName(String name,Object ident) throws Exception
  {
    if (name==null)
    {
      return false;
    }
    _readConfig((IdentC)ident);
    return namesV.contains(name);
  }
  public static boolean isExtendedSQSlotName(String queryID,String name,Object ident) throws Exception
  {
    if (name==null)
    {
      return false;
    }
    if (allowedQueryIDV.contains(queryID)==false)
    {
      sysLog.debug("isExtendedSQSlotName queryID:"+queryID);
      return false;
    }
    // Stored-query parameters may carry a leading $, so $XDSDocumentEntryStudyId matches the same
    // entry as XDSDocumentEntryStudyId.
    if (name.startsWith("$"))
    {
      name=name.substring(1);
    }
    _readConfig((IdentC)ident);
    return sqNamesV.contains(name);
  }
  
  
  
  public static Vector<String> getExSlotNames(IdentC ident) throws Exception
  {
    _readConfig(ident);
    return namesV;
  }
  public static Vector<String> getExSQSlotNames(IdentC ident) throws Exception
  {
    _readConfig(ident);
    return sqNamesV;
  }
}

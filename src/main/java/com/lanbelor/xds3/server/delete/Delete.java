/*
 * Purges a patient's entries from an ebXML registry and its document repository once every
 * submission time stored for that patient is older than a cutoff derived from a duration. start
 * computes the cutoff and reads matching patient ids from the registry database. For each patient
 * it fetches document rows, asks the registry over SOAP for object refs, and builds a
 * RemoveObjectsRequest. It then builds a repository delete request for the documents the registry
 * no longer lists. SOAP calls go through _send, which only logs and returns null when its flag is
 * set, and both delete requests are built with that flag on. The IdentC given to the constructor
 * supplies configuration, database connections and SOAP sending to every step.
 */
package com.lanbelor.xds3.server.delete;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Delete
{

  /**
   * Shared logger on the XDS3 channel; it receives every built request and each query's SQL.
   */
  private static final SysOut sysLog = SysOut.getInstance ("XDS3");
  /**
   * Identity passed to ConfigManager, used to open registry database connections and handed on to
   * the SOAP sender.
   */
  private IdentC   ident                     = null;

  /**
   * Passed to _send for the repository request; in this class it is only ever set to true, so that
   * request is logged and not sent.
   */
  private boolean   dontSendJustPrintMessage = true;

  public Delete (final IdentC iden)
  {
    ident = iden;
  }

  // isODD = true -> also filter by DocumentEntry Type
  private static boolean isODD = false;

  /**
   * Builds one ObjectRef element per id in list order; for example, two ids give two ObjectRef
   * lines inside a single ObjectRefList.
   */
  private StringBuffer _getRemoveObjectsXMLRequest (final Vector <String> idsV)
  {
    final StringBuffer sb = new StringBuffer ();
    sb.append ("<lcm:RemoveObjectsRequest xmlns:lcm=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\">");
    sb.append ("\n   <ObjectRefList xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\" >");
    for (int i = 0; i < idsV.size (); i++)
    {
      // id
      sb.append ("\n      <ObjectRef  id=\"" + idsV.elementAt (i) + "\"/>");
    }
    sb.append ("\n   </ObjectRefList>");
    sb.append ("\n</lcm:RemoveObjectsRequest>");
    return sb;
  }

  /**
   * Tries the rim 3.0 namespace first and falls back to a plain tag-name lookup when that finds
   * nothing, so responses with or without namespaced elements both work.
   */
  private NodeList _getElementsByTagName (final Element e, final String elName)
  {
    NodeList nl = e.getElementsByTagNameNS ("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", elName);
    if (nl != null && nl.getLength () > 0)
      return nl;
    nl = e.getElementsByTagName (elName);
    return nl;
  }

  /**
   * Skips non-element children of the body, such as whitespace text nodes, and returns the first
   * SOAPElement, or null if the body has none.
   */
  private SOAPElement _getFirstSoapBodyElement (final SOAPMessage msg) throws Exception
  {
    final Iterator iter = msg.getSOAPBody ().getChildElements ();
    Object obj = null;
    SOAPElement elem = null;
    while (iter.hasNext ())
    {
      obj = iter.next ();
      if (obj instanceof SOAPElement)
      {
        elem = (SOAPElement)obj;
        break;
      }
    } // while
    return elem;
  }

  /**
   * The message is always logged; when the flag is true it returns null without sending, so
   * callers must allow a null response.
   */
  private SOAPMessage _send (final String action, final String message, final String url, final boolean dontSendJustPrintMessage, final IdentC ident) throws Exception
  {
    sysLog.debug (message);
    if (dontSendJustPrintMessage)
    {
      return null;
    } // if
    final SOAPMessage response = new Tool ().sendSOAPMessage (ident,
                                                    new StringBuffer (message),
                                                    true,
                                                    url,
                                                    action, null, false, null);

    // Throws on a non-success status, so a returned response has already passed the status check.
    _isRegistryResponseSuccess (response);
    return response;
  }

  /**
   * Never returns false: it returns true or throws. A RegistryResponse in the rs namespace is
   * looked for first, and an AdhocQueryResponse in the query namespace second.
   */
  private boolean _isRegistryResponseSuccess (final SOAPMessage mess) throws Exception
  {
    final String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
    if (mess != null && mess.getSOAPBody () != null)
    {
      NodeList nl = mess.getSOAPBody ().getElementsByTagNameNS (nsp, "RegistryResponse");
      if (nl == null || nl.getLength () == 0)
      {
        nl = mess.getSOAPBody ().getElementsByTagNameNS ("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse");
      }
      if (nl != null && nl.getLength () != 0)
      {
        final Element el = (Element)nl.item (0);
        final String stat = el.getAttribute ("status");
        // Substring match, so any status value containing Success counts as success, including a
        // full URN that ends in Success.
        final boolean statS = stat.indexOf ("Success") != -1;
        if (!statS)
        {
          // The whole failed response is serialized into the exception text so the caller sees the
          // registry's error list.
          final ByteArrayOutputStream bout = new ByteArrayOutputStream ();
          mess.writeTo (bout);
          throw new Exception ("Send failed: " + new String (bout.toByteArray ()));
        }
        return statS;
      } // if
      else 
      {
        mess.writeTo(System.out);
        throw new Exception ("Can't find Element RegistryResponse/AdhocQueryResponse!");
      }
    } // if
    // Reached only when the message or its body is null; it throws an XDSException that carries an
    // error code.
    throw new XDSException ("Can't find Element RegistryResponse!", "XDSRepositoryMetadataError");
  }

  /**
   * The registry step: a stored query returning ObjectRefs for the patient, then a
   * RemoveObjectsRequest built for those refs. docsInfoV is used only in a log line.
   */
  private void _delete (final String patid,
                       final IdentC ident,
                       final String regurl,
                       final Vector<String[]> docsInfoV) throws Exception
  {
    // first get the registry ID's
    // second delete from registry
    // third if something is found on the registry use the docids and delete
    // from the repo!

    StringBuffer mess = _getAll (patid, false);
    sysLog.debug ("mess:" + mess.toString());
    // The flag is false here, so this query is really sent and its status checked.
    SOAPMessage response = _send ("urn:ihe:iti:2007:RegistryStoredQuery", mess.toString (), regurl,
                                  false, ident);

    final Element el = _getFirstSoapBodyElement (response);

    final Vector<String> idsV = new Vector<String> ();
    NodeList nl = _getElementsByTagName (el, "ObjectRef");
    if (nl != null && nl.getLength () > 0)
    {
      for (int i = 0; i < nl.getLength (); i++)
      {
        final Element e = (Element)nl.item (i);
        final String refid = e.getAttribute ("id");
        idsV.addElement (refid);
      }
    } // if

    // With no refs there is nothing to remove, so no RemoveObjectsRequest is built.
    if(idsV.size()==0)
    {
      sysLog.debug ("No ObjectRefs ! can't delete patient: " + patid+" info:"+docsInfoV);
      return;
    }
    // This local flag shadows the field and is true, so the remove request is only logged by
    // _send.
    final boolean dontSendJustPrintMessage = true;
    mess = _getRemoveObjectsXMLRequest(idsV);
    response = _send ("urn:ihe:iti:2010:DeleteDocumentSet", mess.toString (), regurl,
                      dontSendJustPrintMessage, ident);

  }

  /**
   * docsInfoV rows are {registry object id, repository unique id, document unique id} as built by
   * _fetchDocUniqueIDRepuIDs; any document unique id found in dontDeleteV is skipped.
   */
  private void _deleteFromRepository (final String patid,
                                      final IdentC ident,
                                      final Vector<String[]> docsInfoV,
                                      final Vector<String> dontDeleteV) throws Exception
  {
    boolean shouldsend = false;
    // An empty list returns before any XML is built.
    if(docsInfoV.size()==0)
    {
      sysLog.debug("_deleteFromRepository: nothing to delete.");
      return;
    }
      
    String repurl = "";
    final StringBuffer sb = new StringBuffer ();
    sb.append ("<DeleteDocumentSetRequestType xmlns=\"urn:ihe:iti:xds-b:2007\">");
    // ex. answer:
    // 0 1 2
    // urn:uuid:7a1e9697-12b5-4c5a-aacd-bb7b54b9849f 10.8.8.8:80
    // urn:oid:1.3.6.1.4.1.21367.2002.1.1.2007.42662.22857

    final Enumeration<String[]> en = docsInfoV.elements ();
    while (en.hasMoreElements ())
    {
      final String [] ids = en.nextElement ();
      final String docid = ids [0];
      final String repuid = ids [1];
      final String docuniqueid = ids [2];
      // A document whose unique id is still present in the registry tables is left in the
      // repository.
      if (dontDeleteV.contains (docuniqueid))
      {
        sysLog.debug ("Dont' delete this doc:" + docuniqueid + " it's still avail in the registry!");
        continue;
      }
      if (repurl == null)
      {
        final String [] tmpS = null;
        repurl = tmpS [0];
      }
      // Set once at least one DocumentRequest is appended, so a request whose documents were all
      // skipped is never passed on.
      shouldsend = true;
      sb.append ("\n   <DocumentRequest>");
      sb.append ("\n      <RepositoryUniqueId>" + repuid + "</RepositoryUniqueId>");
      sb.append ("\n      <DocumentUniqueId>" + docuniqueid + "</DocumentUniqueId>");
      sb.append ("\n   </DocumentRequest>");
    }
    sb.append ("\n</DeleteDocumentSetRequestType>");
    if (!shouldsend)
    {
      sysLog.debug ("don't send any DeleteRepositoryDocument request -> no docs found !");
      return;
    }
    sysLog.debug ("Send DeleteRequest to:" + repurl);
    // Uses the field flag, so this request is logged rather than sent.
    final SOAPMessage response = _send ("urn:spirit:2012:DeleteRepositoryDocument", sb.toString (), repurl,
                                        dontSendJustPrintMessage, ident);
  }

  /**
   * Builds stored-query parameters for one patient; isLeafClass chooses full objects or just
   * ObjectRefs.
   */
  private StringBuffer _getAll (final String patid, final boolean isLeafClass)
  {
    final HashMap values = new HashMap ();

    // The patient id goes straight into XML text, so & is escaped; for example A&B becomes
    // A&amp;B.
    String patid2 = patid.replaceAll ("&", "&amp;");

    // Stored-query string slot values are written with single quotes around them.
    values.put ("$patientId", "'" + patid2 + "'");

    // already avail ? status is Approved
    // if not stored then status is created, not to delete files here
    // or
    // deprecated --> visible on patient portal but not given to the clinical
    // conf systems
    values.put ("$XDSDocumentEntryStatus", "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved','urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')");

    // isODD is a static false here, so the DocumentEntry type slot is added only if it is changed.
    if (isODD)
    {
      values.put ("$XDSDocumentEntryType", "('urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1','urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248')");
    } // if
    
    values.put ("$XDSSubmissionSetStatus", "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved','urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')");

// deprecated --> not to display on portal
values.put ("$XDSFolderStatus", "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved','urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated')");

    // The query id selects which stored query the registry runs.
    return _createXML ("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3", values, isLeafClass); // all
  }

  /**
   * HashMap iteration order is unspecified, so slot order in the output can vary; stored-query
   * slots are matched by name, not position.
   */
  private StringBuffer _createXML (final String queryId,
                                   final HashMap values,
                                   final boolean isLeafClass)
  {
    String returnType = "LeafClass";
    if (!isLeafClass)
    {
      returnType = "ObjectRef";
    }
    final StringBuffer mess = new StringBuffer ("<query:AdhocQueryRequest xmlns=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\" xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">\n" +
                                                "<query:ResponseOption returnComposedObjects=\"true\" returnType=\"" + returnType + "\"></query:ResponseOption>\n" +
                                                "\t<rim:AdhocQuery  id=\"" + queryId + "\">\n");
    final Iterator en = values.keySet ().iterator ();
    String key = null;
    while (en.hasNext ())
    {
      key = (String)en.next ();
      mess.append ("<rim:Slot name=\"" + key + "\">\n" +
                   "\t\t\t  <rim:ValueList>\n" +
                   "\t\t\t\t<rim:Value>" + (String)values.get (key) + "</rim:Value>\n" +
                   "\t\t\t  </rim:ValueList>\n" +
                   "\t\t\t</rim:Slot>\n");
    }

    // MetadataLevel 2 is always appended after the caller's slots.
    mess.append ("<rim:Slot name=\"$MetadataLevel\">\n" +
                 "\t\t\t  <rim:ValueList>\n" +
                 "\t\t\t\t<rim:Value>2</rim:Value>\n" +
                 "\t\t\t  </rim:ValueList>\n" +
                 "\t\t\t</rim:Slot>\n");

    mess.append ("   </rim:AdhocQuery>\n" +
                 "</query:AdhocQueryRequest>");

    return mess;

  }

  /**
   * Parses s as an XML duration and adds it to the current time; a negative duration such as -P30D
   * gives a past date. It returns yyyyMMdd, zero-padding month and day, so month 3 and day 7
   * become 03 and 07.
   */
  private String _calcDurationOrTimeStamp (final String s) throws Exception
  {
    final Duration dur = DatatypeFactory.newInstance ().newDuration (s);
    final GregorianCalendar gcal = new GregorianCalendar ();
    final XMLGregorianCalendar cal = DatatypeFactory.newInstance ().newXMLGregorianCalendar (gcal);
    cal.add (dur);
    final int yy = cal.getYear ();
    final int mm = cal.getMonth ();
    final int dd = cal.getDay ();
    String df = "" + yy;
    if (mm < 10)
    {
      df = df.concat ("0" + mm);
    }
    else
    {
      df = df.concat ("" + mm);
    }
    if (dd < 10)
    {
      df = df.concat ("0" + dd);
    }
    else
    {
      df = df.concat ("" + dd);
    }
    return df;
  }

  /**
   * Registry endpoint taken from the localurl config key.
   */
  private String _getRegistryURL () throws Exception
  {
    return ConfigManager.getInstance ().getConfigValue (ident, ConfigKeys.localurl);
  }

  private boolean _checkDBTablesDuringStartup () throws Exception
  {
    final String tmp = ConfigManager.getInstance().getConfigValue (ident,
                                        ConfigKeys.checkDBTablesDuringStartup,
                                        "true");
    // Boolean.valueOf is true only for the text true in any letter case; any other value,
    // including a typo, disables deletion.
    return Boolean.valueOf (tmp).booleanValue ();
    
  } 
  
  /**
   * s is the duration passed to _calcDurationOrTimeStamp. The config check must pass before
   * anything is queried or deleted.
   */
  public void start (final String s) throws Exception
  {
    if (!_checkDBTablesDuringStartup ())
    {
      sysLog.debug (" !!!!!!!!! isProductiveSite !!!!!!!!! don't do it !!");
      sysLog.debug ("DELETE not allowed !! isProductiveSite ");
      // to be safe
      return;  
    } // if

    final String newdate = _calcDurationOrTimeStamp (s);
    sysLog.debug ("Date:" + newdate);

    final Vector<String> patidsV = _fetchPatientIDs (newdate);

    for (int i = 0; i < patidsV.size (); i++)
    {
      final String patid = patidsV.elementAt (i);
      final Vector<String[]> docsInfoV = _fetchDocUniqueIDRepuIDs (patid);
      // The registry step runs before _checkDocUniqueID so that check sees the registry state the
      // step leaves behind.
      _delete (patid, ident, _getRegistryURL (), docsInfoV);
      // With no document rows there is nothing to remove from the repository, so only the registry
      // step applies.
      if(docsInfoV.size ()==0)
      {
        sysLog.debug ("No deleteabe Repository Docs found -> delete only from registry !");
        continue;
      } // if d
      final Vector<String> dontDeleteV = _checkDocUniqueID (docsInfoV);
      _deleteFromRepository (patid, ident, docsInfoV, dontDeleteV);
    }
  }

  /**
   * Returns the document unique ids that still exist in the registry tables; _deleteFromRepository
   * keeps those documents.
   */
  private Vector<String> _checkDocUniqueID (final Vector<String[]> docsInfoV) throws Exception
  {
    final Vector<String> v = new Vector<String> ();
    // The quoted list is built only to measure its length, not used in the SQL.
    final StringBuffer sb = new StringBuffer ();

    final Enumeration<String[]> en = docsInfoV.elements ();
    while (en.hasMoreElements ())
    {
      final String [] ids = en.nextElement ();
      final String docid = ids [0];
      final String repuid = ids [1];
      final String docuniqueid = ids [2];
      sb.append ("'" + docuniqueid + "'");
      if (en.hasMoreElements ())
      {
        sb.append (",");
      }
    } // while

    // Fewer than five characters means nothing worth checking; for example, an empty list gives
    // length 0 and an empty result.
    if (sb.length () < 5)
    {
      sysLog.debug ("Nothing to check !");
      return v;
    } // if

    // one bind parameter per document unique id
    final StringBuffer params = new StringBuffer ();
    // One ? per row, so three documents give ?,?,? and each id is bound below rather than pasted
    // into the SQL.
    for (int i = 0; i < docsInfoV.size (); i++)
    {
      if (i > 0)
      {
        params.append (",");
      }
      params.append ("?");
    }

    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      conn = ident.getRegistrySelectDBConnection ();
      final String sql = "select distinct(value) from ExternalIdentifier docun " +
                         "where identificationScheme = 'urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' and value in (" + params.toString () + ")";
      sysLog.debug (sql);
      stmt = conn.prepareStatement (sql);
      for (int i = 0; i < docsInfoV.size (); i++)
      {
        // Bind indexes start at 1, and index 2 of each row is the document unique id.
        stmt.setString (i + 1, docsInfoV.elementAt (i) [2]);
      }
      final ResultSet rs = stmt.executeQuery ();
      String dbdocuid = null;
      while (rs.next ())
      {
        dbdocuid = rs.getString (1);
        v.addElement (dbdocuid);
      } // while
      sysLog.debug ("found DON't delete docs:" + v);
      return v;
    } // try
    finally
    {
      try
      {
        if (stmt != null)
          stmt.close ();
      } // try
      catch (Throwable e)
      {
        sysLog.error (e);
      } // catch
    } // finally
  }

  /**
   * Returns one {registry object id, repository unique id, document unique id} row per document
   * whose identifier value equals patid, joining the repositoryUniqueId slot and a second
   * identifier on the same registry object.
   */
  private Vector<String[]> _fetchDocUniqueIDRepuIDs (final String patid) throws Exception
  {
    final Vector<String[]> v = new Vector<String[]> ();
    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      conn = ident.getRegistrySelectDBConnection ();
      final String sql = "select ex.registryObject, sl.value, docun.value " +
                         "from  ExternalIdentifier docun, ExternalIdentifier ex, slot sl " +
                         "where  sl.name_ = 'repositoryUniqueId' and  sl.parent = ex.registryObject " +
                         "and  docun.identificationScheme = 'urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'  " +
                         "and docun.registryObject = ex.registryObject  and ex.value = ? " +
                         " and ex.identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'";

      sysLog.debug (sql);
      stmt = conn.prepareStatement (sql);
      stmt.setString (1, patid);
      final ResultSet rs = stmt.executeQuery ();
      String docid = null;
      String repuid = null;
      String docuniqueid = null;
      while (rs.next ())
      {
        docid = rs.getString (1);
        repuid = rs.getString (2);
        docuniqueid = rs.getString (3);
        v.addElement (new String [] {docid, repuid, docuniqueid});
      }
      sysLog.debug ("found docs:" + v);
      return v;
    } // try
    finally
    {
      try
      {
        if (stmt != null)
          stmt.close ();
      } // try
      catch (Throwable e)
      {
        sysLog.error (e);
      } // catch
    } // finally
  }

  /**
   * Text appended raw to the end of the patient query; the default limit 1000 caps the rows read,
   * and a null config value becomes empty so no limit is added.
   */
  private String _getSqlRowNumString () throws Exception
  {
    String tmpS = ConfigManager.getInstance ().getConfigValue (this.ident,
                                                               ConfigKeys.deleteSqlRowNumString,
                                                               "limit 1000");

    if (tmpS == null)
    {
      tmpS = "";
    } // if
    
    sysLog.debug ("_getSqlRowNumString:" + tmpS);
    return tmpS;
  }

  /**
   * Returns each patient id whose submissionTime values all compare below date as strings. Rows
   * are sorted by patient then time, so each patient's rows are contiguous.
   */
  private Vector<String> _fetchPatientIDs (final String date) throws Exception
  {
    final Vector<String> v = new Vector<String> ();
    Connection conn = null;
    Statement stmt = null;

    try
    {
      conn = ident.getRegistrySelectDBConnection ();

      final String sql = 
        "select ex.value, ex.registryObject,sl.value " +
        "from ExternalIdentifier ex, slot sl " +
        "where " +
        "identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' and ex.registryObject = sl.parent " +
        "and sl.name_ = 'submissionTime'  " +
        "order by ex.value, sl.value " +
        _getSqlRowNumString();
      sysLog.debug (sql);
      stmt = conn.createStatement ();
      final ResultSet rs = stmt.executeQuery (sql);
      String patid = null;
      String ssid = null;
      String ssdate = null;
      // Starts empty with dateok false, so the first id change does not add the empty string.
      String actPatId = "";
      boolean dateok = false;
      while (rs.next ())
      {
        patid = rs.getString (1);
        ssid = rs.getString (2);
        ssdate = rs.getString (3);
        // On a new id the previous patient is added only if none of its rows reached the cutoff;
        // dateok is then reset for the new patient.
        if(!actPatId.equals (patid)) //new id
        {
          if(dateok)
            v.addElement (actPatId);
          dateok = true;
          actPatId = patid;
        } // if !=
        // check date
        System.out.println ("patid:"+patid+" ssdate:"+ssdate+" date:"+date+" = "+ssdate.compareTo (date));
        // String comparison works as date order when ssdate starts with yyyyMMdd; one row at or
        // after the cutoff drops the patient. For example, rows 20 and 99 against cutoff 50 drop
        // it.
        if(ssdate.compareTo (date)>=0)
          dateok = false;
      } // while
      // The last patient has no following id change, so it is checked here.
      if(dateok)
        v.addElement (actPatId);
      sysLog.debug ("found patients:" + v);
      return v;
    }
    finally
    {
      try
      {
        if (stmt != null)
          stmt.close ();
      } // try
      catch (Throwable e)
      {
        sysLog.error (e);
      } // catch
    } // finally
  }

} // Delete

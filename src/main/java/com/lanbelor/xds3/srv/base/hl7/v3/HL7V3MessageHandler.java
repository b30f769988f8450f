/*
 * Handles HL7v3 patient identity feed messages for the registry and answers each with an
 * MCCI_IN000002UV01 acknowledgement. handlMessage first reads the message id and the sender and
 * receiver devices. It then collects the patient IDs in XDS form keyed to their domain root and
 * picks the one in the configured XDS domain. For a merge it deletes the replaced registry ID,
 * then hands the event to the patient event classes and finally records the new ID through
 * SQLHL7V3Handl. Failures are logged and reported as a CE acknowledgement instead of being thrown.
 */
package com.lanbelor.xds3.srv.base.hl7.v3;

import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.merge.XDSCreatePatientEvent;
import com.lanbelor.xds3.server.registry.merge.XDSLinkLocalPatientEvent;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HL7V3MessageHandler
{

  private static final String HL7V3_NS="urn:hl7-org:v3"; 
  private static final SysOut sysLog = SysOut.getInstance("XDS3");
  /**
   * Registry identity of this handler instance.
   */
  private IdentC ident=null;
  
  /**
   * This Handler manage the merge of different PatientIDs at the IHE Registry
   * Handled are:
   * createPatient, updatePatient, mergePatient
   * @param ident
   */
  public HL7V3MessageHandler(IdentC ident)
  {
    this.ident=ident;
  }
  
  /**
   * transformed the message and return a hl7v3 acknowledgement message
   * @param data
   * @return
   * @throws Exception
   */
  public XDSDocument handlMessage(SOAPRequestData data) throws Exception
  {
    // These start empty so an acknowledgement can still be built when reading the header fails
    // partway.
    String messIDextension="";
    String messIDroot="";
    String receiverS="";
    String senderS="";
    
    try
    {
      // getElementsByTagNameNS searches all descendants, so this is the first id in document
      // order, which is taken as the message id.
      Element e=_getElement(data.getRequestElement(),HL7V3_NS,"id");
      messIDextension=e.getAttribute("extension");
      messIDroot=e.getAttribute("root");
      
      Element sender=_getElement(data.getRequestElement(),HL7V3_NS,"sender");
      Element device=_getElement(sender,HL7V3_NS,"device");
      // The whole device element is serialised here and later inserted unchanged into the reply,
      // with sender and receiver swapped.
      senderS=new String(SOAPRequestData.getElementAsByte(device),"UTF-8");
      
      Element receiver=_getElement(data.getRequestElement(),HL7V3_NS,"receiver");
      device=_getElement(receiver,HL7V3_NS,"device");
      receiverS=new String(SOAPRequestData.getElementAsByte(device),"UTF-8");
    } catch (Exception e )
    {
      sysLog.error(e);
      // The prefixes 1) and 2) tell a header reading failure apart from a failure while processing
      // the patient IDs.
      return _createRspMessage(messIDroot,messIDextension,receiverS,senderS,"1) Error handlMessage:"+e.getMessage());
    }
    
    // read the patient IDs from the hl7 message
    try
    {
      // Keys are IDs in ID^^^&domain&ISO form and values are their domain roots.
      HashMap<String, String> map=_readPatientIDs(data.getRequestElement(),data.getRequestAction());
      if ((map==null) || (map.size()==0))
      {
        throw new Exception("Can't find PatientIDS");
      }
      HashMap<String, String> mergeMap=null;
      
      // Only the merge interaction carries a replacementOf block with the IDs being replaced.
      if ("urn:hl7-org:v3:PRPA_IN201304UV02".equals(data.getRequestAction()))
      {
        // read the merge ids
        mergeMap=_readMergePatientIDs(data.getRequestElement(),data.getRequestAction());
        if ((mergeMap==null) || (mergeMap.size()==0))
        {
          throw new Exception("Can't find replacementOf IDs");
        }
      }
      sysLog.debug("PatientIDs:"+map);
      sysLog.debug("MergePatientIDs:"+mergeMap);
      SQLHL7V3Handl sqlhandl=new SQLHL7V3Handl(ident);
      
      // Example: with configured domain 1.2.3 and IDs 55^^^&1.2.3&ISO and 9^^^&4.5&ISO, xdspatid
      // becomes 55^^^&1.2.3&ISO; it is null when no ID belongs to that domain.
      String xdspatid = _getPatientIDforDomain(map,ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID));
      sysLog.debug("xdspatid:"+xdspatid);
      
      String mergexdspatid=null;
      if (mergeMap!=null)
      {
        mergexdspatid = _getPatientIDforDomain(mergeMap,ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID));
        if ((mergexdspatid!=null) && (mergexdspatid.length()>0))
        {
          // remove source XDS Patient ID
          sqlhandl.delete(mergexdspatid);
        }
      }
      // The event runs before the new ID is registered, so a failing event leaves the ID
      // unregistered and the reply becomes a CE acknowledgement.
      _execute(data.getRequestElement(),data.getRequestAction(),xdspatid,map,mergexdspatid,mergeMap);
      // register the new xds patient ID
      if (xdspatid!=null)
      {
        String value=sqlhandl.select(xdspatid);
        // The ID is inserted only when select finds no value, so a repeated feed for the same
        // patient does not add it twice.
        if ((value==null) || (value.length()==0))
        {
          sqlhandl.insert(xdspatid);
        }
      }
    } catch (Exception e )
    {
      sysLog.error(e);
      return _createRspMessage(messIDroot,messIDextension,receiverS,senderS,"2) Error handlMessage:"+e.getMessage());
    }
    return _createRspMessage(messIDroot,messIDextension,receiverS,senderS,null);
  }

  /**
   * read the patientID of my registry domain
   * @param map
   * @param domain
   * @return
   */
  private String _getPatientIDforDomain(HashMap<String,String> map,String domain) throws Exception
  {
    // Returns the first key whose domain equals the given one; if several IDs share that domain,
    // which one wins depends on HashMap iteration order.
    Iterator<String> it=map.keySet().iterator();
    while (it.hasNext())
    {
      String id=it.next();
      String dom=map.get(id);
      if (domain.equals(dom))
      {
        return id;
      }
    }
    return null;
  }
  
  private void _execute(Element hl7message,String action,String xdspatid,HashMap<String, String> map,String mergexdspatid,HashMap<String, String> mergeMap) throws Exception
  {
    String domain=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID);
    
    // The 01 and 02 interactions are handled identically through createODD.
    if ("urn:hl7-org:v3:PRPA_IN201301UV02".equals(action))
    {
      XDSCreatePatientEvent event = new XDSCreatePatientEvent(ident);
      event.createODD(hl7message,xdspatid,map);
    }
    else if ("urn:hl7-org:v3:PRPA_IN201302UV02".equals(action))
    {
      XDSCreatePatientEvent event = new XDSCreatePatientEvent(ident);
      event.createODD(hl7message,xdspatid,map);
    }
    
    else if ("urn:hl7-org:v3:PRPA_IN201304UV02".equals(action))
    {
      // newSource is the first ID outside the registry domain in the new map, searched only when
      // that map has more than one entry; otherwise it stays null.
      String newSource=null;
      Iterator<String> it=null;
      if (map.size()>1)
      {
        it=map.keySet().iterator();
        while (it.hasNext())
        {
          String id=it.next();
          String dom=map.get(id);
          if (domain.equals(dom))
          {
            continue;
          }
          newSource=id;
          break;
        }
      }
      // oldsource defaults to newSource and is replaced by the first replaced ID outside the
      // registry domain when mergeMap has more than one entry. Example: map {A in the registry
      // domain, B elsewhere} and mergeMap {C only} give newSource B and oldsource B.
      String oldsource=newSource;
      if (mergeMap.size()>1)
      {
        it=mergeMap.keySet().iterator();
        while (it.hasNext())
        {
          String id=it.next();
          String dom=mergeMap.get(id);
          if (domain.equals(dom))
          {
            continue;
          }
          oldsource=id;
          break;
        }
      }
      XDSLinkLocalPatientEvent event = new XDSLinkLocalPatientEvent(ident);
      event.linkPatient(xdspatid,newSource,mergexdspatid,oldsource);
    }
    
    else if ("urn:hl7-org:v3:PRPA_IN201303UV02".equals(action))
    {
      // handlMessage catches this, so the exception text becomes the error text of the CE
      // acknowledgement.
      throw new Exception("urn:hl7-org:v3:PRPA_IN201303UV02 Event not implemented");
    }
    else
    {
      throw new Exception(action+" Event not implemented.");
    }
    
  }
  
  /**
   * ID^^^&domain&ISO
   * @param id
   * @param domain
   * @return
   * @throws Exception
   */
  public static String createXDSPatientIDFormat(String id,String domain) throws Exception
  {
    if ((id==null) || (id.length()==0))
    {
      throw new Exception("createXDSPatientIDFormat: missing id !");
    }
    if ((domain==null) || (domain.length()==0))
    {
      throw new Exception("createXDSPatientIDFormat: missing domain !");
    }
    StringBuffer sb=new StringBuffer(id);
    sb.append("^^^");
    sb.append("&");
    sb.append(domain);
    sb.append("&");
    sb.append("ISO");
    return sb.toString();
  }
  
  /**
   * reading the old patient ID (asp replacementOf) for 
   * merge events 
   * @param source
   * @return
   * @throws Exception
   */
  private HashMap<String, String> _readMergePatientIDs(Element source,String requestAction) throws Exception
  {
    HashMap<String, String> map=new HashMap<String, String>();
    // A missing replacementOf makes getAttribute fail on null; that exception, like the RPLC
    // check, is caught by handlMessage and reported.
    Element replacementOf=_getElement(source,HL7V3_NS,"replacementOf");
    String typeCode=replacementOf.getAttribute("typeCode");
    if (!"RPLC".equals(typeCode))
    {
      throw new Exception("typeCode for replacementOf Element is not 'RPLC' ("+typeCode+")!");
    }
    Element priorRegisteredRole=_getElement(replacementOf,HL7V3_NS,"priorRegisteredRole");
    
    // getAttribute returns an empty string for an absent attribute, so the first id must carry
    // both root and extension or createXDSPatientIDFormat throws; the second pair is used whenever
    // a second id child exists, and then it too needs both.
    String patRoot=_getChildElementValue(priorRegisteredRole,"id","root",0);
    String patExtension=_getChildElementValue(priorRegisteredRole,"id","extension",0);

    String patRoot2=_getChildElementValue(priorRegisteredRole,"id","root",1);
    String patExtension2=_getChildElementValue(priorRegisteredRole,"id","extension",1);
    
    // both have to be available
    map.put(HL7V3MessageHandler.createXDSPatientIDFormat(patExtension,patRoot),patRoot);
    if ((patRoot2!=null)&&(patExtension2!=null))
    {
      map.put(HL7V3MessageHandler.createXDSPatientIDFormat(patExtension2,patRoot2),patRoot2);
    }
    
    return map;
  }
  
  /**
   * reading teh patient ID's !!
   * @param source
   * @param requestAction
   * @return
   * @throws Exception
   */
  private HashMap<String, String> _readPatientIDs(Element source,String requestAction) throws Exception
  {
    HashMap<String, String> map=new HashMap<String, String>();
    Element patient=_getElement(source,HL7V3_NS,"patient");
    String classcode=patient.getAttribute("classCode");
    if (!"PAT".equals(classcode))
    {
      throw new Exception("ClassCode for Patient Element is not 'PAT' ("+classcode+")!");
    }
    String patRoot=_getChildElementValue(patient,"id","root",0);
    String patExtension=_getChildElementValue(patient,"id","extension",0);
    
    String patRoot2=_getChildElementValue(patient,"id","root",1);
    String patExtension2=_getChildElementValue(patient,"id","extension",1);
    
    // both have to be available
    map.put(HL7V3MessageHandler.createXDSPatientIDFormat(patExtension,patRoot),patRoot);
    if ((patRoot2!=null)&&(patExtension2!=null))
    {
      map.put(HL7V3MessageHandler.createXDSPatientIDFormat(patExtension2,patRoot2),patRoot2);
    }
    
    // add all other ids !!
    NodeList nl = patient.getElementsByTagNameNS(HL7V3_NS,"asOtherIDs");
    for (int i=0;(nl!=null) && (i<nl.getLength());i++)
    {
      Element otherpat=(Element)nl.item(i);
      classcode=otherpat.getAttribute("classCode");
      if (!"PA".equals(classcode))
      {
        sysLog.debug("asOtherIDs: found element with classCode="+classcode);
      }
      else
      {
        String otherPatRoot=_getChildElementValue(otherpat,"id","root",0);
        String otherPatExtension=_getChildElementValue(otherpat,"id","extension",0);
        map.put(HL7V3MessageHandler.createXDSPatientIDFormat(otherPatExtension,otherPatRoot),otherPatRoot);
      }
    }
    
    return map;
  }

  /**
   * Unlike the HL7Tool variant, non-element children such as whitespace text are skipped, so pos
   * counts only matching elements from zero. Returns null when the child is absent and an empty
   * string when only the attribute is.
   */
  private String _getChildElementValue(Element source,String elemName,String attribName,int pos)
  {
    NodeList nl = source.getChildNodes();
    if ((nl==null) || (nl.getLength()==0))
    {
      return null;
    }
   
    int len=nl.getLength();
    int cnt=0;
    for (int i=0;i<len;i++)
    {
      Node t=nl.item(i);
      
      if (t instanceof Element)
      {
        Element e=(Element)nl.item(i);
        String name=e.getNodeName();
        if (name.indexOf(":")!=-1)
        {
          name=name.substring(name.indexOf(":")+1);
        }
        if (name.equals(elemName))
        {
          if (cnt==pos)
          {
            return e.getAttribute(attribName);
          }
          cnt++;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the first match among all descendants in document order, or null; a null source
   * throws, which is how missing parents surface in the callers.
   */
  private Element _getElement(Element source,String ns,String elemName)
  {
    NodeList nl = source.getElementsByTagNameNS(ns,elemName);
    if ((nl==null) || (nl.getLength()==0))
    {
      return null;
    }
    return (Element)nl.item(0);
  }
  
  /**
   * escapes the XML special characters of a text or attribute value
   */
  private static String _escapeXml(String value)
  {
    // null passes through, and string concatenation then writes the text null into the reply;
    // sender and receiver are not escaped because they are already serialised XML.
    if (value==null)
    {
      return null;
    }
    StringBuffer sb=new StringBuffer();
    for (int i=0;i<value.length();i++)
    {
      char c=value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private XDSDocument _createRspMessage(String messIDroot,String messIDextention,String receiver,String sender,String errorMess)
  {
    // Any non-empty error text switches the code from AA to CE, which HL7Tool.isResponseSucess
    // treats as failure.
    String type="AA";
    if ((errorMess!=null) && (errorMess.length()>0))
    {
      type="CE";
    }
    // The acknowledgement's own id is fixed and creationTime comes from Tool; the target message
    // id echoes the request so the sender can match the reply.
    StringBuffer sb=new StringBuffer(
    "<MCCI_IN000002UV01 "+
    "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:hl7-org:v3 ../../schema/HL7V3/NE2008/multicacheschemas/MCCI_IN000002UV01.xsd' "+
    "xmlns='urn:hl7-org:v3' "+
    " ITSVersion='XML_1.0'>"+
    "<id root='2.16.840.1.113883.19.3.2409' extension='7890'/>"+
    "<creationTime  value='"+new Tool().createDateTimestampNoFormat(0L)+"'/>"+
    "<interactionId root='2.16.840.1.113883.1.6' extension='MCCI_IN000002UV01'/>"+
    "<processingCode code='P'/>"+
    "<processingModeCode code='T'/>"+
    "<acceptAckCode code='NE'/>"+
    "<receiver typeCode='RCV'>"+sender+"</receiver>"+
    "<sender typeCode='SND'>"+receiver+"</sender>"+
    "<acknowledgement>"+
    "    <typeCode code='"+type+"'/>"+
    "    <targetMessage>"+
    "        <id root='"+_escapeXml(messIDroot)+"' extension='"+_escapeXml(messIDextention)+"'/>"+
    "    </targetMessage>");
    // acknowledgementDetail/text is where HL7Tool.getErrorText reads the message from.
    if ((errorMess!=null) && (errorMess.length()>0))
    {
      sb.append(
    "    <acknowledgementDetail typeCode='E'>"+
    "       <text>"+_escapeXml(errorMess)+"</text>"+
    "    </acknowledgementDetail>");
    }
    sb.append(
    "</acknowledgement>"+
    "</MCCI_IN000002UV01>");
    // The reply is encoded as UTF-8, the same charset used to decode the device elements.
    return new XDSDocument(sb.toString().getBytes(Charset.forName("UTF-8")));
  }

}

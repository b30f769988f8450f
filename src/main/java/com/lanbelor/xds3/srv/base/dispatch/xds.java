/*
 * Receives XDS and HL7 v3 SOAP requests and, by their action URI, hands each to a local registry,
 * a local repository or an HL7 v3 handler, or forwards it to another node. Every hook casts its
 * per-request argument to IdentC, which selects the configuration read through the ConfigManager
 * singleton and holds the database connections. Each IdentC from _startNewRequest is closed by
 * _stopSuccessRequest (commit) or _stopFailedRequest (rollback). The rep and reg fields are built
 * once in _init and shared by all requests. After a successful write, _doFinished re-sends the
 * stored request to other configured nodes, either directly or through a resend table.
 */
package com.lanbelor.xds3.srv.base.dispatch;

import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.http.async.ResendAnswer;
import com.lanbelor.xds3.http.async.SQLResendHandl;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.delete.Delete;
import com.lanbelor.xds3.server.registry.XDSRegistrySrc;
import com.lanbelor.xds3.server.repository.XDSRepositorySrc;
import com.lanbelor.xds3.server.statistic.Config;
import com.lanbelor.xds3.server.statistic.DBConnection;
import com.lanbelor.xds3.server.subscribe.XDSSubscribe;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.dispatch.cfg.DispatchCfgManager;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ExternalSystem;
import com.lanbelor.xds3.srv.base.dispatch.comm.Splitter;
import com.lanbelor.xds3.srv.base.dispatch.rla.PatManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.hl7.v3.HL7V3MessageHandler;
import com.lanbelor.xds3.srv.base.hl7.v3.PatManagerV3;
import com.lanbelor.xds3.srv.base.soap.XdsSOAPServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The overridden hooks cast their Object argument to IdentC, so passing any other type there ends
 * in a ClassCastException.
 */
public class xds extends XdsSOAPServlet {
  /**
   * Returned unchanged by _getServletVersion.
   */
  public static final String XDSVersion="5.0.37-1";
  /**
   * Stays null if building it in _init throws; the delete, HTTP GET and destroy paths test it for
   * null before use.
   */
  private XDSRepositorySrc rep=null;
  /**
   * Built after rep inside the same try block, so a repository failure leaves it null.
   */
  private XDSRegistrySrc reg=null;
  /**
   * One static logger under the name "XDS3"; each startPart here is paired with a stopPart so that
   * logged sections stay nested.
   */
  private static final SysOut sysLog=SysOut.getInstance("XDS3");

  @Override
  protected void _init() throws ServletException {
    // Calling the three configuration singletons first makes sure they exist before the repository
    // and registry are built and initialised below.
    sysLog.startPart(getClass(), "Init XDS cfg");
    ConfigManager.getInstance();
    DispatchCfgManager.getInstance();
    Config.getInstance();
    sysLog.stopPart();
    sysLog.debug("jboss.server.temp.dir="+System.getProperty("jboss.server.temp.dir"));
    // Any failure in this block is logged and swallowed, so the servlet still starts, but later
    // steps in the block are skipped (for example the registry when the repository throws).
    try {
      sysLog.startPart(this.getClass(),"Create Repository Instance");
      rep=new XDSRepositorySrc();
      rep.init();
      sysLog.stopPart();
      sysLog.startPart(this.getClass(),"Create Registry Instance");
      reg=new XDSRegistrySrc();
      reg.init();
      sysLog.stopPart();
      // Each name becomes the request path "XDS3/"+name in _initWithIdent, the same form that
      // _getServletPathFrom produces for live requests.
      List replist=ConfigManager.getInstance().getLocalRepositoryIdentNames();
      List reglist=ConfigManager.getInstance().getLocalRegistryIdentNames();
      _initWithIdent(reglist,replist);
    } catch(Exception e) {
      sysLog.error(e);
    }
    // Kept in its own try, so the statistic table is attempted even when repository or registry
    // setup failed.
    try {
      sysLog.debug("Create XDS Statistic Table !");
      new DBConnection().createStatisticXdsDB();
    } catch(Exception e) {
      sysLog.error(e);
    }
  }
  
  
  
  /**
   * Repository idents are initialised before registry idents. Each name gets its own IdentC, which
   * is committed on success or rolled back on failure, and an exception for one name doesn't stop
   * the loop for the rest.
   */
  private void _initWithIdent(List reglist,List replist) throws Exception {
    for(Iterator it=replist.iterator();it.hasNext();) {
      String name=(String)it.next();
      IdentC tmp=(IdentC)_startNewRequest("XDS3/"+name);
      sysLog.startPart(this.getClass(),"Init Repository Instance ("+name+")");
      try {
        rep.initWithIdent(tmp);
        _stopSuccessRequest(tmp);
      } catch(Exception e) {
        _stopFailedRequest(tmp, e);
      }
      // Placed after the try/catch so the log section closes whether the init call succeeded or
      // not.
      sysLog.stopPart();
    }
    for(Iterator it=reglist.iterator();it.hasNext();) {
      String name=(String)it.next();
      IdentC tmp=(IdentC)_startNewRequest("XDS3/"+name);
      sysLog.startPart(this.getClass(),"Init Registry Instance ("+name+")");
      try {
        reg.initWithIdent(tmp);
        _stopSuccessRequest(tmp);
      } catch(Exception e) {
        _stopFailedRequest(tmp, e);
      }
      sysLog.stopPart();
    }
  }
  
  @Override
  protected boolean _removeNotAllowedSlots(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsRemoveNotAllowedSlots);
    return Boolean.parseBoolean(tmp);
  }
  
  @Override
  protected boolean _checkNotAllowedSlots(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    if(_removeNotAllowedSlots(userarg)) {
      return false;
    }
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsCheckNotAllowedSlots);
    return Boolean.parseBoolean(tmp);
  }
  
  @Override
  protected boolean _saveSubmitResponseToDB(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.saveSubmitResponseToDB);
    return Boolean.parseBoolean(tmp);
  }
  
  @Override
  protected boolean _createAuditLogs(Object userarg) throws IOException {
    return false;
  }
  @Override
  protected boolean _createSpiritLogs(Object userarg) throws IOException {
    return true;
  }
  @Override
  protected boolean _verifyXML(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xsdRequestVerification);
    return Boolean.parseBoolean(tmp);
  }
  @Override
  protected boolean _verifyXUA(Object userarg,String reqAction) throws IOException {
    IdentC ident=(IdentC)userarg;
    String tmp=null;
    if("urn:hl7-org:v3:PRPA_IN201301UV02".equals(reqAction) ||
      "urn:hl7-org:v3:PRPA_IN201302UV02".equals(reqAction) ||
      "urn:hl7-org:v3:PRPA_IN201303UV02".equals(reqAction) ||
      "urn:hl7-org:v3:PRPA_IN201304UV02".equals(reqAction) ||
      "urn:hl7-org:v3:PRPA_IN201305UV02".equals(reqAction)
      ) {
      tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.verifySecurityTokenForHL7V3,"false");
    } else {
      tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.verifySecurityToken,"false");
    }
    return Boolean.parseBoolean(tmp);
  }
  @Override
  protected DocumentBuilder getDocumentBuilder(Object userarg) throws Exception {
    IdentC ident=(IdentC)userarg;
    return ident.getDocumentBuilder();
  }
  
  @Override
  protected void _doSubscribe(String reqAction,Element request,HashMap idMap,Object userarg,String servletPath) throws Exception {
    if("urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
        "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) ||
        "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction)
      ) {
      IdentC ident=(IdentC)userarg;
      if(ConfigManager.getInstance().extendsOther(ident)) {
        return;
      }
      boolean documentMetadataPublish=false;
      String documentMetadataPublishURL=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsDocumentMetadataPublishURL); 
      if(documentMetadataPublishURL!=null && documentMetadataPublishURL.length()>3) {
        documentMetadataPublish=true;
      }
      new XDSSubscribe(ident).filter(request,idMap,documentMetadataPublish,documentMetadataPublishURL,servletPath);
    }
  }
  
  @Override
  protected void _doFinished(SOAPRequestData data,XDSDocument response,Object userarg) throws Exception {
    String reqAction=data.getRequestAction();
    sysLog.debug("_doFinished for "+reqAction);
    if("urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
       "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) ||
       "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction) ||
       "urn:ihe:iti:2010:DeleteDocumentSet".equals(reqAction) ||
       "urn:spirit:2012:DeleteRepositoryDocument".equals(reqAction) ||
       "urn:spirit:2012:RegisterDocumentSet".equals(reqAction) ||
       "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b".equals(reqAction) ||
       "urn:spirit:2012:SaveDocumentSet".equals(reqAction) ||
       "urn:spirit:2012:DeleteRepositoryDocument".equals(reqAction)
      ) {
      IdentC ident=(IdentC)userarg;
      DispatchTool tool=new DispatchTool();
      try {
        // Wrapped so that a failing notification cannot stop the forwarding that follows.
        _sendPIXDocumentNotificationID(data,tool,ident);
      } catch(Exception e) {
        sysLog.error(e);
      }
      List<String> list=new ArrayList<String>();
      String homeid=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.homeCommunityID);
      Object resp=response.get();
      if(resp==null) {
        sysLog.debug("_doFinished: not result !");
        return;
      }
      // The response object is cast to Document, so the registry status is read from the DOM
      // returned by the earlier handling.
      boolean stat=tool.isRegistryResponseSuccess((Document)resp);
      if(!stat) {
        sysLog.debug("_doFinished: don't forward -> it's an error!");
        return;
      }
      // Read from data.getRequestElement(), which already carries any patient ID rewritten by
      // _handlPatientID.
      String patDomain=tool.getDomain(tool.getSubmitPatientID(data.getRequestElement()));
      sysLog.debug("_doFinished domain:"+patDomain+" oldHome:"+data.oldHome+" home:"+homeid);
      // With no homeCommunityID configured (null), this test is skipped and forwarding goes on.
      if(homeid!=null && homeid.equals(data.oldHome)) {
        sysLog.debug("my one !");
        return;
      }     
      // The domain-based target list is fetched only when the request carries no oldHome;
      // otherwise the list stays empty.
      if(data.oldHome==null || data.oldHome.length()==0) {
        list=ConfigManager.getInstance().getUrlForDomainAgainstForwardV(reqAction,patDomain,ident);
      }
      // The configured forward URL is added whether or not a domain lookup took place.
      String url=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.forwardSubmitURL);
      if(url!=null && url.length()>0) {
        list.add(url);
      }
      sysLog.debug("_doFinished -> "+list);
      if(list.size()==0) {
        sysLog.debug("No forward !");
        return;
      }        
      for(Iterator<String> it=list.iterator();it.hasNext();) {
        url=it.next();
        // Each URL is handled separately, so a direct-send failure for one target falls back to
        // the queue for that target only.
        _forwardToBackup(data,ident,reqAction,url);
      }       
    }
  }
  
  /**
   * forwardSubmitAsync defaults to "true", so without configuration every forward is queued. When
   * it is false the message is sent at once and its reply is discarded. If that send throws, the
   * error is logged and the message is queued instead.
   */
  private void _forwardToBackup(SOAPRequestData data,IdentC ident,String action,String url) throws Exception {
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.forwardSubmitAsync,"true");
    if(Boolean.parseBoolean(tmp)) {
      _sendAsync(data.msg,data.getSOAPMessageID(),ident,action,url);
    } else {
      try {
        _sendDirect(data.msg,ident,action,url);
      } catch(Exception e) {
        sysLog.error(e);
        _sendAsync(data.msg,data.getSOAPMessageID(),ident,action,url);
      }
    }
  }
  
  /**
   * Rewrites the addressing and ReplyTo headers on the shared SOAPMessage in place before writing
   * it out. The stored bytes therefore carry this url and action, and each later target overwrites
   * them again. The MIME headers are stored with the bytes so the resend can rebuild the same
   * transport headers.
   */
  private void _sendAsync(SOAPMessage msg,String msgid,IdentC ident,String action,String url) throws Exception {
    DispatchTool tool=new DispatchTool();
    tool.changeAddressing(msg.getSOAPHeader(),url,action);
    tool.changeReplyTo(msg.getSOAPHeader());
    ByteArrayOutputStream messB=new ByteArrayOutputStream();
    msg.writeTo(messB);
    messB.flush();
    Properties mimeHM=tool.getMimeHeader(msg);
    // Stored under the request's SOAP message ID together with the target URL, for later delivery
    // by the resend handling.
    new SQLResendHandl(ident).insert(msgid,new URL(url),mimeHM,messB.toByteArray());
  }
  
  /**
   * Prepares the message the same way as _sendAsync but sends it synchronously through
   * ResendAnswer and returns the reply message. Any transport failure is thrown to the caller.
   */
  private SOAPMessage _sendDirect(SOAPMessage msg,IdentC ident,String action,String url) throws Exception {
    DispatchTool tool=new DispatchTool();
    tool.changeAddressing(msg.getSOAPHeader(),url,action);
    tool.changeReplyTo(msg.getSOAPHeader());
    ByteArrayOutputStream messB=new ByteArrayOutputStream();
    msg.writeTo(messB);
    messB.flush();
    ResendAnswer resenansw=new ResendAnswer();
    Properties mimeHM=tool.getMimeHeader(msg);
    return resenansw.resend(new URL(url),mimeHM,messB.toByteArray());
  }
    
  @Override
  protected boolean _modifyRequestMessage(Element msgbody,HashMap idmap,Object userarg) throws Exception {
    IdentC ident=(IdentC)userarg;
    DispatchTool tool=new DispatchTool();
    sysLog.startPart(this.getClass(),"_modifyRequestMessage");

    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.setHomeId,"true");
    if(tmp!=null && tmp.equals("false")) {
      sysLog.debug("SET HOMEID not configured !! "+ConfigKeys.setHomeId+" = FALSE !!");
    } else {
      String homeid=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.homeCommunityID);
      tool.addHomeID(msgbody,homeid);
    }
    
    tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.setObjectIDs,"true");
    if(tmp!=null && tmp.equals("false")) {
      sysLog.debug("SET ObjectIDs not configured !! "+ConfigKeys.setObjectIDs+" = FALSE !!");
    } else {
      tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.forwardSubmitURL);
      // Requires a forward URL of at least two characters; an empty value or a single character
      // leaves the submitted IDs unchanged.
      if(tmp!=null && tmp.length()>1) {
        tool.replaceDocumentIDAndOtherIDs(msgbody,idmap);
      }
    }

    tool.moveClassification(msgbody);
    sysLog.logSoap(msgbody);
    sysLog.stopPart();
    return true;
  }
  
  /**
   * Acts on the four register/update actions only, and only when sendPixNotification is anything
   * other than exactly "false" (for example "yes" enables it). The source patient IDs are read
   * from the document element of the whole SOAP envelope, and sendXDSDomainID is called once per
   * ID; an empty vector sends nothing.
   */
  private void _sendPIXDocumentNotificationID(SOAPRequestData data,DispatchTool tool,IdentC ident) throws Exception {
    String reqAction=data.getRequestAction();
    if(!("urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
         "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) ||
         "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction) ||
         "urn:spirit:2012:RegisterDocumentSet".equals(reqAction)
       )) { 
      return;
    }
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.sendPixNotification,"false");
    if(tmp==null || tmp.equals("false")) {
      return;
    }

    Element request=data.msg.getSOAPBody().getOwnerDocument().getDocumentElement();
    tool.getSubmitPatientID(request);
    PatManagerV3 mng=new PatManagerV3(ident);
    
    // send out only for SourcePatientIDs !!!
    Vector<String> sourcepatV=tool.getSourcePatientIDs(request);
    for(Iterator iterator=sourcepatV.iterator();iterator.hasNext();) {
      String sourcepatid=(String)iterator.next();
      mng.sendXDSDomainID(sourcepatid);
    }
  }
  
  /**
   * Runs for the register, update, provide-and-register and the three spirit actions when
   * sendPixNotification isn't "false". A submitted ID that PatManagerV3 already accepts as an XDS
   * patient ID is left unchanged. Otherwise the fetched XDS ID is written into both the envelope
   * and the request element, so later domain checks and the registry see the new value. The
   * finally block closes the log section on early returns as well.
   */
  private void _handlPatientID(SOAPRequestData data,DispatchTool tool,IdentC ident) throws Exception {
    sysLog.startPart(this.getClass(),"_handlPatientID");
    try {
      String reqAction=data.getRequestAction();
      if(!("urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
           "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) ||
           "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction) ||
           "urn:spirit:2012:RegisterDocumentSet".equals(reqAction) ||
           "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b".equals(reqAction) ||
           "urn:spirit:2012:SaveDocumentSet".equals(reqAction) ||
           "urn:spirit:2012:DeleteRepositoryDocument".equals(reqAction)
         )) { 
        return;
      }
      String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.sendPixNotification,"false");
      if(tmp==null || tmp.equals("false")) {
        return;
      }
      
      Element request=data.msg.getSOAPBody().getOwnerDocument().getDocumentElement();
      String patid=tool.getSubmitPatientID(request);
      PatManagerV3 mng=new PatManagerV3(ident);
      sysLog.debug("_handlPatientID: patientID Value="+patid);
      if(mng.isXDSPatientID(patid)) {
        return;
      }
      String newXdsPatID=mng.fetchXDSPatientID(patid);
      // Both copies must be updated: the envelope is what gets forwarded or re-sent, and the
      // request element is what onMessage and the registry read.
      tool.setSubmitPatientID(request,newXdsPatID);
      tool.setSubmitPatientID(data.getRequestElement(),newXdsPatID);
      sysLog.debug("Set new XDSPAtientID:"+newXdsPatID+" oldOne:"+patid);
    } finally {
      sysLog.stopPart();
    }
  }
  
  @Override
  public XDSDocument onMessage(SOAPRequestData data,Object userarg) throws XDSException {
    IdentC ident=(IdentC)userarg;
    sysLog.startPart(this.getClass(),"onMessage");
    DispatchTool tool=new DispatchTool();
    try {
      String reqAction=data.getRequestAction();
      sysLog.debug("onMessage:"+reqAction);
      
      if("urn:hl7-org:v3:PRPA_IN201301UV02".equals(reqAction) ||
        "urn:hl7-org:v3:PRPA_IN201302UV02".equals(reqAction) ||
        "urn:hl7-org:v3:PRPA_IN201303UV02".equals(reqAction) ||
        "urn:hl7-org:v3:PRPA_IN201304UV02".equals(reqAction) ||
        "urn:hl7-org:v3:PRPA_IN201305UV02".equals(reqAction)
        ) {
        HL7V3MessageHandler v3handler=new HL7V3MessageHandler(ident);
        return v3handler.handlMessage(data);
      } else if("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest".equals(reqAction) ||
                "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/Renew".equals(reqAction) ||
                "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest".equals(reqAction) ||
                "urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
                "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) ||
                "urn:ihe:iti:2010:DeleteDocumentSet".equals(reqAction) ||
                "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction) ||
                "urn:spirit:2012:RegisterDocumentSet".equals(reqAction)) {
        // An ident that extends another doesn't process these actions itself; the reply from the
        // configured metadata service URL is returned as-is.
        if(ConfigManager.getInstance().extendsOther(ident)) {
          String metadataurl=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.metadataServiceURL);
          return _forwardXDSMessage(metadataurl,reqAction,data.msg,ident);
        } 
        
        // Only these three actions get patient-ID mapping and the domain check; DeleteDocumentSet,
        // subscription messages and the spirit register action go straight to the registry.
        if("urn:ihe:iti:2007:RegisterDocumentSet-b".equals(reqAction) ||
           "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry".equals(reqAction) ||
           "urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction)
           ) {
          _handlPatientID(data,tool,ident);
          // Taken after _handlPatientID, so a mapped XDS patient ID is the one checked against the
          // community's configured domains.
          String patDomain=tool.getDomain(tool.getSubmitPatientID(data.getRequestElement()));
          if(!ConfigManager.getInstance().containsDomain(ident,patDomain)) {
            throw new XDSException("Not allowed PatientDomain for this Community "+patDomain+". Configured are:"+ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID),"XDSPatientIdDoesNotMatch");
          }
        }
               
        return reg.onMessage(data,userarg);
      } else if("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b".equals(reqAction) ||
               "urn:spirit:2012:SaveDocumentSet".equals(reqAction) ||
               "urn:spirit:2012:DeleteRepositoryDocument".equals(reqAction)
               ) {
        // Of the three repository actions, only provide-and-register is checked for its patient
        // domain, and only when the ident doesn't extend another.
        if("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b".equals(reqAction)) {
          if(!ConfigManager.getInstance().extendsOther(ident)) {
            _handlPatientID(data,tool,ident);
            String patDomain=tool.getDomain(tool.getSubmitPatientID(data.getRequestElement()));
            if(!ConfigManager.getInstance().containsDomain(ident,patDomain)) {
              throw new XDSException("Not allowed PatientDomain for this Community "+patDomain+". Configured are:"+ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID),"XDSPatientIdDoesNotMatch");
            }
          }
        }
       
        // A null filter map, or a filter that yields no URL for this request, keeps the request on
        // the local repository; a non-empty URL sends it to that service.
        HashMap<String,String> repH=ConfigManager.getInstance().getFilterForMetadataServiceURL(ident);
        sysLog.debug("getFilterForMetadataServiceURL:"+repH);
        if(repH==null) {
          return rep.onMessage(data,userarg);
        }
        String url=tool.filterRequest(repH,data.getRequestElement());
        sysLog.debug("filterRequest:"+url);
        if(url==null || url.length()==0) {
          return rep.onMessage(data,userarg);
        }
        return _forwardXDSMessage(url,reqAction,data.msg,ident);
      } else if("urn:ihe:iti:2007:CrossGatewayQuery".equals(reqAction) ||
                "urn:ihe:iti:2007:RegistryStoredQuery".equals(reqAction) || 
                "urn:ihe:iti:2009:MultiPatientStoredQuery".equals(reqAction)) {
        // Home ID and patient domain are read before the extendsOther test, but they are only used
        // when the query is handled here.
        String home=tool.getQueryHomeCommunityID(data.getRequestElement());
        String qpatid=tool.getQueryPatientID(data.getRequestElement());
        String patDomain=tool.getDomain(qpatid);

        if(ConfigManager.getInstance().extendsOther(ident)) {
          String metadataurl=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.metadataServiceURL);
          return _forwardXDSMessage(metadataurl,reqAction,data.msg,ident);
        } 
                
        // A local request goes to the registry when one is configured. A non-local request goes to
        // an external or parent URL, or to the local registry when none is found. A local request
        // on a node without a registry resolves linked patient IDs and answers through Splitter.
        boolean islocalreq=_isLocalRequest(home,patDomain,null,ident);
        if(islocalreq && ConfigManager.getInstance().hasLocalRegistry(ident)) {
          return reg.onMessage(data,userarg);
        }
        if(!islocalreq) {
          String url=_getExternQueryURL(home,patDomain,ident);
          if(url!=null && url.length()!=0) {
            return _forwardXDSMessage(url,reqAction,data.msg,ident);
          }
          sysLog.debug("Wrong home/repuid (home:"+home+" patDomain:"+patDomain+") for this node and NO PARENT configured. Make Query LOCAL.");
          return reg.onMessage(data,userarg);
        }
      PatManager pm=new PatManager(qpatid,patDomain,ident);
      HashMap<String,String> resultm=pm.getLinkedIDs();
      Splitter split=new Splitter();
      // Splitter receives the message, the linked-ID map and the queried ID; its text result is
      // returned as UTF-8 bytes.
      StringBuffer sb=split.splitForPatientIDs(data.msg,resultm,qpatid,ident);
      return new XDSDocument(sb.toString().getBytes("UTF-8"));
      } else if("urn:ihe:iti:2007:CrossGatewayRetrieve".equals(reqAction) ||
                "urn:ihe:iti:2007:RetrieveDocumentSet".equals(reqAction)
               ) {
        // Only one repository/home pair routes the request. When there are several, which pair is
        // picked depends on HashMap iteration order.
        HashMap<String,String> retrmap=tool.getRetrieveHomeCommunityRepuidIDs(data.getRequestElement());
        if(retrmap==null || retrmap.size()==0) {
          throw new Exception(reqAction+": Missing rep/home UIDs !");
        }
        String repuid=retrmap.keySet().iterator().next();
        String home=retrmap.get(repuid);
        // RetrieveDocumentSet may omit the home ID, but CrossGatewayRetrieve is rejected without
        // one.
        if("urn:ihe:iti:2007:CrossGatewayRetrieve".equals(reqAction) && (home==null || home.length()==0)) {
          throw new XDSException("Missing HomeCommunityId for urn:ihe:iti:2007:CrossGatewayRetrieve.","XDSMissingHomeCommunityId");
        }
        String myrepuid=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.repositoryUID);
        // repuid is non-empty here, so _isLocalRequest decides by repository UID alone and ignores
        // home.
        boolean islocalreq=_isLocalRequest(home,null,repuid,ident);
        if(islocalreq && ConfigManager.getInstance().hasLocalRepository(ident)) {
          // A request addressed to another repository UID that this node serves locally is
          // rewritten to the node's own repositoryUID before the local repository handles it.
          if(!myrepuid.equals(repuid)) {
            tool.setRetrieveRepuidIDs(data.getRequestElement(),ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.repositoryUID));
            sysLog.debug("set new repuid:"+myrepuid+" working as ForwardNode!");
          }
          return rep.onMessage(data,userarg);
        }
        // Reached when the UID counts as local but this node has no repository to serve it.
        if(islocalreq) {
          throw new Exception("Can't find system for home:"+home+" and repuid:"+repuid);
        }
        String url=_getExternRetrieveURL(home,repuid,ident);
        // With no external system and no parent URL, the retrieve falls back to the local
        // repository.
        if(url==null || url.length()==0) {
          sysLog.debug("Wrong home/repuid (home:"+home+" repuid:"+repuid+") for this node and NO PARENT configured. Make Retrieve LOCAL.");
          return rep.onMessage(data,userarg);
        }
        return _forwardRetrieveXDSMessage(url,reqAction,data,ident);
      } else {
        throw new XDSException("Unknown Action :"+reqAction,"XDSUnknownAction");
      }
    } catch(XDSException e) {
      sysLog.error(e);
      throw e;
    } catch(Exception e) {
      sysLog.error(e);
      throw new XDSException(e,"XDSRegistryMetadataError");
    } finally {
      sysLog.stopPart();
    }
  }
  
  /**
   * Looks up by home community first and by patient domain second. It then falls back to the
   * configured parent value, which may be null or empty; onMessage treats that as "answer
   * locally".
   */
  private String _getExternQueryURL(String home,String patDomain,IdentC ident) throws Exception {
    ExternalSystem sys=ConfigManager.getInstance().getExternalSystemsForHome(home,ident);
    if(sys==null) {
      sys=ConfigManager.getInstance().getExternalSystemsForDomain(patDomain,ident);
    }
    if(sys==null) {
      sysLog.debug("_getExternQueryURL home:"+home+" patDomain:"+patDomain+" not found -> parent");
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.parent);
    }
    sysLog.debug("_getExternQueryURL home:"+home+" patDomain:"+patDomain+" -> "+sys.getQueryURL());
    return sys.getQueryURL();
  }
  
  /**
   * Same fallback chain as _getExternQueryURL, but repository UID comes before home community and
   * the retrieve URL is returned.
   */
  private String _getExternRetrieveURL(String home,String repuid,IdentC ident) throws Exception {
    ExternalSystem sys=ConfigManager.getInstance().getExternalSystemsForRepUID(repuid,ident);
    if(sys==null) {
      sys=ConfigManager.getInstance().getExternalSystemsForHome(home,ident);
    }
    if(sys==null) {
      sysLog.debug("_getExternRetrieveURL home:"+home+" repuid:"+repuid+" not found -> parent");
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.parent);
    }
    sysLog.debug("_getExternRetrieveURL home:"+home+" repuid:"+repuid+" -> "+sys.getRetrieveURL());
    return sys.getRetrieveURL();
  }
  
  /**
   * Returns null for a null or empty URL. Otherwise it sends synchronously, gives the reply and
   * request data to handlAttach, and returns a copy of the first body element as a new Document.
   */
  private XDSDocument _forwardRetrieveXDSMessage(String desturl,String reqAction,SOAPRequestData data,IdentC ident) throws Exception {
    sysLog.debug("_forwardXDSMessage :"+desturl);
    if(desturl==null || desturl.length()==0) {
      return null;
    }
    DispatchTool tool=new DispatchTool();
    SOAPMessage msg=data.msg;
        
    SOAPMessage resp=_sendDirect(msg,ident,reqAction,desturl);
    SOAPElement e=tool.getFirstSoapBodyElement(resp);

    tool.handlAttach(resp,data);
    
    Document doc=null;
    try {
      double startt=System.currentTimeMillis();
      // The deep clone is imported into a fresh Document, so the result no longer belongs to the
      // reply message's own DOM tree.
      Element el=(Element)e.cloneNode(true);
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      doc = docBuilder.newDocument();
      doc.appendChild(doc.importNode(el,true));
      sysLog.debug("Doc copy:"+(System.currentTimeMillis()-startt));
    } catch(Exception ex) {
      sysLog.error(ex);
    }
    // doc is still null only if the copy threw; the element is then serialised to bytes and parsed
    // again with the ident's builder.
    if(doc==null) {
      byte[] respb=SOAPRequestData.getElementAsByte(e);
      doc=_createDocumentFromByte(ident,respb);
    }
    
    return new XDSDocument(doc);
  }
  
  /**
   * Same reply copying as _forwardRetrieveXDSMessage, but the new Document comes from the ident's
   * builder and no attachment handling is done.
   */
  private XDSDocument _forwardXDSMessage(String desturl,String reqAction,SOAPMessage msg,IdentC ident) throws Exception {
    sysLog.startPart(this.getClass(),"_forwardXDSMessage");
    sysLog.debug("_forwardXDSMessage :"+desturl);
    SOAPMessage resp=_sendDirect(msg,ident,reqAction,desturl);
    SOAPElement e=new DispatchTool().getFirstSoapBodyElement(resp);
    
    Document doc=null;
    try {
      double startt=System.currentTimeMillis();
      Element el=(Element)e.cloneNode(true);
      doc=ident.getDocumentBuilder().newDocument();
      doc.appendChild(doc.importNode(el,true));
      sysLog.debug("Doc copy:"+(System.currentTimeMillis()-startt));
    } catch(Exception ex) {
      sysLog.error(ex);
    }
    // Fallback used only when the in-memory copy failed.
    if(doc==null) {
      byte[] respb=SOAPRequestData.getElementAsByte(e);
      doc=_createDocumentFromByte(ident,respb);
    }
    
    XDSDocument docresp=new XDSDocument(doc);
    sysLog.stopPart();
    return docresp;
  }

  /**
   * Parses the whole byte array with the ident's DocumentBuilder; a parse error is thrown to the
   * caller.
   */
  protected Document _createDocumentFromByte(IdentC ident,byte[] mess) throws Exception {
    ByteArrayInputStream bin=new ByteArrayInputStream(mess);
    return ident.getDocumentBuilder().parse(bin);
  }


  
  /**
   * Precedence is repository UID, then home ID, then patient domain, and the first non-empty one
   * alone decides. For example, repuid "1.2" with any home checks only containsRepUID, and an
   * empty home with domain "d" checks containsDomain. When all three are null or empty the request
   * counts as local.
   */
  private boolean _isLocalRequest(String home,String patDomain,String repuid,IdentC ident) throws Exception {
    sysLog.debug("_isLocalRequest: home:"+home+" domain:"+patDomain+" repuid:"+repuid);
    if(repuid!=null && repuid.length()>0) {
      sysLog.debug("_isLocalRequest  repuid:"+repuid);
      return ConfigManager.getInstance().containsRepUID(ident,repuid);
    }
    if(home!=null && home.length()>0) {
      sysLog.debug("_isLocalRequest  home:"+home);
      return ConfigManager.getInstance().containsHomeID(ident,home);
    }
    if(patDomain!=null && patDomain.length()>0) {
      sysLog.debug("_isLocalRequest  domain:"+patDomain);
      return ConfigManager.getInstance().containsDomain(ident,patDomain);
    }
    return true;
  }
  
  protected boolean _isRequestActionConfigured(Object userarg,String requestAction) throws XDSException {
    try {
      IdentC ident=(IdentC)userarg;
      /* Actions are allowed by default; setting 'action_<requestAction>'
       * to something other than true disables one.
       */
      String stat=ConfigManager.getInstance().getConfigValue(ident,"action_"+requestAction,"true");
      sysLog.debug("check requestAction:"+requestAction+" -> "+stat);
      // The match ignores case, so "TRUE" allows the action; any other value, such as "no" or "",
      // disables it.
      return "true".equalsIgnoreCase(stat);
    } catch(Exception e) {
      throw new XDSException(e);
    }
  }
  
  @Override
  protected void checkIHEResponseActionTypeForThisService(String IHEResponseActionType,String IHERequestActionType,Object WA) throws XDSException {
    sysLog.debug("checkIHEResponseActionTypeForThisService");
    if (IHERequestActionType == null) {
      throw new XDSException("1) Error: ActionType is null !","XDSRegistryError");
    }
    if (IHEResponseActionType == null) {
      throw new XDSException("2) Error: ActionType is null !","XDSRegistryError");
    }
    
    if (IHEResponseActionType.equals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse")) {
      sysLog.debug(" got "+IHEResponseActionType);
      if (rep == null) {
        throw new XDSException("No XDS Repository configured on this node !","XDSRepositoryMetadataError");
      }
      // The argument is cast to IdentC here, the same ident type the other hooks receive.
      if(rep.isIntegratedSourceRepository((IdentC)WA)) {
        throw new XDSException("Error: wrong ActionType ("+IHERequestActionType+") for "+ServletName+" acting as a Integrated Source/Repository ","XDSRepositoryMetadataError");
      }
    } else if(IHEResponseActionType.equals("urn:spirit:2012:SaveDocumentSet-bResponse")) {
      sysLog.debug(ServletName+" got "+IHEResponseActionType+" "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:spirit:2012:DeleteRepositoryDocumentResponse")) {
      sysLog.debug(ServletName+" got "+IHEResponseActionType+" "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2007:RetrieveDocumentSetResponse")) {
      sysLog.debug(ServletName+" got "+IHEResponseActionType+" "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2007:CrossGatewayRetrieveResponse")) {
      sysLog.debug(ServletName+" got "+IHEResponseActionType+" "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2007:RegisterDocumentSet-bResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2007:RegistryStoredQueryResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2010:RegisterOnDemandDocumentResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2010:UpdateDocumentSetResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2010:DeleteDocumentSetResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
     } else if(IHEResponseActionType.equals("urn:ihe:iti:2009:MultiPatientStoredQueryResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:spirit:2012:RegisterDocumentSet-bResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHEResponseActionType.equals("urn:ihe:iti:2007:CrossGatewayQueryResponse")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHERequestActionType.equals("urn:hl7-org:v3:PRPA_IN201301UV02")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHERequestActionType.equals("urn:hl7-org:v3:PRPA_IN201302UV02")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHERequestActionType.equals("urn:hl7-org:v3:PRPA_IN201303UV02")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHERequestActionType.equals("urn:hl7-org:v3:PRPA_IN201304UV02")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else if(IHERequestActionType.equals("urn:hl7-org:v3:PRPA_IN201305UV02")) {
      sysLog.debug(ServletName+" got "+IHERequestActionType);
    } else {
      throw new XDSException("Error: wrong ActionType ("+IHERequestActionType+") for "+ServletName,"XDSRegistryMetadataError");
    }
    
    // Runs after the type check, so an unknown action fails with the type error before its
    // configuration is read.
    if(!_isRequestActionConfigured(WA,IHERequestActionType)) {
      throw new XDSException("Error:Requested Action not configured ("+IHERequestActionType+") for "+ServletName,"XDSRegistryMetadataError");
    }
  }
  
  @Override
  protected String _getMailSrv(String requestURL) {
    try {
      IdentC ident=IdentC.createCFGIdent(requestURL);
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.errorMailServer);
    } catch(Exception e) {
      sysLog.error(e);
      return null;
    }
  }
  
  @Override
  protected String _getMailUser(String requestURL) {
    try {
      IdentC ident=IdentC.createCFGIdent(requestURL);
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.errorMailUser);
    } catch(Exception e) {
      sysLog.error(e);
      return null;
    }
  }
  
  @Override
  protected String _getMailPwd(String requestURL) {
    try {
      IdentC ident=IdentC.createCFGIdent(requestURL);
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.errorMailPwd);
    } catch(Exception e) {
      sysLog.error(e);
      return null;
    }
  }
  
  @Override
  protected String _getMailAddress(String requestURL) {
    try {
      IdentC ident=IdentC.createCFGIdent(requestURL);
      return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.errorMailAddress);
    } catch(Exception e) {
      sysLog.error(e);
      return null;
    }
  }
  
  @Override
  protected boolean _onlyMtomWithoutXop(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.onlyMtomWithoutXOP);
    return Boolean.parseBoolean(tmp);
  }
  
  @Override
  protected boolean _acceptFastinfoset(String requestURL) throws IOException {
    return false;
  }
  
  @Override
  protected Object _startNewRequest(String requestURL) throws IOException {
    return IdentC.createDBIdent(requestURL);
  }
  
  @Override
  protected void _stopFailedRequest(Object userarg,Exception e) {
    IdentC ident=(IdentC)userarg;
    try {
      ident.rollbackAndReleaseDBConnections();
    } catch(Exception ex) {
      sysLog.fatal("rollbackAndReleaseDBConnections:"+ident,ex);
    }
  }
  
  @Override
  protected void _stopSuccessRequest(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    try {
      ident.commitAndReleaseDBConnections();
    } catch(Exception ex) {
      sysLog.fatal("commitAndReleaseDBConnections:"+ident,ex);
    }
  }
  
  @Override
  protected String _getServletPathFrom(Object userarg) {
    return "XDS3/"+((IdentC)userarg).getIdent();
  }
  
  @Override
  protected void _stopServer(String requestURL) throws IOException {}
  
  @Override
  protected void _startServer(String requestURL) throws IOException {}
  
  @Override
  protected void _reinit(String requestURL) throws IOException {
    ConfigManager.getInstance().reinit();
  }
  
  @Override
  protected boolean _isTraceActive(String requestURL) throws IOException {
    IdentC ident=IdentC.createCFGIdent(requestURL);
    String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.trace);   
    return Boolean.parseBoolean(tmp);
  }
  
  @Override
  protected String _getServletName() throws ServletException {
    return "XDSServer";
  }
  
  @Override
  protected String _getServletName(Object userarg) throws IOException {
    IdentC ident=(IdentC)userarg;
    return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.name);
  }
  
  @Override
  protected String _getServletVersion() throws ServletException {
    return XDSVersion;    
  }
  
  @Override
  protected void _doDeleteSOAPRequest(String mode,Object userarg) throws Exception {
    IdentC ident=(IdentC)userarg;
    if(mode!=null && mode.matches("-?P.+")) { // an xsd duration: purge the patients older than it
      new Delete(ident).start(mode);
      return;
    }
    if(reg!=null) {
      String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsMetadataDatasource);
      if(tmp!=null && tmp.length()>0) {
        reg.doDeleteRequest(mode,ident);
      }
    }
    if(rep!=null) {
      String tmp=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.documentDataSource);
      if(tmp!=null && tmp.length()>0) {
        rep.doDeleteRequest(mode,ident);
      }
    }
  }
  
  @Override
  protected boolean _handlHttpGet(HttpServletRequest req,HttpServletResponse resp,Object userarg) throws Exception {
    String requestUrl=req.getRequestURL().toString();
    // Colons become dots, so an IPv6 address like "0:0:0:0:0:0:0:1" is stored as "0.0.0.0.0.0.0.1"
    // when it is used as the child node key.
    String reqNode=req.getRemoteAddr().replaceAll(":",".");
    IdentC ident=(IdentC)userarg;
    String tmp=req.getHeader("TS0");
    if(tmp!=null) { // a child node announces its external systems
      tmp=DispatchCfgManager.getInstance().readHeader(req);
      Vector<ExternalSystem> v=DispatchCfgManager.getInstance().readMess(tmp);
      if(v!=null) {
        sysLog.debug("Service "+requestUrl+" got \n"+v);
        sysLog.debug("-----------------------------------");
        ConfigManager.getInstance().addChildSystems(v,reqNode,ident);
        sysLog.debug("-----------------------------------");
      }
      return true;
    }
    boolean regstat=false,repstat=false;
    if(ident!=null && reg!=null) {
      regstat=reg.handlHttpGet(req,resp,ident);
    }
    if(ident!=null && rep!=null) {
      repstat=rep.handlHttpGet(req,resp,ident);
    }
    if(!regstat && !repstat) {
      return false;
    }
    return true;
  }
  
  @Override
  protected URL _createURL(String url,Object WA) throws Exception {
    IdentC ident=(IdentC)WA;
    return SSLinit.ConnectWithCFG(ident,url);
  }
  
  @Override
  public void destroy() {
    super.destroy();
    if(reg!=null) {
      reg.destroy();
    }
    if(rep!=null) {
      rep.destroy();
    }
  }
}

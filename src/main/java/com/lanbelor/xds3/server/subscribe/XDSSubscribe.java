/*
 * Handles the subscribe, unsubscribe and notification side of document subscriptions. process
 * dispatches on the response action. A subscribe reads the notify address, AdhocQuery, topic and
 * termination time from the request, builds XPath filters through SubscribeFilter, stores the
 * subscription with SQLSubscribeHandl, and returns a SubscribeResponse. An unsubscribe deletes the
 * row and reloads the filter cache. filter runs on incoming SubmitObjectsRequest messages and
 * stores one notification order per matching subscription, plus an optional metadata-publish
 * order; sendNotification turns a subscription record into a wsnt:Notify, posts it and writes
 * audit records.
 */
package com.lanbelor.xds3.server.subscribe;

import com.lanbelor.xds.srv.tools.auditlog.SubscribeAuditLog;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.util.TransactionIDUtil;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.IOException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles subscribe, unsubscribe and notification operations.
 */
public class XDSSubscribe {

  /**
   * One shared logger for all instances; debug and error output from every method goes through it.
   */
  private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
  /** Set to true to Prevent the insertion of the Reference Params into ihe:SubscriptionReference **/
  public static final boolean UseChangeUrlWithSubID=true;

  /**
   * Context handed to every collaborator (SubscribeFilter, SQLSubscribeHandl, Tool,
   * ConfigManager), so all lookups and storage are scoped to it.
   */
  private IdentC Ident=null; 
  /**
   * Topic used for metadata-publish orders and recognised by sendNotification.
   * _isValidTopicExpression rejects it, so a subscribe request cannot choose it.
   */
  public static final String documentMetadataPublishTopicExpression="PublishDocumentEntry";  
  
	public XDSSubscribe(IdentC ident ) {
		this.Ident=ident;
	}

  /**
   * process always passes the static UseChangeUrlWithSubID (true) for subscribes, so responses
   * carry the subscription only through notifChangeUrl.
   */
  public Document process(Element  root,
			              String IHEResponseActionType,
      					  String servletPath, 
      					  String subscribeid, 
      					  String transactionid,  
      					  String sourceIP
      					) throws Exception {
	   	  
	  // The action URI must match exactly; any other value, including a different case, reaches
	  // the final exception.
	  if (IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse")) { 
	        return _subscribeResponse(root, servletPath,transactionid,sourceIP,UseChangeUrlWithSubID);
	  
	  } else if (IHEResponseActionType.equals("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse")) {
		    
		    // For unsubscribe the subscription id comes from the caller, not from root; a null or
		    // empty id fails inside _unsubscribeRequest.
		    return _unsubscribeRequest(root,subscribeid,servletPath,transactionid,sourceIP);
        }else{
          throw new Exception("Unknown IHEResponseActionType:"+IHEResponseActionType);
        }
  }
  
  
  /**
   * 
   * Filters new SubmitObjectsRequest messages and stores
   * notification orders for the matching subscriptions.
   * 
   * @param root
   * @param idMap Contains the identifiers which are replaced
   * @throws Exception
   */
  public void filter( Element root, HashMap idMap ,
		              boolean documentMetadataPublish,
		              String documentMetadataPublishURL,
		              String servletPath) throws Exception {
	   	  
     // The filter instance is obtained per Ident and holds the in-memory subscriptions that
     // subscribe adds to and unsubscribe refreshes.
     SubscribeFilter scbf = SubscribeFilter.getInstance(this.Ident);
 
     //Skip all requests except SubmitObjectsRequest
     if ( !scbf.isSubmitObjectsRequest(root) ) return;
 
     // Each returned element is a stored subscription whose filter matched this submission, after
     // the identifiers in idMap are taken into account.
     Vector<SQLSubscribeHandl.ihesubsC> foundsV = scbf.filter(root,idMap);
     // Returns early only when nothing matched and publishing is off; with publishing on, the code
     // continues even when there are no matches.
     if ((foundsV==null  || foundsV.size() == 0)&& !documentMetadataPublish){
        return;
     }
 
     // One handler serves both the per-subscription inserts and the publish insert below.
     SQLSubscribeHandl sqlh = new SQLSubscribeHandl( this.Ident );
     for (Iterator it = foundsV.iterator(); it.hasNext();) {
          SQLSubscribeHandl.ihesubsC sub = (SQLSubscribeHandl.ihesubsC) it.next();         	 
          // store a notification order for the subscription
 		  String datetime = new Tool().createDateTimestamp();	 
          // Each order copies the subscription's target URL, filtered element, query, change URL,
          // topic and termination time, and gets a fresh transaction id.
          sqlh.insertOrder(
          		 sub.clNotifyUrl,sub.notifE,sub.adquery,
 		         TransactionIDUtil.createTransactionID(null),sub.subscribeID,sub.notifChangeUrl,
 		         datetime,sub.topicExpression,sub.terminationTime);		            
	 
     } 
     // The publish order is not tied to a stored subscription: its subscribeID is newly generated,
     // its query is null and servletPath stands in the change-URL column.
     if (documentMetadataPublish) {
    	 sysLog.debug("documentMetadataPublishURL:"+documentMetadataPublishURL);
 		  String datetime = new Tool().createDateTimestamp();	 
    	 String subscribeID = TransactionIDUtil.createTransactionID(null);
         // The id replacement from idMap runs over root before root is stored as the notification
         // element.
         new Tool().replaceIDs(root, idMap);
         // Termination comes from the fixed far-future timestamp in _calcDurationOrTimeStamp's
         // dateTime branch, so these orders carry that date with zero fractional seconds.
         sqlh.insertOrder(
        		 documentMetadataPublishURL,root,null,
		         TransactionIDUtil.createTransactionID(null),subscribeID,servletPath,
		         datetime,documentMetadataPublishTopicExpression,_calcDurationOrTimeStamp("2099-09-20T00:00:00.00000Z"));
    	 
     } 
     
  }

	/**
	 * userarg must be an IdentC; any other type causes a ClassCastException before the config
	 * lookup.
	 */
	protected String _getServletName(Object userarg) throws IOException {
		IdentC ident = (IdentC)userarg;
		return ConfigManager.getInstance().getConfigValue( ident,ConfigKeys.name);
	}

  /**
   * Builds the Notify body as text, parses it into a DOM, sends it as SOAP 1.2, and audits the
   * attempt. A send failure is rethrown only after auditing.
   */
  public void sendNotification( SQLSubscribeHandl.ihesubsC sub,
		                        boolean useChangeUrlWithSubID,
                                String XUAUser) throws Exception {
	  
	  
	  Tool tool = new Tool();
	  boolean minimalNotification=false;	 
	  boolean isdocumentMetadataPublishNotification=false;	  
	 
	  // Topics are compared ignoring case here, while _isValidTopicExpression matches
	  // ihe:MinimalDocumentEntry case-sensitively.
	  if ( sub.topicExpression.equalsIgnoreCase("ihe:MinimalDocumentEntry") ) {         
		  minimalNotification=true;		  
		  sysLog.debug("topicExpression:"+sub.topicExpression);		  		  
	  } else if ( sub.topicExpression.equalsIgnoreCase(XDSSubscribe.documentMetadataPublishTopicExpression) ) {         
		  sysLog.debug("topicExpression:"+sub.topicExpression);		  
		  isdocumentMetadataPublishNotification=true;		  
	  }
	  
      
      StringBuffer sb = new StringBuffer();
      sb.append("<wsnt:Notify xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2' xmlns:ihe='urn:ihe:iti:dsub:2009'>");
      sb.append(" <wsnt:NotificationMessage>");
      // Publish notifications omit SubscriptionReference and Topic, because they carry no client
      // subscription.
      if ( !isdocumentMetadataPublishNotification ) {
         sb.append("    <wsnt:SubscriptionReference>");
         sb.append("        <a:Address xmlns:a='http://www.w3.org/2005/08/addressing'>"+sub.notifChangeUrl+"</a:Address>");
         // With the flag set, the subscription is identified only by notifChangeUrl; otherwise its
         // id is also sent as a reference parameter.
         if ( !useChangeUrlWithSubID) {
           // This Subscription ID may be part of the URL, 
           // or carried as an additional parameter:
           sb.append("        <a:ReferenceParameters xmlns:a='http://www.w3.org/2005/08/addressing'>");
           sb.append("           <ihe:SubscriptionId xmlns:ihe='urn:ihe:iti:dsub:2009'>"+sub.subscribeID+"</ihe:SubscriptionId>");				           
           sb.append("        </a:ReferenceParameters>");
         }
         sb.append("    </wsnt:SubscriptionReference>");
         sb.append("    <wsnt:Topic Dialect='http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple'>"+sub.topicExpression+"</wsnt:Topic>");  
      }
      sb.append("    <wsnt:ProducerReference> ");
      // The producer reference uses the same change URL as the subscription reference.
      sb.append("       <a:Address xmlns:a='http://www.w3.org/2005/08/addressing'>"+sub.notifChangeUrl+"</a:Address>");         
      sb.append("    </wsnt:ProducerReference>");
	  sb.append("\t   <wsnt:Message>");
	  // A minimal notification lists only ObjectRef ids; the full form embeds the whole stored
	  // element.
	  if ( minimalNotification ) {
		  sysLog.debug("minimalNotification");
		  // The AdhocQuery id attribute selects which ExtrinsicObject or RegistryPackage ids are
		  // extracted from the stored element.
		  String queryID=sub.adquery.getAttribute("id")	;
		  String refids[]=tool.getExtrinsiORRegistryPackageObjectIDs(sub.notifE,queryID);
		  // With no matching ids, the method returns before sending, so no audit record is written
		  // either.
		  if ( refids == null || refids.length == 0 ) {
			  sysLog.debug("No notification send for queryid:"+queryID);
			  return;
		  }
		  sb.append("     <SubmitObjectsRequest xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0'>");
		  sb.append("       <RegistryObjectList xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>");
		  for (int i = 0; i < refids.length; i++) {
			  sb.append("           <ObjectRef id='"+refids[i]+"'/>");
		  }
		  sb.append("        </RegistryObjectList>");
		  sb.append("      </SubmitObjectsRequest>");		  
	  } else {
		  // Full notification
		  sysLog.debug("FullNotification:");		
          // The stored element is serialised to bytes and decoded as UTF-8 so it can be inlined
          // into the string body.
          byte[] messdata = SOAPRequestData.getElementAsByte(sub.notifE);		  
          sb.append(new String(messdata,"UTF-8"));
	  }	  
	  sb.append("\t</wsnt:Message>");
	  sb.append("\t</wsnt:NotificationMessage>");
	  sb.append("\t</wsnt:Notify>");
	  
	  // Parsing the assembled string catches malformed fragments, such as unescaped values in the
	  // URLs or ids, before anything is sent.
	  Document doc = tool.createDocumentFromString(this.Ident,sb.toString());
	  

	  // SOAP 1.2 with the WS-Notification Notify action; verify is passed as false to the sender.
	  boolean isSoap12 = true;
	  String action = "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify";
	  boolean verify = false;

	
      long startt=System.currentTimeMillis();
	  Exception sendEx=null;
	  // The exception is caught and kept so the audit step below still runs; the elapsed time
	  // covers only this send.
	  try {
		  tool.sendDSUBSOAPMessage( this.Ident,
		    		         doc.getDocumentElement(),isSoap12,sub.clNotifyUrl, action, 
		    		         null,verify,"SUBSCRIBE");
     } catch(Exception e) {
    	 sendEx=e;
    	 sysLog.error(e);
     }
	  long stopt=System.currentTimeMillis();
	  
      try {
    	  // A malformed clNotifyUrl throws here and skips all audit records, but the send result
    	  // is still rethrown below.
    	  String targetHostName=new URL(sub.clNotifyUrl).getHost();    	  

    	  // One audit record is written per unique id found for the topic; a null result writes
    	  // none.
    	  String[] result=tool.getDocumentFolderOrSubsUniqueIds(sub.notifE,sub.topicExpression);
    	  for (int i = 0; (result != null && i < result.length) ; i++) {
    	
    	     // The success flag reflects only whether the send threw.
    	     new SubscribeAuditLog().notify(null,
		                                sub.clNotifyUrl,
		                                targetHostName,
		                                sub.notifChangeUrl,
		                                result[i],
         	                            stopt-startt,
         	                            sendEx == null,
         	                            "0" /*byteOutProcess */);
    	  }
     } catch(Exception e) {
    	 sysLog.error(e);
     }
     
	  // Rethrows the original send failure so the caller can react, for example by keeping the
	  // order.
	  if ( sendEx != null ) 
		  throw sendEx;
	  
	 
  }
 
  /**
   * Takes the first WS-Addressing Address at any depth. An Address element with no child node
   * fails with a NullPointerException rather than the message above.
   */
  private String _getAddress(Element root) throws Exception {
	 NodeList nl=root.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","Address");
	 if ( nl == null || nl.getLength() == 0) throw new Exception("Can't find Element http://www.w3.org/2005/08/addressing.Address");
	 //wsa:Address with required URI as value 	
	 return nl.item(0).getFirstChild().getNodeValue(); 
  }
  /**
   * Uses the first TopicExpression's text; as with the address, an empty element has no first
   * child.
   */
  private String _getTopicExpression(Element root) throws Exception {
		 NodeList nl=root.getElementsByTagNameNS("http://docs.oasis-open.org/wsn/b-2","TopicExpression");
		 if ( nl == null || nl.getLength() == 0) throw new Exception("Can't find Element http://docs.oasis-open.org/wsn/b-2.TopicExpression");		
		 Element e=(Element)nl.item(0);
		 return e.getFirstChild().getNodeValue(); 
	  }
  // returns the timestamp or returns ended time for given duration format
  private String _getInitialTerminationTime(Element root) throws Exception {
		 // Used when InitialTerminationTime is absent or empty, so such subscriptions effectively
		 // never expire.
		 String timev= "2099-09-20T00:00:00.00000Z";
		 NodeList nl=root.getElementsByTagNameNS("http://docs.oasis-open.org/wsn/b-2","InitialTerminationTime");		 
		 // The child check keeps an empty InitialTerminationTime element from falling into a null
		 // dereference.
		 if ( nl != null && nl.getLength() != 0 && nl.item(0).getFirstChild() != null) {
		   	 if ( nl.item(0).getFirstChild().getNodeValue() != null )
		      timev=nl.item(0).getFirstChild().getNodeValue();
		 }
		 return _calcDurationOrTimeStamp(timev);
  }
 
  /**
   * The value is first tried as an xs:duration added to the current time, so "P1D" gives now plus
   * one day. If that parse fails, it is read as an absolute dateTime with fractional seconds set
   * to zero. If both fail, the dateTime parse error propagates.
   */
  private String _calcDurationOrTimeStamp(String s) throws Exception{
	 try {	 
  	   Duration d=DatatypeFactory.newInstance().newDuration(s);
 	   GregorianCalendar gcal = new GregorianCalendar();
	   XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
	   cal.add(d);
	   return cal.toString();
   	 } catch(Exception e) {
   		 sysLog.debug(e);
  	   XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(s);
  	   
  	   // Reset the milli seconds to 0
  	   cal.setMillisecond(0);
  	   
  	   return cal.toString();
   	 }
  }
  
  /**
   * Takes the first rim AdhocQuery at any depth; it becomes both the filter source and the stored
   * query.
   */
  private Element _getAdhocQuery(Element root) throws Exception {
	  NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","AdhocQuery");
		 if ( nl == null || nl.getLength() == 0) throw new Exception("Can't find Element urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0.AdhocQuery");
		 return (Element) nl.item(0);
		 
  }
  /**
   * The two DocumentEntry topics must match exactly; the folder and submission-set topics are
   * compared ignoring case. Anything else raises the TopicExpressionDialectUnknownFault.
   */
  private void _isValidTopicExpression(String topicExpression) throws Exception {
		if ("ihe:FullDocumentEntry".equals(topicExpression)) return;
		if ("ihe:MinimalDocumentEntry".equals(topicExpression)) return;
		if ("ihe:FolderMetadata".equalsIgnoreCase( topicExpression )) return;
		if ("ihe:SubmissionSetMetadata".equalsIgnoreCase( topicExpression )) return;
		throw new XDSException("Unknown topicExpression: "+topicExpression,"TopicExpressionDialectUnknownFault");
   }
  
  
  private Document _subscribeResponse(Element root,String servletPath,String transactionid,String sourceIP,
		                              boolean useChangeUrlWithSubID) throws Exception {
 
	  String clNotifyUrl=_getAddress(root);	  
	  Element adquery = _getAdhocQuery(root);
	  String topicExpression = _getTopicExpression(root);	  
	  // Validation runs before any filter is built or row stored, so a bad topic leaves nothing
	  // behind.
	  _isValidTopicExpression(topicExpression);  // Throw exception if topicExpression not known

	  
      SubscribeFilter sf = SubscribeFilter.getInstance(this.Ident);   
      Vector<XPathExpression> xPathexpV=new Vector<XPathExpression>();
      // createFilter fills xPathexpV with compiled expressions and returns the patient id that the
      // audit record uses.
      String patID= sf.createFilter(adquery,xPathexpV,topicExpression);
      sysLog.debug("xPathexpV:"+xPathexpV.size());
    
	  String terminationTime=_getInitialTerminationTime(root);
	  String subscribeID=TransactionIDUtil.createTransactionID(null);
      SQLSubscribeHandl sqlh = new SQLSubscribeHandl( this.Ident );
      
	  // insert may return an already stored subscription instead of a new one; comparing
	  // subscribeID below tells the two cases apart.
	  SQLSubscribeHandl.ihesubsC sub = sqlh.insert(
	          servletPath,clNotifyUrl,adquery,
	          terminationTime,subscribeID,topicExpression,patID,useChangeUrlWithSubID);

	  // Keep the compiled filter expressions with the subscription
	  sub.xPathexpV=xPathexpV;	  
	  
	  // Only a new subscription is added to the in-memory filter; an existing one is assumed to be
	  // registered already, which avoids matching twice.
	  if ( subscribeID.equals( sub.subscribeID ) ) {
	  
     	SubscribeFilter.getInstance(this.Ident).add(sub);
       
     	sysLog.debug("Add new Notification !"+sub.subscribeID);
      } else {
        sysLog.debug("Found same Notification !"+sub.subscribeID);
      }
       
      sysLog.debug("Notification notifChangeUrl:"+sub.notifChangeUrl+" subID:"+sub.subscribeID);
      StringBuffer sb = new StringBuffer();
      sb.append("<wsnt:SubscribeResponse xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'>");
      sb.append("    <wsnt:SubscriptionReference>");
      sb.append("        <a:Address xmlns:a='http://www.w3.org/2005/08/addressing'>"+sub.notifChangeUrl+"</a:Address>");
      if ( !useChangeUrlWithSubID ) {
        // This Subscription ID may be part of the URL, 
        // or carried as an additional parameter:	    	  
        sb.append("        <a:ReferenceParameters xmlns:a='http://www.w3.org/2005/08/addressing'>");
        sb.append("           <ihe:SubscriptionId xmlns:ihe='urn:ihe:iti:dsub:2009'>"+sub.subscribeID+"</ihe:SubscriptionId>");    	    
        sb.append("        </a:ReferenceParameters>");
      }
      sb.append("    </wsnt:SubscriptionReference>");
      // Echoes the computed termination time, so a duration request comes back as an absolute
      // timestamp.
      sb.append("    <wsnt:TerminationTime>"+terminationTime+"</wsnt:TerminationTime>");
      sb.append("</wsnt:SubscribeResponse>");
	
      Document resp = new Tool().createDocumentFromString(this.Ident, sb.toString());
      
	  try {

		  long execTime=0;
		  boolean success=true;
		  // The audit uses zero execution time and success true, and its failure is only logged,
		  // so the response is returned regardless.
		  new SubscribeAuditLog().subscribe(sourceIP,
			                              "http://www.w3.org/2005/08/addressing/anonymous",
			                              servletPath,
			                              patID,
			                              execTime,
			                              success,
			                              SOAPRequestData.getElementAsByte(adquery),
			                              transactionid);
      } catch(Exception e) {
    	  sysLog.error(e);
      }
	  

      return resp;
   
}


	private Document _unsubscribeRequest(Element root,
			                             String subscribeID,
			                             String servletPath, 
			                             String transactionid, 
			                             String sourceIP) throws Exception {

   // The id must be present; nothing is deleted otherwise.
   if ( subscribeID == null || subscribeID.length() == 0)             		   
	 throw new Exception("Missing SubscriptionId wih namespace: urn:ihe:iti:dsub:2009 !!");
      
   
   new SQLSubscribeHandl( this.Ident ).delete( subscribeID );
   
   // Reloading after the delete stops the in-memory filter from matching the removed subscription.
   SubscribeFilter.getInstance(this.Ident).refresh(); // reload the subscriptions
   StringBuffer sb = new StringBuffer();
   sb.append("<wsnt:UnsubscribeResponse xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'/>");
   Document resp = new Tool().createDocumentFromString(this.Ident,sb.toString());
   
   try {									 	      
	     long execTime=0;
		 boolean success=true;
		 // Audit failure is logged and does not affect the empty UnsubscribeResponse.
		 new SubscribeAuditLog().unsubscribe(sourceIP,
				                         "http://www.w3.org/2005/08/addressing/anonymous",
				                         servletPath,   
				                         execTime, 
				                         success,
				                         transactionid);
	  } catch(Exception e) {
		 sysLog.error(e);
	  }
	  
	  return resp;
 
 }

        
	   
	/**
	 * Exercises the millisecond reset from _calcDurationOrTimeStamp on a seven-digit fraction,
	 * prints the result and parses it again to check that it is still a valid dateTime.
	 */
	public static void main(String[] args) {
		try {
		String s="2011-02-19T06:00:00.0000000Z";
		   XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(s);
		   // Reset the milli seconds to 0
		   cal.setMillisecond(0);
		String tmp=cal.toString();
		System.out.println("tmp:"+tmp);
		   cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(tmp);
		} catch(Exception e) {
			sysLog.error(e);

		}
	}
	
}

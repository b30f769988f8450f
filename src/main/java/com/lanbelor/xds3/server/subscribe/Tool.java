/*
 * Helpers for reading, rewriting and sending ebXML registry metadata in the rim:3.0 namespace. The
 * extraction methods walk DOM descendants to collect object ids, unique ids, repository ids and
 * patient ids, filtered by a query id, a topic expression or a classification node. The
 * id-replacement methods share one id map, so that rewritten object ids and the attributes that
 * refer to them stay consistent. moveClassification nests package classifications that sit at list
 * level inside their package. _sendSOAPMessage wraps a payload in a SOAP 1.1 or 1.2 envelope with
 * WS-Addressing headers, can validate it, and posts it to the destination or to a configured
 * redirect URL.
 */
package com.lanbelor.xds3.server.subscribe;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;
import com.lanbelor.xds3.server.ebxml.uuid.Utility;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.verify.JAXPValidator;
import com.lanbelor.xds3.srv.base.verify.VerficiatonListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class Tool
{

  /**
   * One logger under the "XDS3" tag, shared by every instance, used for debug traces and for
   * logging request and response SOAP messages.
   */
  private final static SysOut sysLog=SysOut.getInstance("XDS3");

  /**
   * replaces all IDs against predefineted IDs in the hashmap IDMap
   *
   * @param root
   * @param idMap
   * @throws Exception
   */
  public void replaceIDs(Element root,HashMap idMap) throws Exception
  {
    // Ids that have no entry in idMap are left unchanged; no new ids are made.
    _replaceIDs(root,idMap,false);
  }

  /**
   * replace against IDMap or create a new id if not found
   *
   * @param root
   * @param idMap
   * @throws Exception
   */
  public void replaceAndCreateIDs(Element root,HashMap idMap) throws Exception
  {
    // Unmapped ids that are not already valid registry ids get a freshly created id, which is
    // stored in idMap so that later references resolve to it.
    _replaceIDs(root,idMap,true);
  }

  /**
   * Current time shifted by the given minutes, formatted compactly in the default time zone; for
   * example, minutes=10 adds 10*60*1000 = 600000 ms, and negative minutes give a past time.
   */
  public String createDateTimestampNoFormat(long minutes)
  {
    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
    long datetime=System.currentTimeMillis();
    long ext=0L;
    if (minutes!=0)
      ext=minutes*60L*1000L;
    Date d=new Date(datetime+ext);
    return sdf.format(d);
  }

  public static void main(String[] args)
  {
    // Prints the timestamp ten minutes ahead of now.
    System.out.println(""+(new Tool()).createDateTimestampNoFormat(10));
  }

  public String createDateTimestamp()
  {
    // Readable local time with separators, unlike the compact form above.
    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(new Date());
  }

  private boolean _containsClassificationNode(Element root,String classificationNode) throws Exception
  {
    // True when the candidate is found; the search covers all Classification descendants of root,
    // not only its direct children.
    return containsClassificationNode(root,new String[] { classificationNode })!=null;
  }

  /**
   * Checks each rim Classification below root in document order, and for each one tests the
   * candidates in array order, returning the first classificationNode value that equals a
   * candidate. Returns null when there are no Classifications or none match.
   */
  public String containsClassificationNode(Element root,String[] classificationNode) throws Exception
  {
    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Classification");
    if (nl==null || nl.getLength()==0)
      return null;
    int size=nl.getLength();
    for(int i=0;i<size;i++)
    {
      Element e=(Element)nl.item(i);
      String value=e.getAttribute("classificationNode");
      for(int j=0;j<classificationNode.length;j++)
        if (classificationNode[j].equals(value))
          return value;
    }
    return null;
  }

  public boolean isDocumentQuery(String queryID)
  {
    // Equality is tested on the literals, so a null queryID just yields false.
    if ("urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66".equals(queryID))
      return true;
    if ("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d".equals(queryID))
      return true;
    return false;
  }

  public boolean isFolderQuery(String queryID)
  {
    // Only this one fixed id counts.
    if ("urn:uuid:9376254e-da05-41f5-9af3-ac56d63d8ebd".equals(queryID))
      return true;
    return false;
  }

  public boolean isSubmissionQuery(String queryID)
  {
    // Only this one fixed id counts.
    if ("urn:uuid:fbede94e-dbdc-4f6b-bc1f-d730e677cece".equals(queryID))
      return true;
    return false;
  }

  /**
   * Builds one String[3] per ExtrinsicObject: [0] is the value of the ExternalIdentifier whose
   * scheme equals docuididentScheme, [1] is the first Value of the repositoryUniqueId slot, and
   * [2] is the value for patididentScheme. Parts not found stay "".
   */
  public Vector<String[]> getDocUniqueIDAndRepUIDAndPatID(Element root) throws Exception
  {
    String elName="ExtrinsicObject";
    String docuididentScheme="urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
    String patididentScheme="urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";

    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",elName);
    if (nl==null || nl.getLength()==0)
    {
      // getElementsByTagNameNS never includes root itself, so when the caller passes an
      // ExtrinsicObject directly, root is processed as the only entry; any other root without such
      // descendants gives null.
      if (root.getNodeName().indexOf("ExtrinsicObject")==-1)
        return null;
      nl=null;
    }
    Vector<String[]> resultV=new Vector<>();
    // With nl null, len stays 1 and the loop runs once, on root.
    int len=1;
    if (nl!=null)
      len=nl.getLength();
    for(int i=0;i<len;i++)
    {
      String[] result={ "","","" };
      Element e=null;
      if (nl!=null)
        e=(Element)nl.item(i);
      else
        e=root;
      NodeList uniquenl=e.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExternalIdentifier");
      // continue skips addElement, so an object without ExternalIdentifiers adds no entry at all;
      // the vector may be shorter than the number of objects.
      if (uniquenl==null || uniquenl.getLength()==0)
        continue;
      int size=uniquenl.getLength();
      for(int j=0;j<size;j++)
      {
        Element uniqe=(Element)uniquenl.item(j);
        String idsch=uniqe.getAttribute("identificationScheme");
        // If several identifiers carry the same scheme, the last one overwrites the earlier ones.
        if (docuididentScheme.equals(idsch))
        {
          String v=uniqe.getAttribute("value");
          sysLog.debug("DocUniqueID:"+v);
          result[0]=v;
        }
        else if (patididentScheme.equals(idsch))
        {
          String v=uniqe.getAttribute("value");
          sysLog.debug("patientID:"+v);
          result[2]=v;
        }
      }

      NodeList slot=e.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Slot");
      // An object with no Slot is dropped too, even when result[0] or result[2] were already
      // filled.
      if (slot==null || slot.getLength()==0)
        continue;
      size=slot.getLength();
      for(int j=0;j<size;j++)
      {
        Element sl=(Element)slot.item(j);
        String name=sl.getAttribute("name");
        if (name.equals("repositoryUniqueId"))
        {
          NodeList x=sl.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Value");
          if (x==null ||x.getLength()<=0)
          {
            sysLog.debug("No repositoryUniqueId Value found:"+elementToString(sl));
            // Moves on to the next slot; result[1] stays "" unless another repositoryUniqueId slot
            // has a Value.
            continue;
          }
          Element v=(Element)x.item(0);
          result[1]=v.getTextContent();
          sysLog.debug("repuid:"+result[1]);
        }
      }

      resultV.addElement(result);
    }
    return resultV;
  }

  /**
   * get unique IDs/uuid if given
   *
   * @param root
   * @param topicExpression
   * @return
   * @throws Exception
   */
  public String[] getDocumentFolderOrSubsUniqueIds(Element root,String topicExpression) throws Exception
  {
    String elName="ExtrinsicObject";
    String classificationNode=null;
    String identScheme=null;

    // The topic is matched ignoring case and picks the element name, an optional classification
    // filter and the identification scheme. Both document-entry topics behave the same way, and an
    // unknown topic throws before any DOM work.
    if ("ihe:FullDocumentEntry".equalsIgnoreCase(topicExpression)
        || ("ihe:MinimalDocumentEntry".equalsIgnoreCase(topicExpression)))
    {
      elName="ExtrinsicObject";
      identScheme="urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
    }
    else if (("ihe:SubmissionSetMetadata".equalsIgnoreCase(topicExpression)))
    {
      elName="RegistryPackage";
      classificationNode="urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
      identScheme="urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
    }
    else if (("ihe:FolderMetadata".equalsIgnoreCase(topicExpression)))
    {
      elName="RegistryPackage";
      classificationNode="urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
      identScheme="urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
    }
    else
      throw new Exception("Subscribe: wrong topicExpression :"+topicExpression);

    // Returns null when no element of the chosen name exists, but an empty array when elements
    // exist and none yield a matching identifier.
    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",elName);
    if (nl==null || nl.getLength()==0)
      return null;
    Vector<String> idsV=new Vector<>();
    for(int i=0;i<nl.getLength();i++)
    {
      Element e=(Element)nl.item(i);

      // Only the RegistryPackage topics set a filter, which is what tells submission sets from
      // folders. The check sees only Classifications nested inside e; moveClassification puts
      // list-level ones there.
      if (classificationNode!=null)
      {
        // look for codes
        if (!_containsClassificationNode(e,classificationNode))
          continue;
      }

      NodeList uniquenl=e.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExternalIdentifier");
      if (uniquenl==null || uniquenl.getLength()==0)
        continue;
      for(int j=0;j<uniquenl.getLength();j++)
      {
        Element uniqe=(Element)uniquenl.item(j);
        String idsch=uniqe.getAttribute("identificationScheme");
        // Every matching identifier is added, so one element can contribute several values.
        if (identScheme.equals(idsch))
        {
          String v=uniqe.getAttribute("value");
          idsV.addElement(v);
        }
      }
    }
    String[] refids=new String[idsV.size()];
    idsV.copyInto(refids);
    return refids;
  }

  /**
   * Serialises with Xerces into UTF-8 bytes, keeping namespaces, dropping comments and the XML
   * declaration, and without indenting. It is used for debug output and to turn an Element payload
   * into text before it is parsed again.
   */
  public String elementToString(Element elem) throws Exception
  {
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    OutputFormat format=new OutputFormat();
    format.setLineWidth(65);
    format.setIndenting(false);
    format.setIndent(2);
    format.setEncoding("UTF-8");
    format.setMediaType("application/xml");
    format.setOmitComments(true);
    format.setOmitXMLDeclaration(true);
    format.setVersion("1.0");
    format.setStandalone(true);

    XMLSerializer serializer=new XMLSerializer(bout,format);
    serializer.setNamespaces(true);
    serializer.serialize(elem);

    String mess=new String(bout.toByteArray(),"UTF-8");

    return mess;
  }

  /**
   * String 2 DOM-document
   *
   * @param ident
   * @param mess
   * @return
   * @throws Exception
   */
  public Document createDocumentFromString(IdentC ident,String mess) throws Exception
  {
    // The text is encoded as UTF-8 to match the bytes handed to the parser; parsing uses the
    // DocumentBuilder supplied by ident.
    ByteArrayInputStream bin=new ByteArrayInputStream(mess.getBytes("utf-8"));
    return ident.getDocumentBuilder().parse(bin);
  }

  public String[] getExtrinsiORRegistryPackageObjectIDs(Element root,String queryID) throws Exception
  {
    String elName="ExtrinsicObject";
    String classificationNode=null;
    // Two query ids select ExtrinsicObject with no filter; two others select RegistryPackage with
    // a classification filter. Any other id throws.
    if ("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d".equals(queryID)
        || ("urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66".equals(queryID)))
      elName="ExtrinsicObject";
    else if ("urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9".equals(queryID))
    {
      elName="RegistryPackage";
      classificationNode="urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
    }
    else if ("urn:uuid:958f3006-baad-4929-a4de-ff1114824431".equals(queryID))
    {
      elName="RegistryPackage";
      classificationNode="urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
    }
    else
      throw new Exception("Subscribe: wrong queryID :"+queryID);

    // Returns null when nothing matches the element name, otherwise the id attributes in document
    // order.
    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",elName);
    if (nl==null || nl.getLength()==0)
      return null;
    Vector<String> idsV=new Vector<>();
    int size=nl.getLength();
    for(int i=0;i<size;i++)
    {
      Element e=(Element)nl.item(i);

      if (classificationNode!=null)
        // look for codes
        if (!_containsClassificationNode(e,classificationNode))
          continue;
      // getAttribute returns "" when the attribute is absent, so the array can hold empty strings.
      String id=e.getAttribute("id");
      idsV.addElement(id);
    }
    String[] refids=new String[idsV.size()];
    idsV.copyInto(refids);
    return refids;
  }

  /**
   * Adds the WS-Addressing To, Action and MessageID elements to the header, in that order.
   */
  private void _createAddressing(SOAPHeader soapHeader,String url,String action,String messID) throws Exception
  {

    sysLog.debug("createAddressing: !!! url:"+url);

    Element add=soapHeader.addChildElement("To",null,"http://www.w3.org/2005/08/addressing");
    add.setTextContent(url);
    // addChildElement has already attached the element; appending it again keeps it last, so the
    // order To, Action, MessageID holds.
    soapHeader.appendChild(add);

    add=soapHeader.addChildElement("Action",null,"http://www.w3.org/2005/08/addressing");
    add.setTextContent(action);
    soapHeader.appendChild(add);

    String id=messID;
    // A null or empty messID is replaced by a new urn:uuid value from UUIDFactory.
    if (id==null || id.length()==0)
      id="urn:uuid:"+UUIDFactory.getInstance().newUUID().toString();
    add=soapHeader.addChildElement("MessageID",null,"http://www.w3.org/2005/08/addressing");
    add.setTextContent(id);
    soapHeader.appendChild(add);
  }

  /**
   * Static map passed to every validation listener, so all calls share it.
   */
  private static final HashMap myhashtmp=new HashMap();

  private void _verifyXML(String messageType,Element request,String IHEResponseActionType,Object userarg,boolean verify) throws Exception
  {
    // The listener ignores parser errors and slot, identifier and classification callbacks, and
    // treats every slot name as extended; anything else comes from validateXML itself.
    VerficiatonListener listener=new VerficiatonListener(myhashtmp,userarg)
    {

      @Override
      public void checkExternalIdentifier(String identificationScheme,String value) {}

      @Override
      public boolean isExtendedSlotName(String name,Object userarg)
      {
        return true;
      }

      @Override
      public void parserError(SAXParseException e)
      {
      }

      @Override
      public void checkSlot(String name,Vector values)
      {
      }

      @Override
      public void checkClassification(String classScheme,String code,String display,String codingScheme)
      {
      }
    };
    JAXPValidator validator=new JAXPValidator(messageType,listener,IHEResponseActionType,userarg);
    validator.validateXML(request,verify);
  }

  /**
   * Returns whether the status attribute of the first RegistryResponse contains "Success"; a
   * status ending in ":Success" gives true. A missing message or body throws XDSException.
   */
  public boolean isRegistryResponseSuccess(SOAPMessage mess) throws Exception
  {
    String nsp="urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
    if (mess==null ||mess.getSOAPBody()==null)
      throw new XDSException("Can't find Element RegistryResponse!","XDSRepositoryMetadataError");
    NodeList nl=mess.getSOAPBody().getElementsByTagNameNS(nsp,"RegistryResponse");
    if (nl==null || nl.getLength()==0)
      nl=mess.getSOAPBody().getElementsByTagName("RegistryResponse");

    if (nl==null || nl.getLength()==0)
    {
      // The response is logged before throwing, so the message that lacked the element can be
      // inspected.
      sysLog.logResponseSoap(mess);
      throw new Exception("Can't find Element RegistryResponse!");
    }

    Element el=(Element)nl.item(0);
    String stat=el.getAttribute("status");
    return stat.indexOf("Success")!=-1;
  }

  public SOAPMessage sendDSUBSOAPMessage(IdentC ident,Element submitobjectsreq,boolean isSoap12,String destUrl,String action,String messID,boolean verify,String messageType) throws Exception
  {
    // The Element is serialised and parsed again inside _sendSOAPMessage.
    return _sendSOAPMessage(ident,submitobjectsreq,null,isSoap12,destUrl,action,messID,verify,messageType);
  }

  public SOAPMessage sendSOAPMessage(IdentC ident,StringBuffer submitobjectsreq,boolean isSoap12,String destUrl,String action,String messID,boolean verify,String messageType) throws Exception
  {
    // The buffer's text is used directly as the payload.
    return _sendSOAPMessage(ident,null,submitobjectsreq.toString(),isSoap12,destUrl,action,messID,verify,messageType);
  }

  private SOAPMessage _sendSOAPMessage(IdentC ident,Element submitobjectsreqE,String submitobjectsreqS,boolean isSoap12,String destUrl,String action,String messID,boolean verify,String messageType) throws Exception
  {
    String headervalue=" ";

    MimeHeaders mheaders=new MimeHeaders();
    SOAPMessage message=null;
    ContentType contentType=null;
    // The SOAP version picks both the message factory and the base content type:
    // application/soap+xml for 1.2, text/xml for 1.1.
    if (isSoap12)
    {
      MessageFactory msgFactory_12=MessageFactory.newInstance("SOAP 1.2 Protocol");
      contentType=new ContentType("application/soap+xml");
      message=msgFactory_12.createMessage();
    }
    else
    {
      MessageFactory msgFactory_11=MessageFactory.newInstance("SOAP 1.1 Protocol");
      contentType=new ContentType("text/xml");
      message=msgFactory_11.createMessage();
    }

    // Addressing goes into the header before saveChanges, so it is included when the message is
    // finalised.
    _createAddressing(message.getSOAPPart().getEnvelope().getHeader(),destUrl,action,messID);

    message.getMimeHeaders().addHeader("Content-Type",contentType.toString());

    SOAPBody soapBody=message.getSOAPPart().getEnvelope().getBody();

    // A string payload takes precedence; the Element is serialised only when no string is given.
    String mess=submitobjectsreqS;
    if (mess==null)
      mess=elementToString(submitobjectsreqE);
    // Parsing again yields a standalone Document, which is what addDocument takes.
    Document doc=createDocumentFromString(ident,mess);

    soapBody.addDocument(doc);

    MimeHeaders mheaders1=message.getMimeHeaders();
    String sa="\"\"";
    mheaders1.addHeader("SOAPAction",sa);

    // saveChanges finalises the MIME headers, so the action parameter is added afterwards to the
    // header value it produced.
    message.saveChanges();

    // append the action as parameter of the Content-Type header
    String mm=mheaders1.getHeader("Content-Type")[0];
    sysLog.debug("mm:"+mm);
    // Spaces are stripped before the action parameter is appended; for example
    // "application/soap+xml; charset=utf-8" becomes
    // "application/soap+xml;charset=utf-8;action=\"<action>\"".
    mm=mm.replace(" ","");
    mm=mm.concat(";action=\""+action+"\"");
    mheaders1.setHeader("Content-Type",mm);

    SOAPConnectionFactory connFactory=SOAPConnectionFactory.newInstance();
    // A logging failure is only recorded and does not stop the send.
    try
    {
      sysLog.logRequestSoap(message);
    }
    catch(Exception e)
    {
      sysLog.error(e);
    }

    // Validation runs before any connection is opened, so an exception here means nothing is sent.
    if (verify)
      _verifyXML(messageType,doc.getDocumentElement(),action,ident,verify);

    SOAPMessage response=null;
    SOAPConnection conn=connFactory.createConnection();
    try
    {
      String redirectURLS=destUrl;
      // Only the Notify action consults the redirectDsubNotify setting; a non-empty value replaces
      // the target URL, while the To header still carries destUrl.
      if (action.equalsIgnoreCase("http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify"))
      {
        String tmpS=ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.redirectDsubNotify,"");
        if (tmpS!=null && tmpS.length()>0)
          redirectURLS=tmpS;
      }

      sysLog.debug("Send to URL:"+redirectURLS+" and not to:"+destUrl);
      // The endpoint for the call is built by SSLinit.ConnectWithCFG from ident and the chosen
      // URL.
      response=conn.call(message,SSLinit.ConnectWithCFG(ident,redirectURLS));
    }
    catch(Exception e)
    {
      sysLog.error(e);
      throw e;
    }
    finally
    {
      // The connection is closed whether the call succeeds or throws; failures are logged and
      // rethrown.
      conn.close();
    }

    if (response!=null)
    {
      sysLog.logResponseSoap(response);
    }
    // Returns whatever the call produced, logging it first when it is not null.
    return response;
  }

  /**
   * Sets the element's id from idMap. Empty ids are skipped, and unmapped ids are skipped unless
   * createID is set. When it is set, valid registry ids are kept as they are and any other id,
   * such as "Document01", gets util.createId(), which is stored under "Document01" in idMap before
   * the attribute is set.
   */
  private void _replace(Element e,HashMap idMap,boolean createID) throws Exception
  {
    String id=e.getAttribute("id");
    if (id==null || id.length()==0)
      return;
    String repid=(String)idMap.get(id);

    if (repid==null || repid.length()==0)
    {
      if (createID==false)
        return;
      Utility util=Utility.getInstance();
      if (util.isValidRegistryId(id))
        return;
      repid=util.createId();
      idMap.put(id,repid);
    }

    sysLog.debug("set ID:"+id+" -> "+repid);
    e.setAttribute("id",repid);
  }

  /**
   * References are only rewritten through existing mappings, never created.
   */
  private void _replaceRegistryObject(Element e,HashMap idMap) throws Exception
  {
    String id=e.getAttribute("registryObject");
    if (id==null || id.length()==0)
      return;
    String repid=(String)idMap.get(id);
    if (repid==null || repid.length()==0)
      return;
    e.setAttribute("registryObject",repid);
  }

  /**
   * Like _replaceRegistryObject, only existing mappings are applied.
   */
  private void _replaceClassifiedObject(Element e,HashMap idMap) throws Exception
  {
    String id=e.getAttribute("classifiedObject");
    if (id==null || id.length()==0)
      return;
    String repid=(String)idMap.get(id);
    if (repid==null || repid.length()==0)
      return;
    e.setAttribute("classifiedObject",repid);
  }

  /**
   * sourceObject and targetObject are mapped independently, but an empty sourceObject returns
   * early and leaves targetObject unchanged.
   */
  private void _replaceAssoc(Element e,HashMap idMap) throws Exception
  {
    String id=e.getAttribute("sourceObject");
    if (id==null || id.length()==0)
      return;
    String repid=(String)idMap.get(id);
    if (repid!=null && repid.length()>0)
      e.setAttribute("sourceObject",repid);
    id=e.getAttribute("targetObject");
    if (id==null || id.length()==0)
      return;
    repid=(String)idMap.get(id);
    if (repid!=null && repid.length()>0)
      e.setAttribute("targetObject",repid);
  }

  /**
   * Object ids are rewritten first, which fills idMap with any created ids, before the referring
   * attributes of ExternalIdentifier, Classification and Association are rewritten. Of these, only
   * ExtrinsicObject, RegistryPackage and Association have their own id replaced.
   */
  private void _replaceIDs(Element root,HashMap idMap,boolean createID) throws Exception
  {
    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExtrinsicObject");
    int size=0;
    if (nl!=null)
      size=nl.getLength();
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replace(e,idMap,createID);
    }

    nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryPackage");
    if (nl!=null)
      size=nl.getLength();
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replace(e,idMap,createID);
    }

    nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","ExternalIdentifier");
    if (nl!=null)
      size=nl.getLength();
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replaceRegistryObject(e,idMap);
    }

    nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Classification");
    if (nl!=null)
      size=nl.getLength();
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replaceClassifiedObject(e,idMap);
    }

    //check now assocs
    nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Association");
    if (nl!=null)
      size=nl.getLength();
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replace(e,idMap,createID);
    }

    // The second pass reuses the Association list, so endpoints are resolved after every
    // association id has been handled.
    for(int i=0;nl!=null && i<size;i++)
    {
      Element e=(Element)nl.item(i);
      _replaceAssoc(e,idMap);
    }
  }

  /**
   * Runs only when exactly one RegistryObjectList exists and looks only at its direct children.
   * Each child Classification with a non-empty classificationNode is moved into the
   * RegistryPackage whose id equals its classifiedObject, placed before that package's first
   * nested Classification. It throws when that package or its nested Classification is missing.
   */
  public void moveClassification(Element root) throws Exception
  {
    NodeList nl=root.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryObjectList");
    if (nl==null || nl.getLength()!=1)
      return;
    Element maine=(Element)nl.item(0);
    nl=maine.getChildNodes();
    if (nl==null || nl.getLength()==0)
      return;
    int size=nl.getLength();
    HashMap<String,Element> map=new HashMap<>();
    Vector<Element> v=new Vector<>();
    for(int i=0;i<size;i++)
    {
      Node tmp=nl.item(i);
      if (tmp.getNodeType()!=Node.ELEMENT_NODE)
        continue;
      Element e=(Element)tmp;
      // indexOf on the node name also matches prefixed names such as rim:RegistryPackage.
      if (e.getNodeName().indexOf("RegistryPackage")!=-1)
      {
        String id=e.getAttribute("id");
        map.put(id,e);
      }
      else if (e.getNodeName().indexOf("Classification")!=-1)
      {
        String classificationNode=e.getAttribute("classificationNode");
        // getAttribute yields "" when the attribute is absent, so length>1 skips classifications
        // without a node.
        if (classificationNode!=null && classificationNode.length()>1)
          v.addElement(e);
      }
    }

    if (v.size()==0)
      return;
    for(Element element:v)
    {
      String classifiedObject=element.getAttribute("classifiedObject");
      Element newparent=map.get(classifiedObject);
      if (newparent==null)
        throw new Exception("Found Classification with classifiedObject = "+classifiedObject+" at RegistryObjectList-level but no RegistryPackage with same id ?");
      // The first nested Classification, searched at any depth, serves as the insertion anchor.
      nl=newparent.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","Classification");
      if (nl==null || nl.getLength()==0)
        throw new Exception("Found Classification with classifiedObject = "+classifiedObject+" at RegistryObjectList-level but no RegistryPackage.Classification to move at ?");
      Element e=(Element)nl.item(0);
      // insertBefore detaches the element from RegistryObjectList, since a node has only one
      // parent.
      newparent.insertBefore(element,e);
      sysLog.debug("moved Classification ("+element.getAttribute("id")+") to new parent (id:"+classifiedObject+")");
    }
  }
}

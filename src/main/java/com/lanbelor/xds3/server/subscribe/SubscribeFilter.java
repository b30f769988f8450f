/*
 * Decides which stored subscriptions a registry submission should notify. An in-memory key map of
 * patient and folder values, or "*", is loaded from the database by _init and extended by add, so
 * filter can return early without a query. Otherwise filter loads candidate subscriptions, deletes
 * expired ones, turns each subscription's stored query into XPath expressions through
 * createFilter, and collects the submitted elements that every expression accepts. Instances are
 * shared per ident string through getInstance, which also binds the caller's ident to the calling
 * thread. getInstance must therefore run on a thread before filter or refresh use that thread's
 * ident.
 */
package com.lanbelor.xds3.server.subscribe;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.registry.storedquery.query.AbstractQuery;
import com.lanbelor.xds3.server.registry.storedquery.query.XDS3StoredQueryReader;
import com.lanbelor.xds3.server.subscribe.SQLSubscribeHandl.ihesubsC;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscribeFilter
{
	private final static SysOut log = SysOut.getInstance("XDS3");
/**
 * Set by the constructor and by every getInstance call, so each thread sees the ident from its
 * latest getInstance call; a thread that never called getInstance gets null here.
 */
private ThreadLocal<IdentC> Ident = new ThreadLocal<IdentC>(); // each request thread works with its own ident
/**
 * Keys are the values a submission is matched against, and the map values are unused. The map is
 * read and replaced only under the instance lock, and the key "*" lets every submission pass the
 * pre-check in filter.
 */
private HashMap<String, String> subPatIDsH = new HashMap<String, String>();

private SubscribeFilter(IdentC ident) throws Exception
{
	this.Ident.set(ident);
	_init();
}

/**
 * Registers a new subscription's patient ID, so filter's pre-check lets matching submissions
 * through without waiting for refresh.
 */
public synchronized void add(ihesubsC subc)
{
	subPatIDsH.put(subc.patID, "");
	log.debug("SubFilter"+"V:"+subPatIDsH.size());
}

// true if the termination time lies in the past
private boolean _checkTerminationTime(String terminationTime)
{
	try
	{
		XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(terminationTime);
		GregorianCalendar gcal = new GregorianCalendar();
		XMLGregorianCalendar actcal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
		// compare yields GREATER only when now is after the termination time, so a time equal to
		// now, or one that cannot be ordered against it, counts as not yet expired.
		int stat = actcal.compare(cal);

		if(stat != DatatypeConstants.GREATER) return false;
		return true;
	}
	catch (Exception e)
	{
		// An unparseable or null time lands here and returns false, so such a subscription is
		// never treated as expired.
		log.error(e);
		return false;
	}
}
private synchronized void _init()throws Exception
{
	// Replaces the whole map with a fresh database load, which drops any keys added through add
	// since the last load.
	subPatIDsH = new SQLSubscribeHandl(this.Ident.get()).selectPatientIDs();
}

/**
 * Reads the stored query ID from the AdhocQuery element; filter uses it to choose which element
 * type of the submission to test.
 */
public String getStoredQueryID(Element adquery) throws Exception
{
	XDS3StoredQueryReader stq = new XDS3StoredQueryReader(adquery);
	return stq.getStoredQueryID();
}

/**
 * Parses the subscription's stored query, appends each handler's XPath expressions to the caller's
 * xPathexpV, checks that the topic's required parameters are present, and returns a cleaned lookup
 * value.
 */
public String createFilter(Element adquery, Vector<XPathExpression> xPathexpV, String topicExpression ) throws Exception
{
	XDS3StoredQueryReader stq = new XDS3StoredQueryReader(adquery);
	HashMap queryParams = new HashMap();
	StringBuffer QueryIDS = new StringBuffer();
	
	// queryParams is filled by getQueryHandler and read by the topic checks below.
	AbstractQuery[] absqh = stq.getQueryHandler(queryParams, QueryIDS, this.Ident.get(), false, true);
	
	for(int lw=0;lw<absqh.length;lw++)
	{
		AbstractQuery queryHanlder = absqh[lw]; 
		
		// A handler may return null, which the loop guard treats as having no expressions.
		XPathExpression[] exp = queryHanlder.getXPathExpression(null);
		for(int ii=0;exp != null && ii<exp.length;ii++)
		{
			xPathexpV.addElement( exp[ii] );
		}
	}

	log.debug("topicExpression:"+topicExpression+" filter:"+queryParams);
	
	// check topic
	boolean containsit = false;
	// Document entry topics match case-sensitively, while the folder and submission set topics
	// below ignore case; any other topic, including null, passes without a parameter check.
	if("ihe:FullDocumentEntry".equals(topicExpression) || "ihe:MinimalDocumentEntry".equals(topicExpression))
	{
		containsit = queryParams.containsKey("$XDSDocumentEntryPatientId");
		if(!containsit)
		{
			throw new XDSException("The given topicExpression "+topicExpression+" doesn't contain one of the required filter expressions ($XDSDocumentEntryPatientId, ....).","InvalidTopicExpressionFault");
		}
	}else
	if("ihe:FolderMetadata".equalsIgnoreCase(topicExpression))
	{
		containsit = queryParams.containsKey("$XDSFolderUniqueId");
		if(!containsit)
		{
		containsit = queryParams.containsKey("$XDSFolderPatientId");
		}
		if(!containsit)
		{
		throw new XDSException("The given topicExpression "+topicExpression+" doesn't contain one of the required filter expressions ($XDSFolderUniqueId,$XDSFolderPatientId).", "InvalidTopicExpressionFault");
		}
	}
	else
	if("ihe:SubmissionSetMetadata".equalsIgnoreCase(topicExpression))
	{
		containsit = queryParams.containsKey("$XDSSubmissionSetPatientId");
		if(!containsit)
		{
			// Any one of the three submission set parameters is enough; the exception is thrown
			// only when all three are missing.
			containsit = queryParams.containsKey("$XDSSubmissionSetSourceId");
		}
		if(!containsit)
		{
			containsit = queryParams.containsKey("$XDSSubmissionSetIntendedRecipient");
			if(!containsit)
			{
				throw new XDSException("The given topicExpression "+topicExpression+" doesn't contain one of the required filter expressions ($XDSSubmissionSetPatientId,$XDSSubmissionSetSourceId, $XDSSubmissionSetIntendedRecipient).","InvalidTopicExpressionFault");
			}
		}
	}
	
	String patientID = null;
	
	// Takes the first non-null of folder unique ID, document entry patient ID, folder patient ID
	// and submission set patient ID, in that order. For example, "  'P1'  " is trimmed to 'P1' and
	// then loses its quotes to give P1. The method returns null when none of them is set.
	if(patientID == null) 	patientID =  (String)queryParams.get("$XDSFolderUniqueId");
	if(patientID == null) 	patientID =  (String)queryParams.get("$XDSDocumentEntryPatientId");
	if(patientID == null) 	patientID =  (String)queryParams.get("$XDSFolderPatientId");
	if(patientID == null) 	patientID =  (String)queryParams.get("$XDSSubmissionSetPatientId");
	if(patientID != null) patientID = patientID.trim().replaceAll("'", "");
	return patientID;
}

/**
 * Keyed by ident string and guarded by the class lock of the synchronized getInstance.
 */
private static HashMap<String, SubscribeFilter> instanceMap = new HashMap<String, SubscribeFilter>();

/**
 * Keeps one instance per ident string for the life of the process. The first call for an ident
 * loads the keys from the database. On the calling thread the instance works with the caller's ident,
 * whose database connections are committed and released with its request.
 */
public static synchronized SubscribeFilter getInstance(IdentC ident) throws Exception
{
	SubscribeFilter impl = instanceMap.get(ident.getIdent());
	if(impl == null)
	{
		synchronized (SubscribeFilter.class)
		{
			if(impl == null)
			{
				impl = new SubscribeFilter(ident);
				instanceMap.put(ident.getIdent(), impl);
			}
		}

	}
	// Runs on every call, not only on creation, so on this thread the shared instance uses the
	// current caller's ident.
	impl.Ident.set(ident);
	return impl;
}

public void refresh() throws Exception
{
	_init();
}

/**
 * Searches every descendant of elem for rim 3.0 ExternalIdentifier elements, falling back to rim
 * 2.1 only when none are found. It returns the value of the first one whose scheme matches the
 * listed UUID, ignoring case, and null when elem is null or nothing matches.
 */
private String _fetchFolderID(Element elem) throws Exception
{
	if(elem == null) return null;
	
	NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
	if(nl == null || nl.getLength()== 0 )
	{
		nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "ExternalIdentifier");
		if(nl == null) return null;
	}
	int len = nl.getLength();
	for(int i=0;i<len;i++)
	{
		Element el = (Element)nl.item(i);
		String scheme = el.getAttribute("identificationScheme");
		if(scheme != null && "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a".equalsIgnoreCase(scheme))
		{
			return el.getAttribute("value");
		}
	}

	return null;
}
/**
 * Does the same search as _fetchFolderID but accepts any of three scheme UUIDs. Because every
 * descendant is searched, the first matching identifier in document order wins, whichever registry
 * object carries it.
 */
private String _fetchPatientID(Element elem) throws Exception
{
	if(elem == null) return null;
	
	NodeList nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
	if(nl == null || nl.getLength()== 0 )
	{
		nl = elem.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "ExternalIdentifier");
		if(nl == null) return null;
	}
	int len = nl.getLength();
	for(int i=0;i<len;i++)
	{
		Element el = (Element)nl.item(i);
		String scheme = el.getAttribute("identificationScheme");
		if(scheme != null && ( "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equalsIgnoreCase(scheme)||
			"urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427".equalsIgnoreCase(scheme)||
			"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equalsIgnoreCase(scheme)))
		{
			return el.getAttribute("value");
		}
	}

	return null;
}



/**
 * Matches any local name that contains the text, so a name with extra characters before or after
 * it also passes.
 */
public boolean isSubmitObjectsRequest(Element submitrequest)
{
	String name = submitrequest.getLocalName();
	if(name.indexOf("SubmitObjectsRequest") != -1) return true;
	return false;
}

/**
 * Returns one clone per subscription whose query matches at least one submitted element, each
 * carrying the matched elements as a new SubmitObjectsRequest in notifE; expired subscriptions met
 * along the way are deleted from the database.
 */
public Vector<ihesubsC> filter(Element submitrequest,  HashMap idMap) throws Exception
{
	Vector<ihesubsC> foundsV = new Vector<ihesubsC>();
	if(!isSubmitObjectsRequest(submitrequest)) return foundsV;
	
	String folderID = _fetchFolderID(submitrequest);
	String patID = _fetchPatientID(submitrequest);
	
	// With both values empty there is nothing to match against, so the database is not touched.
	if((patID == null || patID.length() == 0) && (folderID== null || folderID.length() == 0))
	{
		log.debug("No patient ID / folder ID in submission found -> no dsub !");
		return foundsV;
	}
	synchronized(this)
	{
	// In-memory pre-check: the database is queried only when the patient ID, the folder ID or the
	// wildcard key is known.
	if(!subPatIDsH.containsKey( patID) && !subPatIDsH.containsKey( "*")  && !subPatIDsH.containsKey( folderID) )
	{
		log.debug("Sub: not filter found for pat:"+patID+" / folder:"+folderID+" map:"+subPatIDsH);
		return foundsV;
	}
	}

	// Runs only after the pre-check passes, rewriting IDs in the submission from idMap before the
	// XPath tests see it.
	new Tool().replaceIDs(submitrequest, idMap);

	SQLSubscribeHandl sqlsh = new SQLSubscribeHandl(this.Ident.get());
	Vector<ihesubsC> subFilterV = sqlsh.selectForPatientORnullORfolderID(patID, folderID);
	Vector<ihesubsC> deleteV = new Vector<ihesubsC>();
	Enumeration<ihesubsC> en = subFilterV.elements();
	while(en.hasMoreElements())
	{
		ihesubsC sub = en.nextElement();
		// createFilter appends into this vector, so it starts empty for each subscription.
		sub.xPathexpV = new Vector<XPathExpression>();

		if(_checkTerminationTime(sub.terminationTime))
		{
			log.debug("Time is over for :"+sub.subscribeID+" TerminationTime:"+sub.terminationTime);
			// Collected here and deleted after the loop; an expired subscription gets no
			// notification in this pass.
			deleteV.addElement(sub);
			continue;
		}

		// The returned value is not used here. The call fills xPathexpV, and it throws for a topic
		// that lacks its required parameters, which aborts the whole filter call.
		createFilter(sub.adquery, sub.xPathexpV, sub.topicExpression);

		String queryID = getStoredQueryID(sub.adquery);

		String elementName = null;
		
		// The stored query ID selects which element type of the submission is tested; two IDs map
		// to ExtrinsicObject and two map to RegistryPackage, and those two are told apart below.
		if("urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66".equals(queryID) ||
			"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d".equals(queryID))
		{
			elementName = "ExtrinsicObject";
		}else
		if("urn:uuid:9376254e-da05-41f5-9af3-ac56d63d8ebd".equals(queryID))
		{
			elementName = "RegistryPackage";
		}else
		if("urn:uuid:fbede94e-dbdc-4f6b-bc1f-d730e677cece".equals(queryID))
		{
			elementName = "RegistryPackage";
		}

		NodeList nl = submitrequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", elementName);
		// If the submission has no element of that type, this subscription cannot match and the
		// loop moves on to the next candidate.
		if(nl == null || nl.getLength() == 0) continue;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int len = nl.getLength();
		for(int i=0;i<len;i++)
		{
			Element exelement = (Element)nl.item(i);

			// For this query only packages carrying an identifier of the scheme _fetchFolderID
			// looks for are tested; for the next query only packages without one are tested.
			if("urn:uuid:9376254e-da05-41f5-9af3-ac56d63d8ebd".equals(queryID))
			{
				String tmp = _fetchFolderID(exelement);
				if(tmp == null || tmp.length() == 0) continue;
			}
			else if("urn:uuid:fbede94e-dbdc-4f6b-bc1f-d730e677cece".equals(queryID))
			{
				String tmp = _fetchFolderID(exelement);
				if(tmp != null && tmp.length() > 0) continue;
			}


			// Starts false, so a subscription whose query produced no expressions matches nothing.
			// Every expression must evaluate true: with three expressions where the second yields
			// false, the loop breaks and the element is skipped.
			Boolean found = false;
			
			log.debug("filter: xpath-elements:"+sub.xPathexpV.size());
			Enumeration<XPathExpression> expren = sub.xPathexpV.elements();
			while(expren.hasMoreElements())
			{
				XPathExpression expr = expren.nextElement();
				
				found = (Boolean)expr.evaluate(exelement ,XPathConstants.BOOLEAN );
				if(!found) break;
			}
			if(found)
			{
				byte[] data = SOAPRequestData.getElementAsByte(exelement);
				bout.write(data);
				bout.flush();
			}
		}
		// Holds the serialized bytes of every accepted element, back to back; an empty result
		// means no notification for this subscription.
		byte[] foundelements = bout.toByteArray();
		if(foundelements.length > 0)
		{
			ihesubsC subclone = sub.clone();
			log.debug("Create DSUB order:"+subclone.clNotifyUrl);
			log.debug("contains:"+new String(foundelements));
			
			// Wraps the matched elements in a SubmitObjectsRequest that declares rim on the list
			// element, then reparses it with the ident's DocumentBuilder so notifE is a DOM
			// element.
			StringBuffer sb = new StringBuffer();
			sb.append("<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0'>");
			sb.append("<rim:RegistryObjectList xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>");
			sb.append(new String(foundelements, "UTF-8"));
			sb.append("</rim:RegistryObjectList>");
			sb.append("</lcm:SubmitObjectsRequest>");

			ByteArrayInputStream bin = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			Document dc = Ident.get().getDocumentBuilder().parse(bin);

			subclone.notifE = dc.getDocumentElement();
			
			foundsV.addElement( subclone );
		}
	}
	// Each expired subscription is removed with its own handler on the caller's ident; if a delete
	// throws, the exception leaves the method and the result built so far is not returned.
	Enumeration<ihesubsC> edelen = deleteV.elements();
	while(edelen.hasMoreElements())
	{
		ihesubsC sub = edelen.nextElement();
		new SQLSubscribeHandl(this.Ident.get()).delete(sub.subscribeID);
	}
	log.debug("Found notificaton Nodes: "+foundsV);
	return foundsV;
}
}

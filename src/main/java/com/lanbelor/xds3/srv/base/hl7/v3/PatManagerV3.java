/*
 * Builds HL7 V3 messages as XML text and sends them over SOAP to the PIX manager, using the
 * domain, system ID, device ID, URL and domain indicator read from configuration in the
 * constructor. sendXDSDomainID sends a PRPA_IN201302UV02 registration that links a source patient
 * ID with the XDS domain. fetchXDSPatientID sends a PRPA_IN201309UV02 query and passes the reply
 * through _getXDSPatientID and _readPatientID, which return the XDS patient ID. Both send methods
 * turn a response that HL7Tool reports as failed into an exception. isXDSPatientID only compares a
 * patient ID's domain with the configured XDS domain.
 */
package com.lanbelor.xds3.srv.base.hl7.v3;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.DispatchTool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigCheck;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.util.Date;
import java.util.HashMap;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 *  Sends HL7 V3 PIX feeds and PIX queries to the configured PIX manager
 *  to register and resolve the xds patient IDs of this xds system.
 * */

public class PatManagerV3 {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC ident = null;
	private String systemid = null;;
	protected String pixDeviceID = null;
	protected String xdsdomain = null;
	protected String pixurl = null;
    protected String xdsDomainIndicator = null;
	private static final String HL7V3_NS = "urn:hl7-org:v3";
	
	
	public PatManagerV3 (IdentC ident) throws Exception
	{
		this.ident = ident;
		// All five values come from the ConfigManager entry for this ident; the two send methods
		// read them as fields, so later changes to the fields (as main makes) change the messages
		// sent.
		xdsdomain = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsdomainID);
		systemid = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.id);
		pixDeviceID = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.pixDeviceID);
		pixurl = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.pixManagerURL);
        // Unlike the other keys, this lookup passes a literal third argument to getConfigValue.
        xdsDomainIndicator = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.xdsDomainIndicator,"1.3.6.1.4.1.21998.3.1");
	}
	
	/**
	 * Manual run of one PIX query: config checking is switched off and the config directory system
	 * property is set before the constructor reads configuration.
	 */
	public static void main(String[] args) {
		try
		{
			ConfigCheck.setCheckDSOFF();
			
			System.setProperty("jboss.server.config.dir","/Users/sampleuser/spirit/jboss-as-7.1.1.Final/standalone/configuration");
			String sourcePatientID = "pre.13848795427022^^^&1.2.3.4.5.1.1000.901.1.1.3.1&ISO";
			
            PatManagerV3 mng = new PatManagerV3(IdentC.createCFGIdent("XDS3/C1"));
			// These assignments come after construction, so they replace the configured values
			// used by fetchXDSPatientID below.
			mng.xdsdomain = "1.2.3.4.5.1.1000.990.1";
			mng.pixDeviceID = "1.3.6.1.4.1.21367.2010.1.3.4.405";			
			mng.pixurl = "http://pix.example:8081/HL7V3/PIXManager";
            mng.xdsDomainIndicator = "1.3";
			
			mng.fetchXDSPatientID(sourcePatientID);
			
		}catch (Exception e)
		{
            sysLog.error(e);
		}
		// Runs after the try/catch, so the process exits whether the query succeeded or was logged
		// as an error.
		System.exit(0);
	}
	
	
	/**
	 * 
	 * @param patientID
	 * @return true : if the domain of the given patientID is the xds domain of this system.
	 * @throws Exception
	 */
	public boolean isXDSPatientID (String patientID)throws Exception
	{
		boolean stat = false;
		// Null or empty input throws instead of returning false.
		if (patientID == null || patientID.length() == 0)
			throw new Exception ("Missing patientID, can't identify domain");
		
		DispatchTool tool = new DispatchTool();
		String domain = tool.getDomain(patientID);
        // equals is called on the configured domain, so a null result from getDomain gives false.
        if (xdsdomain.equals(domain)) 
        	stat = true;
        return stat;
	}
	
	
    /** 
     * Send a PIX message to the PIX manager
     * @param sourcePatientID
     * @throws Exception
     */
     public void sendXDSDomainID(String sourcePatientID)throws Exception
     {
 	    DispatchTool tool = new DispatchTool();
 	    String queryid =""+(new Date()).getTime();
 	    // A new UUID for each message fills the message-level id element.
 	    String messageID = UUIDFactory.getInstance().newUUID().toString();
         
 		// The patient element carries two ids: the source domain and ID taken from sourcePatientID
 		// (escaped for the single-quoted attributes), and the domain indicator with the XDS domain
 		// as its extension.
 		StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>\n" + 
 				"<PRPA_IN201302UV02 \n" +
 				"\txmlns='urn:hl7-org:v3' "+"ITSVersion='XML_1.0'>\n"+		       
 				"\t<id root='"+messageID+"' />\n"+
 				"\t<creationTime value='"+(new Tool()).createDateTimestampNoFormat(0) +"' />\n"+
 				"\t<interactionId root='2.16.840.1.113883.1.6' extension='PRPA_IN201302UV02' />\n"+
 				"\t<processingCode code='P' />\n"+
 				"\t<processingModeCode code='I' />\n"+
 				"\t<acceptAckCode code='AL' />\n"+
 				"    <receiver typeCode='RCV'>\n" +
 				"        <device classCode='DEV' determinerCode='INSTANCE'>\n" +
 				"            <id root='"+pixDeviceID+"'/>\n" +
 				"        </device>\n" +
 				"    </receiver>\n"+ 
 				"    <sender typeCode='SND'>\n" +
 				"        <device classCode='DEV' determinerCode='INSTANCE'>\n" +
 				"            <id root='"+systemid+"'/>\n" +
 				"        </device>\n" +
 				"    </sender>\n"+
 				"\t<controlActProcess classCode='CACT' moodCode='EVN'>\n"+
 				"       <reasonCode code='OVERLAY'/>\n"+
 				"\t\t<subject typeCode='SUBJ'>\n"+
 				"\t\t\t<registrationEvent classCode='REG' moodCode='EVN'>\n"+
 				"\t\t\t\t<id nullFlavor='NA' />\n"+
 				"\t\t\t\t<statusCode code='active' />\n"+
 				"\t\t\t\t<subject1 typeCode='SBJ'>\n"+
 				"\t\t\t\t\t<patient classCode='PAT'>\n"+
 				"\t\t\t\t\t\t<id root='"+_escapeXml(tool.getDomain(sourcePatientID))+"' extension='"+_escapeXml(tool.getID(sourcePatientID))+"' />\n"+
 				"\t\t\t\t\t\t<id root='"+xdsDomainIndicator+"' extension='"+xdsdomain+"' />\n"+
 				"\t\t\t\t\t\t<statusCode code='active' />\n"+
 				"\t\t\t\t\t\t<patientPerson/>\n"+
 				"\t\t\t\t\t</patient>\n"+
 				"\t\t\t\t</subject1>\n"+
 				"\t\t\t</registrationEvent>\n"+
 				"\t\t</subject>\n"+
 				"\t</controlActProcess>\n"+
 				"</PRPA_IN201302UV02>");

 		long time = System.currentTimeMillis();
 		// The SOAP action string matches the interaction PRPA_IN201302UV02 named in the message
 		// body.
 		SOAPMessage response =  (new Tool()).sendSOAPMessage(ident, sb, true,
 					pixurl, "urn:hl7-org:v3:PRPA_IN201302UV02",null,false,null);
 		
 		sysLog.debug("Used Time for PIX notificaion:"+ (System.currentTimeMillis()-time));
 		// Only the first SOAP body element is checked; a successful reply produces no return
 		// value.
 		SOAPElement e = (new DispatchTool()).getFirstSoapBodyElement(response);

 		boolean stat = HL7Tool.isResponseSucess(e);
 		if (stat == false)
 		{
 			String errorTxt = HL7Tool.getErrorText(e); 
 			throw new Exception ("PIX Error: request failed. reason:"+errorTxt);
 		}
 		
 		
     }
 	
	 public String fetchXDSPatientID(String sourcePatientID)throws Exception
	 {
		sysLog.debug("fetchXDSPatientID sourcePatientID:"+sourcePatientID);
	    DispatchTool tool = new DispatchTool();
	    // The current time in milliseconds becomes the queryId extension, so queries started in
	    // different milliseconds get different IDs.
	    String queryid =""+(new Date()).getTime();
	    String messageID = UUIDFactory.getInstance().newUUID().toString();
        
		// The dataSource parameter carries the XDS domain as its root; the source ID is split by
		// DispatchTool into root and extension, as in the registration message.
		StringBuffer sb = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>\n" + 
				"<PRPA_IN201309UV02  xmlns='urn:hl7-org:v3'\n"+       
				" ITSVersion='XML_1.0'>\n"+
				"    <id root='"+messageID+"'/>\n"+
				"    <creationTime value='"+(new Tool()).createDateTimestampNoFormat(0) +"'/>\n"+
				"    <interactionId root='2.16.840.1.113883.1.6' extension='PRPA_IN201309UV02'/>\n"+
				"    <processingCode code='P'/>\n"+
				"    <processingModeCode code='T'/>\n"+
				"    <acceptAckCode code='AL'/>\n"+
				"    <receiver typeCode='RCV'>\n" +
				"        <device classCode='DEV' determinerCode='INSTANCE'>\n" +
				"            <id root='"+pixDeviceID+"'/>\n" +
				"        </device>\n" +
				"    </receiver>\n" + 
				"    <sender typeCode='SND'>\n" +
				"        <device classCode='DEV' determinerCode='INSTANCE'>\n" +
				"            <id root='"+systemid+"'/>\n" +
				"        </device>\n" +
				"    </sender>\n"+
				"    <controlActProcess classCode='CACT' moodCode='EVN'>\n"+
				"        <code code='PRPA_TE201309UV02' codeSystem='2.16.840.1.113883.1.6'/>\n"+
				"        <queryByParameter>\n"+
				"            <queryId root='1.2.840.114350.1.13.99999.4567.34' extension='"+queryid+"'/>\n"+
				"            <statusCode code='new'/>\n"+
				"            <responsePriorityCode code='I'/>\n"+
				"            <parameterList>\n"+
				"                <patientIdentifier>\n"+
				"                    <value root='"+_escapeXml(tool.getDomain(sourcePatientID))+"' extension='"+_escapeXml(tool.getID(sourcePatientID))+"'/>\n"+
				"                    <semanticsText>Patient.Id</semanticsText>\n"+
				"                </patientIdentifier>\n"+
				"                <dataSource>\n"+
				"                    <value root='"+xdsdomain+"'/>\n"+
				"                    <semanticsText>DataSource.Id</semanticsText>\n"+
				"                </dataSource>\n"+
				"            </parameterList>\n"+
				"        </queryByParameter>     \n"+
				"    </controlActProcess>\n"+
				"</PRPA_IN201309UV02>");

		long time = System.currentTimeMillis();
		SOAPMessage response =  (new Tool()).sendSOAPMessage(ident, sb, true,
					pixurl, "urn:hl7-org:v3:PRPA_IN201309UV02",null,false,null);
		
		sysLog.debug("Used Time for PIX query:"+ (System.currentTimeMillis()-time));
		// Parsing and failure checking both happen in _getXDSPatientID, so callers get either an
		// ID or an exception.
		return _getXDSPatientID(response);
	 }
	 
	 
	 
		/**
		 * The failure check comes before _readPatientID, so an error reply raises the PIX error
		 * text rather than a missing-patient message.
		 */
		private String _getXDSPatientID(SOAPMessage response) throws Exception
		{
			SOAPElement e = (new DispatchTool()).getFirstSoapBodyElement(response);

			boolean stat = HL7Tool.isResponseSucess(e);
			if (stat == false)
			{
				String errorTxt = HL7Tool.getErrorText(e); 
				throw new Exception ("PIX Error: request failed. reason:"+errorTxt);
			}
			String xdspatid= _readPatientID(e);
            System.out.println("XDs Patient ID:"+xdspatid);
			return xdspatid;
		}
		
		/**
		 * Takes the first HL7 V3 patient element below source and requires classCode PAT and
		 * exactly one id child with both root and extension. Example: a single child id with
		 * root='1.2.3' and extension='X7' returns "X7^^^&1.2.3&ISO".
		 */
		private String _readPatientID(Element source) throws Exception
		{
			HashMap<String,String> map = new HashMap<String,String>();
			
			Element patient = _getElement(source, HL7V3_NS, "patient");
			if (patient == null)
				throw new Exception ("PIX Error: no patient Element returned !");
			
			String classcode = patient.getAttribute("classCode");
			if ("PAT".equals(classcode) == false)
				throw new Exception ("PIX Error: ClassCode for Patient Element is not 'PAT' ("+classcode+")!");
			
			
			// Index 0 is the first id child; index 1 below is the second, used only to detect a
			// second ID.
			String patRoot = _getChildElementValue(patient, "id", "root", 0);
			String patExtension = _getChildElementValue(patient, "id", "extension", 0);
			
			String tmppatRoot = _getChildElementValue(patient, "id", "root", 1);
			String tmppatExtension = _getChildElementValue(patient, "id", "extension", 1);

			// getAttribute returns an empty string for a missing attribute, so the empty checks
			// cover absent attributes as well as empty ones.
			if (patRoot == null || patRoot.length() == 0)
				throw new Exception ("PIX Response: patient.root value is empty !");
			if (patExtension == null || patExtension.length() == 0)
				throw new Exception ("PIX Query Result: patient.extension value is empty !");

			// A non-empty root or extension on a second id child is treated as more than one ID
			// and rejected.
			if (tmppatRoot != null && tmppatRoot.length() > 0)
				throw new Exception ("PIX Response: got more than one Patient ID  ("+_buildErrorForPatID (patRoot, patExtension, tmppatRoot, tmppatExtension)+")!");
			if (tmppatExtension != null && tmppatExtension.length() > 0)
				throw new Exception ("PIX Response: got more than one Patient ID  !("+_buildErrorForPatID (patRoot, patExtension, tmppatRoot, tmppatExtension)+")");
			
			// Rebuilds the ID in the same ID^^^&root&ISO layout as the input passed to
			// fetchXDSPatientID.
			return patExtension+"^^^&"+patRoot+"&ISO";
		}
		
		private String _buildErrorForPatID (String patRoot, String patExtension, String tmppatRoot, String tmppatExtension)
		{
			
			return " root:"+patRoot+" extension:"+patExtension+" / root:"+tmppatRoot+" extension:"+tmppatExtension;
		}
		/**
		 * getElementsByTagNameNS searches all descendants, so the first match in document order is
		 * returned, or null if there is none.
		 */
		private Element _getElement(Element source,String ns, String elemName)
		{
			NodeList nl = source.getElementsByTagNameNS(ns, elemName);
			if (nl == null || nl.getLength() == 0)
				return null;
			return (Element)nl.item(0);
		}
		/**
		 * Looks only at direct children and strips any namespace prefix, so "hl7:id" matches "id";
		 * returns null when fewer than pos+1 matching children exist.
		 */
		private String _getChildElementValue(Element source,String elemName, String attribName, int pos)
		{
			NodeList nl = source.getChildNodes();
			if (nl == null || nl.getLength() == 0)
				return null;
			int len = nl.getLength();
			int cnt = 0;
			for (int i = 0; i < len; i++) 
			{
				// skip text and other non-element child nodes
				if (!(nl.item(i) instanceof Element))
					continue;
				Element e = (Element)nl.item(i);
				String name = e.getNodeName();
				if (name.indexOf( ":") != -1)
					name = name.substring(name.indexOf( ":") +1);
				if (name.equals(elemName))
				{
					// cnt counts matching elements only; with pos 1, the first id child increments
					// cnt to 1 and the second is returned.
					if (cnt == pos)
						return e.getAttribute(attribName);
					else
						cnt++;
				}
					
			}
			return null;
		}
		
		// escapes a value for use inside a single-quoted XML attribute
		private String _escapeXml(String value)
		{
			if (value == null)
				return null;
			// "&" is replaced first so entities added by the later replacements are not escaped
			// again: "a<b" gives "a&lt;b", whereas replacing "&" last would turn it into
			// "a&amp;lt;b".
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("'", "&apos;").replace("\"", "&quot;");
		}
}

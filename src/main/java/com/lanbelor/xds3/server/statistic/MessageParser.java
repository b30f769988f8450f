/*
 * Turns an XML message into statistic records using XPath expressions configured per action, and
 * keeps reusable parsers in a per-action pool. A caller takes a parser with checkout, which binds
 * the document, id map and request address, then calls parse. The caller returns the parser with
 * checkin, which first recompiles the expressions if the configuration changed meanwhile. _init
 * finds a config prefix for the action and compiles one expression per known key into xpathH, or
 * into xpathGroupH when the pattern starts with the prefix followed by ".group,". _parse builds
 * one record of message-wide values and counts, then adds one record per node matched by the
 * "group" expression, each merged with those values.
 */
package com.lanbelor.xds3.server.statistic;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageParser
{
	private final static SysOut sysLog = SysOut.getInstance( "XDS3" );

	/**
	 * Pool of idle parsers keyed by the action as passed in, with colons; checkout and checkin
	 * read and change it under the class lock.
	 */
	private static HashMap<String,Vector<MessageParser>> containerH = new HashMap<String,Vector<MessageParser>>();
	private HashMap<String,XPathExpression> xpathH = new HashMap<String,XPathExpression>();
	/**
	 * Expressions evaluated relative to each group node rather than to the whole document.
	 */
	private HashMap<String,XPathExpression> xpathGroupH = new HashMap<String,XPathExpression>();
	private XPath xpath = null;
	
	private Document doc = null;
	/**
	 * Optional map from a group-extracted value to the value to record in its place.
	 */
	private HashMap idMap = null;
	private String action = null;
	private String requestAddress = null;
	/**
	 * Set by this parser's config listener and cleared by reinit; checked when the parser is
	 * returned.
	 */
	private boolean cfgchanged = false;
	
	private MessageParser(String action) throws Exception
	{
		this.action = action;
		_init( action );		
		Config.getInstance().addListener(new ConfigListener(){
			public void configChanged() 
			{
				cfgchanged=true; 
			}
		});  
	}
	
	public boolean hasCFGchanged()
	{
		return cfgchanged;
	}
	
	/**
	 * Recompiling overwrites entries key by key but does not empty xpathH or xpathGroupH, so a key
	 * removed from the configuration keeps its earlier expression.
	 */
	public void reinit()
	{
		cfgchanged=false;
		sysLog.debug( "renew MessageParser -> cfg changed" );
		try{ _init(action);}
		catch (Exception e)
		{ sysLog.debug( e );}
	}
	
	private void _setValues( HashMap idMap, Document doc,
		String requestAddress )
	{
		this.doc = doc;
		this.requestAddress = requestAddress;
		this.idMap = idMap;
	}
	
	public synchronized static MessageParser checkout( HashMap idMap,
		Document doc, String action, String requestAddress ) throws Exception
	{
		// The first checkout for an action creates its pool, so checkin always finds one for a
		// parser that came from here.
		Vector<MessageParser> v = containerH.get( action );
		if( v == null )
		{
			v = new Vector<MessageParser>();
			containerH.put( action, v );
		}
	
		MessageParser mp = null;
		if( v.size() > 0 )
		{
			// Reuses the oldest idle parser; otherwise a new one is built, and it registers its
			// own config listener.
			mp = v.elementAt( 0 );
			v.remove( 0 );
		}
		if( mp == null ) 
			mp = new MessageParser( action );
		mp._setValues( idMap, doc, requestAddress );
		return mp;
	}
	
	public String getAction()
	{
		return action;
	}
	
	/**
	 * The parser must not be used after checkin, since a later checkout may bind it to another
	 * document.
	 */
	public synchronized static void checkin( MessageParser mp )
	{
		if(mp.hasCFGchanged())
			mp.reinit();
		   
		containerH.get( mp.getAction() ).addElement( mp );
	}
	
	public static void toSring()
	{
		Iterator<String> it = containerH.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			System.out.println( key + " -> " + containerH.get( key ).size() );
		}
	}
	
	private String _getPrefixForAction( String action )
	{
		String prefix = Config.getInstance().getCfgValue( action );
		
		System.out.println( "prefix (" + prefix + ") for action (" + action
			+ ")" );
		
		return prefix;
	}
	
	private boolean _init( String action ) throws Exception
	{
		if( action == null ) return false;
		// Config keys use underscores, e.g. "urn:ihe:iti:2007:RegistryStoredQuery" is looked up as
		// "urn_ihe_iti_2007_RegistryStoredQuery"; the field action keeps the colon form.
		action = action.replace( ":", "_" );
		String prefix = _getPrefixForAction( action );
		// With no prefix both maps stay empty, and parse then returns the caller's vector
		// unchanged.
		if( prefix == null ) return false;
		
		xpath = XPathFactory.newInstance().newXPath();
		myNamespaceContext nsc = new myNamespaceContext();
		xpath.setNamespaceContext( nsc );
		
		_readConfigValue( prefix, "group" );
		_readConfigValue( prefix, "requestAddress" );
		_readConfigValue( prefix, "reportingSource" );
		_readConfigValue( prefix, "source" );
		_readConfigValue( prefix, "patientID" );
		_readConfigValue( prefix, "sourcePatientID" );
		_readConfigValue( prefix, "documentType" );
		_readConfigValue( prefix, "facilityType" );
		_readConfigValue( prefix, "documentID" );
		_readConfigValue( prefix, "udef1" );
		_readConfigValue( prefix, "udef2" );
		_readConfigValue( prefix, "messID" );
		return true;
	}
	
	private void _readConfigValue( String prefix, String key )
		throws Exception
	{
		// Example: with prefix P and key documentID, the setting P.documentID is read. A value
		// "P.group,./@id" compiles "./@id" into xpathGroupH; any other value goes into xpathH.
		String pattern = Config.getInstance().getCfgValue(
			prefix + "." + key );
		if( pattern == null || pattern.length() == 0 ) return;
		
		try
		{
			XPathExpression exp;
			String tmp = prefix + ".group,";
			if( pattern.startsWith( tmp ) )
			{
				exp = xpath.compile( pattern
					.substring( tmp.length() ) );
				xpathGroupH.put( key, exp );
			}
			else
			{
				exp = xpath.compile( pattern );
				xpathH.put( key, exp );
			}
		}
		catch (Exception e)
		{ e.printStackTrace();}
	}
	
	public Vector<ReportData> parse( Vector<ReportData> rpV, int numdocs,
		int numassoc, int numrp, double utime ) throws Exception
	{
		return _parse( rpV, numdocs, numassoc, numrp, utime );
	}

	/**
	 * Counts rim elements anywhere below the root; a non-zero count of xds-b DocumentRequest
	 * elements replaces the ExtrinsicObject count as numdocs.
	 */
	private void _parseCount( Element root, ReportData datarp)
		throws Exception
	{
		try
		{
			String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
			NodeList node_list = root.getElementsByTagNameNS( nsp,"ExtrinsicObject");
			if( node_list != null ) datarp.setNumDocs( node_list.getLength() );
			
			node_list = root.getElementsByTagNameNS( nsp,"Association");
			if( node_list != null ) datarp.setNumAssoc( node_list.getLength() );
               
			node_list = root.getElementsByTagNameNS( nsp,"RegistryPackage");
			if( node_list != null ) datarp.setNumRP( node_list.getLength() );
			
			nsp = "urn:ihe:iti:xds-b:2007";
			node_list = root.getElementsByTagNameNS( nsp,"DocumentRequest");
			if( node_list != null && node_list.getLength()>0)
				datarp.setNumDocs( node_list.getLength() );
		}
		catch (Exception e)
		{ sysLog.error( e ); }
	}

	private Vector<ReportData> _parse( Vector<ReportData> rpV,
		int numdocs, int numassoc, int numrp, double utime ) throws Exception
	{
		// Without document-level expressions nothing is added, even if group expressions exist.
		if( xpathH.size() == 0 ) return rpV;
		sysLog.debug("Statistic _parse 1)");
		// Twelve digits at minute precision, which the dtstamp column and the tstart and tstop
		// arguments of the report function compare as strings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String timestamp = sdf.format( new java.util.Date() );
      ReportData datarp = new ReportData();      
      
      datarp.setValue("requestAddress", requestAddress);
		datarp.setValue("timestamp", timestamp);
		datarp.setValue("event", action);
		datarp.setUsedtime(utime);
      
		sysLog.debug("Statistic _parse 2)");
		// These query actions take their counts from the caller; every other action counts
		// elements in the bound document.
		if("urn:ihe:iti:2007:RegistryStoredQuery".equals(action) ||
		   "urn:ihe:iti:2007:CrossGatewayQuery".equals(action) ||
		   "urn:ihe:iti:2009:MultiPatientStoredQuery".equals(action))
		{
			datarp.setNumAssoc( numassoc );
			datarp.setNumDocs( numdocs );
			datarp.setNumRP ( numrp );
		}
		else 
			_parseCount( doc.getDocumentElement(), datarp );
		
		sysLog.debug("Statistic _parse 3)");
		Iterator<String> it = xpathH.keySet().iterator();
		while( it.hasNext() )
		{
			String key = it.next();
			// The group expression yields nodes rather than a value and is used below.
			if( key.startsWith( "group" ) ) continue;
			XPathExpression exp = xpathH.get( key );
			String value = exp.evaluate( doc );
			if( value != null && value.length() > 0 )
				datarp.setValue( key, value );
		}
		
		sysLog.debug("Statistic _parse 4)");
		XPathExpression group_exp = xpathH.get( "group" );
		if( group_exp != null )
		{
			NodeList nl = ( NodeList ) group_exp.evaluate( doc,
				XPathConstants.NODESET );
			// No records are added when the group expression matches nothing or is not configured.
			for( int i = 0; i < nl.getLength(); i++ )
			{
				ReportData rp = new ReportData();
				it = xpathGroupH.keySet().iterator();
				while( it.hasNext() )
				{
					String key = it.next();
					XPathExpression exp = xpathGroupH.get( key );
					String value = exp.evaluate( nl.item( i ) );
         		if( value != null && value.length() > 0)
                {
         			// Example: if idMap maps the extracted value "x" to "y", the record stores
         			// "y".
         			String tmp = idMap != null ?
         				( String ) idMap.get( value ) : null;
         			if( tmp != null ) value = tmp;
         			rp.setValue( key, value );
               }
				}
				sysLog.debug("Statistic _parse start merge");
				// merge copies the message-wide fields over the group ones, so the message-wide
				// value wins on a shared key; it also sets the counts and time.
				rp.merge( datarp );
				sysLog.debug("Statistic _parse stop merge");
				rpV.addElement( rp );
			}
		}
		sysLog.debug("Statistic _parse 5)");
		return rpV;
	}
}

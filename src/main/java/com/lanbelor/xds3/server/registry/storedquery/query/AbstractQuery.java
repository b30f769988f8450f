/*
 * Base class for stored-query translators. They turn a parameter map into SQL fragments with
 * positional bind values, or into XPath filter strings, and they label the objects found in result
 * documents. Subclasses fill queryParams and implement _parse and _parseXpath by calling the
 * protected builders. Each builder appends joins to sqlFrom and conditions to sqlWhere, and adds
 * every bound value to prepareStmtQueryParamsL in the same order as the "?" placeholders it
 * writes. getSQLQuery and getXPathExpression run the parse once and cache the result. Static
 * helpers normalize incoming parameters first, splitting "code^^scheme" values into separate code
 * and scheme entries.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.statistic.myNamespaceContext;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.lanbelor.xds3.srv.base.exception.XDSException;
import com.lanbelor.xds3.srv.base.xds.query.StoredQueryKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractQuery {
	
	protected final static SysOut sysLog = SysOut.getInstance("XDS3");
	
	/**
	 * Raw parameter map read by getONEMatchingAndValue. Repeated values of one parameter sit under
	 * key, key#0#, key#1# and so on, which is the layout getMatchingAndValue walks.
	 */
	protected HashMap queryParams = null;
	
	
	//after parsing finish the results are in this fields
	protected PrepareSQLData[] sqlStmt = null;
	/**
	 * Null means not yet parsed. The getters return null both for null and for an empty array, so
	 * callers cannot tell "no filter" from "nothing produced".
	 */
	protected XPathExpression[] xpathExpression = null;
	
	/**
	 * Builders append conditions that begin with " and"/" AND" and FROM entries that begin with
	 * ",". The caller must therefore place them after a base table and an initial WHERE condition.
	 */
	protected StringBuffer sqlWhere = new StringBuffer();
	protected StringBuffer sqlFrom = new StringBuffer();
	
	protected String queryID = "";
	
	private String returnType = "";
	private String home = "";
	
	private String returnComposedObjects="";
	
	protected boolean isAssoc = false;
	
	protected XPath xpath = null;
	
	
	/**
	 * -1 marks "not set"; only the getters and setters touch these here.
	 */
	protected int startIndex = -1;
	protected int maxResults = -1;
	protected int metadataLevel = 1; // 1== lightweight metadata , 2== full Metadata

	/**
	 * Positional bind values: entry n feeds the n-th "?" across sqlWhere as built so far. Anything
	 * appended to sqlWhere without also adding its values here shifts every later binding.
	 */
	protected List prepareStmtQueryParamsL = new ArrayList();
	
	protected IdentC ident;
	
	
	
	/**
	 * Returns true as soon as any rim:Classification descendant, at any depth, carries the given
	 * classificationNode value. An element with no classifications yields false.
	 */
	protected boolean _isFolder(Element rpel) {
		NodeList list = rpel.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
        int len = list.getLength(); 
        for (int i = 0; i<len; i++) {
        	Element el = (Element)list.item(i);
        	String classificationNode = el.getAttribute("classificationNode");
        	if ("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2".equals(classificationNode)) {
        		return true;
        	}
        }
		return false;
	}
	
	//IN Maximal Anzahl der Values als Defaultwert
	private int getMaxINCnt() {
		// Reads the per-ident limit for IN lists. A missing entry falls back to "1000", and a
		// non-numeric entry is logged and also yields 1000, so this never throws.
		int maxCNT=1000;
		try {
			String maxCNTS = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.queryallAssocPackageCnt, "1000");
			maxCNT = Integer.parseInt(maxCNTS);
		}catch(Exception e) {
			maxCNT = 1000;
			sysLog.error(e);
		}
		return maxCNT;
	}
	
	
	
	/**
	 * Swaps in a new list instead of clearing the old one, so a list already returned by
	 * getPrepareStmtQueryParamsList keeps its values.
	 */
	public void removePrepareStmtQueryParamsList() {
		prepareStmtQueryParamsL = new ArrayList();
	}

	
	public  List getPrepareStmtQueryParamsList() {
		return prepareStmtQueryParamsL;
	}
	
	
	//hash map of result IDs of passed result document
	public HashMap<String, String>  getResultIDsArray(Document results, String returnType) throws Exception {
		// Maps each ExtrinsicObject id to "EX" and each RegistryPackage id to a label chosen from
		// its identification scheme. Ids are map keys, so a repeated id keeps only the label from
		// the last put, and package labels overwrite an equal ExtrinsicObject id.
		HashMap<String, String>ids = new HashMap<String, String>();
		String myString = new String();
		NodeList list = results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExtrinsicObject");
        int len = list.getLength(); 
        for (int i = 0; i<len; i++) {
        	Element el = (Element)list.item(i);
        	String id = el.getAttribute("id");
        	ids.put(id, "EX");
        }
        list = results.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryPackage");
        len = list.getLength(); 
        for (int i = 0; i<len; i++) {
        	Element el = (Element)list.item(i);
        	String id = el.getAttribute("id");
        	//check for a sub type
        	String patIdScheme = _getPatientIdIdentificationScheme(el);
        	// Packages carrying neither scheme, for which the helper returns null, get an empty
        	// label rather than no entry.
        	if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equalsIgnoreCase(patIdScheme)) {
        		ids.put(id, "SUB");
        	}else if  ("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equalsIgnoreCase(patIdScheme)) {
        		ids.put(id, "FOL");
        	}else {
        		ids.put(id, myString);
        	}
        }
        return ids;
	}
	
	
	/**
	 * Scans the ExternalIdentifier descendants in document order and returns the first
	 * identificationScheme equal to either of the two accepted values. It returns null when none
	 * match, including when there are no identifiers at all.
	 */
	private String _getPatientIdIdentificationScheme(Element element) {
		NodeList list = element.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
		int cnt = list.getLength();
		for (int i=0; i<cnt; i++) {
			Element el = (Element)list.item(i);
			String patIDScheme = el.getAttribute("identificationScheme");
			if ("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446".equals(patIDScheme)) {
				return patIDScheme;
			}
			if ("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a".equals(patIDScheme)) {
				return patIDScheme;
			}
		}
		return null;
	}
	
	public void checkCodeAndScheme(String[] code, String[] scheme, String label  ) throws Exception {
		// Code without scheme passes, and scheme without code fails. When both are given, element
		// 1 of each must split into the same number of comma tokens, and the arrays must have
		// equal length. For example, code[1]="('a','b')" against scheme[1]="('s1')" gives 2 versus
		// 1 and throws.
		boolean stat = true;

		if (scheme == null && code == null) {
			stat = true;
		}else if (scheme == null && code != null) {
			stat = true;
		}else if (code == null && scheme != null) {
			stat = false;
		}else {
			StringTokenizer st = new StringTokenizer(code[1], ",");
			int codecnt = st.countTokens();
			 st = new StringTokenizer(scheme[1], ",");
			int schemecnt = st.countTokens();
 
			if (codecnt != schemecnt) {
				stat = false;
			}
			if (code.length != scheme.length) {
				stat = false;
			}
		}
		 
		if (stat == false) {
			throw new Exception(label+" Wrong Code and Scheme must have the same Count!");
		}
	}
	
	
	public static int DOCUMENT_RT = 1;
	public static int REGISTRY_PACKAGE_RT= 3;
	public static int ASSOC_RT= 5;
	
	public void setIdent(IdentC ident) {
		this.ident = ident;
	}
	
	//abstract methods

	abstract public void setParameters(HashMap parameters) ;
	
	abstract public void setQueryID(String queryId) ;
	
	abstract protected void _parseXpath(Element result) throws Exception;

	abstract protected void _parse(Document result) throws Exception;
	
	//mit Extension
	abstract protected void _parse(HashMap<String, String> resultIDsH, Document result) throws Exception;

	//call for setting IDs
	abstract protected void _init();
	
	abstract public int getResultType();

	
	//Implementation of abstract methods

	public AbstractQuery() {
		// _init runs before any subclass field initializers. A value it assigns to a subclass
		// field that has its own initializer is overwritten once this constructor returns.
		_init();
		NamespaceContext nsc=new myNamespaceContext();
		xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(nsc);
	}
	
	/**
	 * Only level 2 counts as active; 1 and any other value give false.
	 */
	public boolean isMetadataLevelActive() throws Exception {
		if (metadataLevel == 1) return false;
		if (metadataLevel == 2) return true;
		
		return false;
	}
	
	public boolean isAssocQuery() {
		return this.isAssoc;
	}



	public void setMetadataLevel(int metadataLevel) {
		this.metadataLevel = metadataLevel;
	}

	
	public XPathExpression[] getXPathExpression(Element result) throws Exception {
		// Parses at most once per instance. Later calls return the cached array even if a
		// different result element is passed.
		if (xpathExpression == null) {
			_parseXpath(result);
		}
		
		if (xpathExpression == null || xpathExpression.length ==0) {
			return null;
		}else {
		    
			return xpathExpression;
		}
	}
	
	public PrepareSQLData[] getSQLQuery(HashMap<String, String> resultIDsH, Document result) throws Exception {
		// As with the XPath getter, the first call fixes sqlStmt, and both getSQLQuery overloads
		// share it. Whichever overload runs first decides which _parse variant produced the
		// statements.
		if (sqlStmt == null) {
			_parse(resultIDsH, result); //extension
		}
		
		if (sqlStmt == null || sqlStmt.length ==0) {
			return null;
		}else {
			return sqlStmt;
		}
	}
	
	public PrepareSQLData[] getSQLQuery(Document result) throws Exception {
		if (sqlStmt == null) {
			_parse(result); //standard
		}
		
		if (sqlStmt == null || sqlStmt.length ==0) {
			return null;
		}else {
		    
			return sqlStmt;
		}
	}
	
	
	//Erzeugt für Einzelaktion (Registry Lookup) den Special V3 SQL aufruf
	public String createV3Message(String sql) {
		String startMaxtxt = "";
		// "&" is replaced first so that the entities produced by the following replacements are
		// not escaped a second time.
		sql = sql.replaceAll("&", "&amp;");
		sql = sql.replaceAll("<", "&lt;");
		sql = sql.replaceAll(">", "&gt;");
		sql = sql.replaceAll("\"", "&quot;");
		
		String mess = 
		"<AdhocQueryRequest xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0' xmlns:query='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0'  " +
		"xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'  " + startMaxtxt + "> "+
		"<ResponseOption returnType = 'LeafClass' returnComposedObjects='"+this.getReturnComposedObjects()+"'/> " + 
		"<rim:AdhocQuery id='test'> "+
		"<rim:QueryExpression queryLanguage='urn:oasis:names:tc:ebxml-regrep:QueryLanguage:SQL-92'> " + sql + " </rim:QueryExpression> "+
		"</rim:AdhocQuery> " +
		"</AdhocQueryRequest> ";	
		return mess;	
	}
	
	
	public String getReturnComposedObjects() {
		// An unset or empty value is sent as "true" in the ResponseOption attribute.
		if (this.returnComposedObjects == null || this.returnComposedObjects.length() == 0) {
			return "true";
		}else {
		    return this.returnComposedObjects;
		}
	}
	
	public void setReturnComposedObjects(String returnComposedObjects) {
			this.returnComposedObjects = returnComposedObjects;
	}
	
	
	public String getReturnType() {
		return returnType;
	}
	
	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}
	
	public void setHomeID(String home) {
		this.home=home;
	}
	
	public String getHomeID() {
		return home;
	}
	
	private boolean _isAuthorPersonCaseInsensitive() throws Exception {
		String caseIns = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.useAuthorPersonCaseInsensitive, "false");
		
		return "true".equalsIgnoreCase(caseIns);
	}
	
	
	//author person search on the authorPerson slot of the author classification
	protected void _createAuthorPerson(String tabname, String[] val, String  scheme) throws Exception {
		
		// Adds one join to a Classification aliased author and its authorPerson Slot aliased ap,
		// so a second call in the same query would repeat those aliases. Values are ORed inside
		// one parenthesized group.
		boolean toUpper = _isAuthorPersonCaseInsensitive();
		
		sqlFrom.append(",Classification author, Slot ap");
		sqlWhere.append(" and "+tabname+".id = author.classifiedObject AND " +
				" author.classificationScheme "+_setParams(scheme)+" AND " +
				" ap.parent = author.id AND ap.name_ "+_setParams("authorPerson")+" AND (");
		String t = "";
		// Delimiters are returned as tokens, so commas inside a quoted value can be glued back
		// together. For ('Smith, John','Doe%') the tokens are "('Smith", ",", " John'", ",",
		// "'Doe%')".
		StringTokenizer st = new StringTokenizer(val[1],",", true);
		while(st.hasMoreTokens()) {

			String tmp = st.nextToken();
			// Tokens accumulate until one ends with a quote or ")". The first value becomes
			// 'Smith, John'. The second starts as ",'Doe%')", loses its leading comma and then its
			// parentheses.
			t = t.concat(tmp);
			
			//!! OR Operator !!!
			if (tmp.endsWith("'") || tmp.endsWith(")")) {
				
				if (t.charAt(0)==',') {
					t=t.substring(1); //skip ","
				}
				
				t=t.replace("(", "");
				t=t.replace(")", "");
				
				
				
				String mode = "=";
				// Either wildcard switches the comparison to like. The value is bound unchanged,
				// so "*" reaches the database as written.
				if (t.indexOf("%") != -1  || t.indexOf("*") != -1) {
					mode = "like";
				}
				
				
				if (toUpper) {
			       sqlWhere.append(" UPPER(ap.value) "+mode+" ? ");
			       t = t.toUpperCase();
				}else {
				   sqlWhere.append(" ap.value "+mode+" ? ");
			    }
				// Called for its side effect only. It strips one outer quote pair and binds, for
				// example, Smith, John or, in case-insensitive mode, SMITH, JOHN.
				_setParams(t);
				
				if (st.hasMoreTokens()) {
					sqlWhere.append(" or ");
				}
				t = "";
			}
		}
		
		sqlWhere.append(") ");
	}
	
	
	//special for TIME
	//FT= From Time
	protected void _createTime(String ft, String tt, String tabl, boolean isOnDemandQuery, String tabname) {
		
		String name = tabl;
		
		// The slot alias is "a" plus the slot name, and the bare name is what gets bound to name_.
		// Each time slot therefore needs a distinct name within one query.
		tabl = "a"+tabl;
		
		sqlFrom.append(",Slot "+tabl);
		String sql_f = "";
		String sql_t = "";
		String sql = "";
		
		if (ft != null && ft.length() >0) {
			sql_f = tabl+".value >= ? ";
		}
		if (tt != null && tt.length() >0) {
			sql_t = tabl+".value < ? ";
		}
		
		if (sql_f.length() > 0 && sql_t.length()>0) {
			sql = " AND ";
		}
		String tmps = "";
		if (isOnDemandQuery) {
			tmps = "(";
		}
		// The slot name is bound inside this append, before ft and tt below, which matches
		// placeholder order. With only ft set this gives "aX.value >= ?". With both set it gives
		// "aX.value >= ? AND aX.value < ?", a half-open range.
		sqlWhere.append(" AND "+tabl+".parent = "+tabname+".id  "+" and "+tabl+".name_ "+_setParams(name)+" and " +tmps+" ("+sql_f+sql+sql_t+") ");
		
		if (ft != null && ft.length() >0) {
			_setParams(ft);
		}
		if (tt != null && tt.length() >0) {
			_setParams(tt);
		}
		
		if (isOnDemandQuery) {
			// Closes the extra "(" opened above, so rows whose slot value is null or empty also
			// match an on-demand query.
			sqlWhere.append(" or ("+tabl+".value is null or "+tabl+".value = '') )");
		}
	}



	protected String _createIntendedRecipientXPath(String[] val) {
		StringBuffer sb = new StringBuffer();
		// Splitting on both ")" and "," drops the closing parenthesis. For example, "('a','b')"
		// yields the tokens "('a'" and "'b'" and then Value='a' or
		// .//rim:Slot[...]//rim:Value='b', where later terms are relative to the context node.
		StringTokenizer st = new StringTokenizer(val[1], "),");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			t=t.replace("(", "");
			t=t.replace(")", "");
			sb.append("//rim:Slot[@name='intendedRecipient']//rim:Value="+_toXPathLiteral(t));
			if (st.hasMoreTokens()) {
				sb.append(" or .");
			}
			
		}
		return sb.toString();
	}
	
	protected String _createRefIdXPath(String[] val) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(val[1], "),");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			t=t.replace("(", "");
			t=t.replace(")", "");
			sb.append("//rim:Slot[@name='urn:ihe:iti:xds:2013:referenceIdList']//rim:Value="+_toXPathLiteral(t));
			if (st.hasMoreTokens()) {
				sb.append(" or ");
			}
			
		}
		return sb.toString();
	}
	
	protected String _createAuthorPersonXPath(String[] val,  String  scheme) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(val[1], "),");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			t=t.replace("(", "");
			t=t.replace(")", "");
			sb.append("//rim:Classification[@classificationScheme="+_toXPathLiteral(scheme)+"]" +
					"//rim:Slot[@name='authorPerson']//rim:Value="+_toXPathLiteral(t));
			if (st.hasMoreTokens()) {
				sb.append(" or .");
			}
		}
		return sb.toString();
	}
	
	
	protected String _createCodeXPath(String[] val, String  scheme, String[] codingScheme) {
		
		StringBuffer sb = new StringBuffer();
		// Tokenizes on commas only, so every code value becomes an "@nodeRepresentation=..."
		// alternative inside one predicate on the scheme-matched Classification.
		sb.append("//rim:Classification[@classificationScheme="+_toXPathLiteral(scheme)+"][");
		
		
		StringTokenizer st = new StringTokenizer(val[1]  ,",");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			t=t.replace("(", "");
			t=t.replace(")", "");
			sb.append("@nodeRepresentation="+_toXPathLiteral(t));
			if (st.hasMoreTokens()) {
				sb.append(" or ");
			}
		}
		sb.append("]");
		
//		Wenn es mehrere Code-Werte gibt, dann werden die Codingscheme IDs den Code zugeordnet. Das geht nur, wenn die Reihenfolge sich nicht ändert !!!
		if (codingScheme != null && codingScheme.length >0) {
			// Reads codingScheme[1], so a non-null array needs at least two elements. All coding
			// schemes become alternatives of one Slot predicate rather than being paired with
			// individual codes.
			sb.append("//rim:Slot[@name='codingScheme'][");
			st = new StringTokenizer(codingScheme[1], ",");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				t=t.replace("(", "");
				t=t.replace(")", "");
				sb.append(".//rim:Value="+_toXPathLiteral(t));
				if (st.hasMoreTokens()) {
					sb.append(" or ");
				}
			}
			sb.append("]");
		}
		
		return sb.toString();
	}
	
	
	//builds an XPath string literal from a (possibly quoted) query value
	private static String _toXPathLiteral(String value) {
		// Trims the value and strips one matching pair of surrounding quotes. It then chooses a
		// quote style that is absent from the value. For example, O'Brien becomes "O'Brien", and
		// a'b"c becomes concat('a',"'",'b"c').
		String v = value == null ? "" : value.trim();
		if (v.length() >= 2 && ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\"")))) {
			v = v.substring(1, v.length()-1);
		}
		if (v.indexOf('\'') == -1) return "'" + v + "'";
		if (v.indexOf('"') == -1) return "\"" + v + "\"";
		// Used only when both quote kinds occur. The value is split at each single quote, keeping
		// empty pieces through the -1 limit, and the pieces are rejoined with literal "'" items.
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = v.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(",\"'\",");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	
	/**
	 * 
	 * Simple Stored Query Section
	 */
	
	
	protected void _createCode(String[] val,  String  scheme, String tabl, String[] codingScheme, String cstable, String parentTabname) {
		// Builds one AND-ed Classification join per value index i ≥ 1, pairing val[i] with
		// codingScheme[i] under aliases tabl+i and cstable+i. codingScheme must therefore be
		// non-null and at least as long as val. The two scratch arrays are reused on every pass.
		String[] codeVals = new String[2];
		String[] schemeVals = new String[2];
		for(int i=1; i<val.length; i++) {
			
			String codeTableName = tabl+i;
			
			codeVals[0] = val[0];
			codeVals[1] = val[i];
			
			String schemeTableName = cstable+i;
			schemeVals[0] = codingScheme[0];
			schemeVals[1] = codingScheme[i];
			
			_createCodeAND(codeVals,  scheme, codeTableName, schemeVals, schemeTableName, parentTabname);
		}
	}
	
	
	protected void _createCodeAND(String[] val,  String  scheme, String tabl, String[] codingScheme, String cstable, String tabname) {
		// For like matches the parentheses are removed from the value itself, since a like
		// comparison binds one string rather than a list.
		if ("like".equalsIgnoreCase(val[0])) {
			val[1] = val[1].replaceAll("\\(", "");
			val[1] = val[1].replaceAll("\\)", "");
		}
		sqlFrom.append(",Classification "+tabl);
		// Java evaluates the _setParams calls left to right while building this string, so the
		// scheme is bound before the code values, matching their placeholders.
		sqlWhere.append(" and "+tabl+".classifiedobject = "+tabname+".id AND " +
				tabl+".classificationScheme  "+_setParams(scheme)+" AND " +
				tabl+".nodeRepresentation "+_setParams(val)+" ");
		
		
		//		Wenn es mehrere Code-Werte gibt, dann werden die Codingscheme IDs den Code zugeordnet. Das geht nur, wenn die Reihenfolge sich nicht ändert !!!
				if (codingScheme != null && codingScheme.length >0) {
					if ("like".equalsIgnoreCase(codingScheme[0])) {
						codingScheme[1] = codingScheme[1].replaceAll("\\(", "");
						codingScheme[1] = codingScheme[1].replaceAll("\\)", "");
					}
					sqlFrom.append(",Slot "+cstable);
					sqlWhere.append(" and "+cstable+".parent = "+tabl+".id "+" and "+cstable+".name_  "+_setParams("codingScheme")+" and "+cstable+".value "+_setParams(codingScheme)+" ");
				}
	}
	
	
	
	protected String _setParams(String val) {
		return _setParamsToMultiValues(new String[] {"=",val}, this.prepareStmtQueryParamsL, null,-1);
	}
	
	
	protected String _setParams(String[] val) {
		return _setParamsToMultiValues(val, this.prepareStmtQueryParamsL, null,-1);
	}
	
	//Wenn es ein IN List gibt und große Elemente Anzahl, dann wird MaxINEelement
	//max gesetzt und dann dann weitere IN Aufrufe mit Spaltenname erzeugt
	protected String _setParamsMultiValues(String[] val, String inColumnName) {
		return _setParamsToMultiValues(val, this.prepareStmtQueryParamsL, inColumnName, getMaxINCnt());
	}
	
	//return operator
	//add params to the list
	private String _setParamsToMultiValues(String[] val , List plist, String inColumnName, int maxINvalues) {
		
		// An IN list binds one "?" per value. When maxINvalues is not -1, each full group is
		// closed and the next is opened as "or <column> IN (". For a,b,c with max 2 and column
		// doc.id this gives " IN (?,?) or doc.id IN (?)" and binds a, b, c.
		if ("IN".equalsIgnoreCase(val[0])) {
			String tmp = " IN (";
			
			int lwv=0;
			List<String> valuesL = _splitValueList(val[1]);
			Iterator<String> iterator = valuesL.iterator();
			while (iterator.hasNext()) {
				String object = iterator.next();
				
				tmp = tmp.concat("?");
				plist.add(object);
				
				lwv++;
				// The hasNext check prevents an empty trailing "IN ()" group when the value count
				// is an exact multiple of the limit.
				if (lwv>=maxINvalues && maxINvalues != -1 && iterator.hasNext()) {
					tmp = tmp.concat(")"+ " or "+ inColumnName+" IN (");
					lwv=0;
				}else{
					if (iterator.hasNext()) {
						tmp = tmp.concat(",");
					}
				}
			}
			
			return tmp+")";
		}
		
		
		// For every operator other than IN, a single value is bound with one leading and one
		// trailing quote removed. For example, {"=","'abc'"} binds abc and returns "= ? ".
		String tmp = val[1];
		if (tmp.startsWith("'")) tmp = tmp.substring(1);
		if (tmp.endsWith("'")) tmp = tmp.substring(0,tmp.length()-1);
		
		plist.add(tmp);
		return  val[0]+" ? ";
	}
	
	
	
	
	protected void _createReferenceIdListQuery(String[] val, String tabName) {
		if (val == null)  return;
		String tableName;
		final String[] sqvals = new String[2];
		
		String sname = "urn:ihe:iti:xds:2013:referenceIdList";
		
		// Adds one Slot join per value. The parent is hard-wired to doc.id, so the enclosing query
		// must alias its main table as doc.
		for (int i=1; i<val.length; i++) {
			tableName = tabName+i;
			//$XDSDocumentEntryReferenceIdList  - slot - value
			sqvals[0] = val[0];
			sqvals[1] = val[i];
			
			sqlFrom.append(",Slot "+tableName);
			sqlWhere.append(" and ( doc.id = "+tableName+".parent and "+tableName+".name_ "+_setParams(sname)+" and "+tableName+".value "+_setParams(sqvals)+" ) ");
		}
	}
	
	
	protected void _createSlotQuery(String[] val, String tableName, String slotName) {

		if (val == null) return;
		
		sqlFrom.append(",Slot "+tableName);
		
		// val is the operator/value pair from getMatchingAndValue, so an IN value here expands to
		// several placeholders.
		sqlWhere.append(" and doc.id = "+tableName+".parent "+ " and "+tableName+".name_ "+_setParams(slotName)+" and "+tableName+".value "+_setParams(val)+" ");
		
	}
	
	
	/**
	 * CUSTOM Check for weak typisation
	 * 
	 */
	public static void checkQueryParamValue(String queryId, String name, String oneValue, IdentC ident) throws Exception {
		String inuse =  "false";
		if ("false".equalsIgnoreCase(inuse)) return;
		//CUSTOM CHECK
		if (name.indexOf("Time") >0) {
			if (oneValue != null && oneValue.startsWith("'"))   throw new Exception("Time Error: expecting a number but got String! "+oneValue+" -> "+name);
			if (oneValue == null)   throw new Exception("Time Error: Missing Value for "+name);
		}else if (name.endsWith("UUID") || name.equalsIgnoreCase("uuid") ) {
			if (oneValue != null && !oneValue.startsWith("'") && !oneValue.startsWith("(")) throw new Exception("UUID Error: expecting a String but got number! "+oneValue+" -> "+name);
		}else if (name.equalsIgnoreCase("$XDSDocumentEntryFormatCode")) { //a List of Strings
			if (oneValue != null && !oneValue.startsWith("('")) throw new Exception("$XDSDocumentEntryFormatCode is required to be a list of String values "+oneValue+" -> "+oneValue);
		}
	}
	

	
	/**
	 * Null or empty entries are skipped. A match is a substring test, so the identifier may appear
	 * anywhere inside an entry, quotes or parentheses included.
	 */
	public boolean isOnDemandDocQueryFilter(String[] DocType) {
		if (DocType == null || DocType.length == 0) return false;
		
		for (int i = 0; i < DocType.length; i++) {
			if (DocType[i] ==null || DocType[i].length() == 0) continue;
			
			if (DocType[i].indexOf("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248") >= 0) return true; 	
		}
		
		return false;
	}
	
	
	
	/**
	 * Code and Code Scheme Handling
	 * 
	 */
	public static HashMap<String, String> handlCodeAndScheme(String queryid, HashMap<String, String> queryparams, boolean checkCodeAndSchemeFormat) throws Exception {
		HashMap<String, String> queryparamsNew = new HashMap<String, String>();
		
		// Every entry is first copied unchanged. Only keys whose base name is listed in
		// CodeAndSchemesH are rewritten, and a null or empty value for any key throws.
		Iterator it = queryparams.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
	    	String value = queryparams.get(key);
	    	
	    	if (value == null || value.length() == 0) throw new Exception(" Stored Query Parameter ("+key+") for :"+queryid+" is Empty !");
	
	    	//if contains codeandSchemes 
	    	//then create the new 
	    	//code="value"
	    	//scheme="value"
	    	queryparamsNew.put(key, value);
	    	
	    	String qkey = key;
	    	String keyExt = "";
	    	// A repeated parameter such as K#0# is looked up by its base name K. The suffix #0# is
	    	// appended to the scheme key as well, so each code set stays paired with its scheme
	    	// set.
	    	if (key.endsWith("#")) {
	    		qkey = key.substring(0, key.indexOf("#"));

	    		keyExt = key.substring(key.indexOf("#"));
	    		System.out.println("Change KEY -> "+qkey);
	    	}
	    	String csCodeScheme = StoredQueryKeys.CodeAndSchemesH.get(qkey); 
	    	if (csCodeScheme == null || csCodeScheme.length() == 0) continue;
	    	//if it's not code format then change to scheme
	    	//put ^^ as scheme separator ( all xxx.yyy.zzz are allowed )
	    	if (value.indexOf("^^") == -1) {
	    		//ACTION for old Style Pathes
	    		if (checkCodeAndSchemeFormat) throw new XDSException("Not allowed StoredQuery Code Format:"+value+", must be ('xxx^^yyy') !", "XDSRegistryError");
	    		else {
	    			sysLog.debug("WARNING: Not allowed StoredQuery Code Format:"+value+", must be ('xxx^^yyy') ! -> but use the old style!");
		    		// The original map is returned as is, so no code for any key is split. This
		    		// includes codes in keys already processed.
		    		return queryparams;
	    		}
	    	}
    		String scheme = csCodeScheme+keyExt;
	    	
	    	
	    	System.out.println("s:"+scheme+" qkey:"+qkey+":"+" key:"+key+":"+" csCodeScheme:"+csCodeScheme);
	    	
	    	
	    	// For "('A^^S1','B^^S2')" this gives code "('A','B')" stored under key, and scheme
	    	// "('S1','S2')" stored under the mapped scheme key.
	    	String[] newValues = _splitCodesAndScheme(value);
	    	
	    	queryparamsNew.put(key, newValues[0]);
	    	queryparamsNew.put(scheme, newValues[1]);
		}
		
		
		//for Testing the settings
		//Debug 
		sysLog.debug("handlCodeAndScheme: old"+queryparams);
		sysLog.debug("handlCodeAndScheme: new"+queryparamsNew);
		//----------------------
		
		return queryparamsNew;
	}
	
	
	//Return a List of Values without any formating
	protected List<String> _splitValueList(String source) {
		// Strips one outer parenthesis pair, splits on commas, removes every single quote and
		// trims each piece. For example, "('a', 'b')" gives [a, b]. Commas inside values therefore
		// split them.
		String tmp = source;
		
		tmp = removeOuterParentheses(tmp);
		
		ArrayList<String> l = new ArrayList<String>();
		
		StringTokenizer st = new StringTokenizer(tmp, ",");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			t=t.replace("'", "");
			t = t.trim();
			sysLog.debug("val:"+t);
			l.add(t);
		}
		
		return l;
	}
	
	
	//return ('codes', 'schemes')
	private static String[] _splitCodesAndScheme(String source) throws Exception {
		String codeValues = source;
		String schemeValues = source;
		
		String tmp = source;
		
		// Escaping happens before tokenizing, so the code and scheme taken from each token already
		// have regex metacharacters escaped. This lets them serve directly as replaceAll patterns
		// below.
		tmp = removeOuterParentheses(tmp);
		/**
		 * in case to the examples like "(KA8526.13.2^^ICD-10-DE.2010^^ICD-10-DE.2016)"
		 * the characters '.', '+' need to be treated as special characters in escape.
		 * Then, the result becomes "(KA8526\\.13\\.2^^ICD-10-DE\\.2010^^ICD-10-DE\\.2016)"
		 */
		tmp = escapeRegexChars(tmp);
		
		StringTokenizer st = new StringTokenizer(tmp, ",");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			
			int index = t.indexOf("^^");
			if (index ==  -1) throw new Exception("Error: Coding of Code/Code-Scheme ('code^^scheme') ! "+ source);
			String code = t.substring(0, index);
			String scheme = t.substring(index+2, t.length());
			// Code and scheme still carry the surrounding quote, so a length of 1 means only the
			// quote is present. For example, "'^^S1'" has code "'" and throws here.
			if (code==null || code.length() == 1) throw new Exception("Missing Code of Code/Code-Scheme ('code^^scheme') ! "+ source);
			if (scheme==null || scheme.length() == 1) throw new Exception("Missing Scheme of Code/Code-Scheme ('code^^scheme') ! "+ source);
			
			sysLog.debug("code:"+code+" scheme:"+scheme);
			System.out.println("code:"+code+" scheme:"+scheme);
			// For token 'A^^S1', "^^S1'" becomes "'" in the code string and "'A^^" becomes "'" in
			// the scheme string. After all tokens the strings read ('A','B') and ('S1','S2').
			codeValues=codeValues.replaceAll("\\^\\^"+scheme, "'");
			schemeValues=schemeValues.replaceAll(code+"\\^\\^", "'");
			
			
			sysLog.debug("codeValues:"+codeValues+" schemeValues:"+schemeValues);
		}
		

	
	return new String[] {codeValues, schemeValues};
	}

	
	public static void checkFieldDefinitaion(String queryid, HashMap queryparams, IdentC ident) throws Exception {
		StoredQueryKeys.queryFieldDef.check(queryid, queryparams, ident);
	}
	
	//returns an empty String for wildcard patient IDs, otherwise the ID without quotes
	protected String _modifyPatientIDForXpath(String patid) {
		// Null, empty or wildcard ids give "", which callers can treat as no patient filter.
		// Otherwise each single quote becomes a space and the result is trimmed, so 'P1' becomes
		// P1.
		if (patid == null || patid.length() == 0) return "";
		
		if (patid.indexOf("*") != -1) return "";
		patid=patid.replace("'", " ");
		patid = patid.trim();
		
		return patid;
	}
	
	
	protected String[] getMatchingAndValue(String key) throws Exception {
		String sqli = "="; 
		String skey = key;
		
		Vector<String> v = new Vector<String>();
		
		// Looks up key, then key#0# up to key#8#, stopping at the first missing one, for at most
		// 10 values. The returned array holds the operator in slot 0, taken from the last value
		// found, followed by the values in order.
		for (int i = 0 ; i < 10; i++) { 
			String[] tmp = getONEMatchingAndValue(skey);
			
			if (tmp == null) break;
			
			sqli = tmp[0];
			v.addElement(tmp[1]);
			
			skey = key+"#"+i+"#";
		}
		
		if (v.size() == 0) return null;
		
		String[] res  = new String[v.size()+1];
		res[0] = sqli;
		for (int i = 0; i < v.size(); i++) {
			res[i+1] = v.elementAt(i);
		}
		
		return res;
	}
	
	
	
	protected String[] getONEMatchingAndValue(String key) throws Exception {
		String values = (String) queryParams.get(key);
		String sqli = "="; 
		if (values == null) return null;
	
		// Time keys are matched only past position 0. An unquoted value is wrapped in quotes, so
		// 20040101 becomes '20040101', which the single-value path later strips again.
		if (key.indexOf("Time") >0  &&  values != null && !values.startsWith("'"))   {
			values ="'"+values+"'";
		}
		
		String[] res = new String[2];
		res[1] = values;
		
		// Any wildcard selects like. Otherwise a value containing both "(" and ")" is treated as a
		// list and gets IN, for example ('x','y'), while anything else gets "=".
		if (values.indexOf("*") == -1 && values.indexOf("%") == -1) {
			if (values.indexOf("(") != -1 && values.indexOf(")") != -1) {
				sqli = "IN";
			}else {
				sqli = "=";
			}
		}else {
			sqli = "like";
		}
		res[0] = sqli;
		
		return res;
	}
	
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public static String removeOuterParentheses(String source) {
		String toReturn = source;
		
		// Each side is checked separately, so "(a)" becomes a, and "a)" also becomes a.
		if (source.startsWith("(")) {
			toReturn = toReturn.substring(1);
		}
		
		if (source.endsWith(")")) {
			toReturn = toReturn.substring(0, toReturn.length()-1);
		}
		
		return toReturn;
	}
	
	public static String escapeRegexChars(String source) throws Exception {
		String toReturn = source;
		
		// Prefixes each of ( ) [ ] { } + . * ? $ | with a backslash so the text matches itself
		// inside a regular expression. For example, ICD-10.2010 becomes ICD-10\.2010.
		if (toReturn.contains("(")) {
			toReturn = toReturn.replace("(", "\\(");
		}
		if (toReturn.contains(")")) {
			toReturn = toReturn.replace(")", "\\)");
		}
		if (toReturn.contains("[")) {
			toReturn = toReturn.replace("[", "\\[");
		}
		if (toReturn.contains("]")) {
			toReturn = toReturn.replace("]", "\\]");
		}
		if (toReturn.contains("{")) {
			toReturn = toReturn.replace("{", "\\{");
		}
		if (toReturn.contains("}")) {
			toReturn = toReturn.replace("}", "\\}");
		}
		if (toReturn.contains("+")) {
			toReturn = toReturn.replace("+", "\\+");
		}
		if (toReturn.contains(".")) {
			toReturn = toReturn.replace(".", "\\.");
		}
		if (toReturn.contains("*")) {
			toReturn = toReturn.replace("*", "\\*");
		}
		if (toReturn.contains("?")) {
			toReturn = toReturn.replace("?", "\\?");
		}
		if (toReturn.contains("$")) {
			toReturn = toReturn.replace("$", "\\$");
		}
		if (toReturn.contains("|")) {
			toReturn = toReturn.replace("|", "\\|");
		}
		
		return toReturn;
	}

}

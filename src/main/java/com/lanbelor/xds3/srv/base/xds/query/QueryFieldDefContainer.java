/*
 * Records, for each stored-query ID, which "$"-prefixed parameter names are allowed, required,
 * multi-valued or exempt, and checks a request's parameter map against them. Definitions are built
 * up with one add call per field before check is used. check throws on the first violation;
 * otherwise it removes unknown parameters from the caller's map in place.
 */
package com.lanbelor.xds3.srv.base.xds.query;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.extended.ExtendedMetadata;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class QueryFieldDefContainer {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * Maps each query ID to its QueryFieldDef.
	 */
	private HashMap container=new HashMap();
	
	public void check(String queryID,HashMap queryParams,IdentC ident) throws Exception {
	    QueryFieldDef qfd=(QueryFieldDef)container.get(queryID);
	    if(qfd==null) {
	    	throw new Exception("Unknown StoredQueryID: "+queryID);
	    }
	    qfd.check(queryID,queryParams,ident);
	}
	
	/**
	 * The first call for an ID creates its definition and later calls append to it. isRequired "R"
	 * marks a field required, isMulti "M" marks it multi-valued and "-" exempts it from value
	 * checks. Other flag values leave the name allowed and single-valued.
	 */
	public void add(String queryID,String name, String isRequired,String isMulti) {
		QueryFieldDef qfd=(QueryFieldDef)container.get(queryID);
		if(qfd==null) {
			qfd=new QueryFieldDef(name,isRequired,isMulti);
		} else {
			qfd.add(name,isRequired,isMulti);
		}
		container.put(queryID,qfd);
	}
	
	private class QueryFieldDef {
		public Vector requiredFields=new Vector();
		public Vector multiFields=new Vector();
		public Vector smFields=new Vector();
		public Vector allowedNames=new Vector();
		
		
		public QueryFieldDef(String name,String isRequired,String isMulti) {
			add(name,isRequired,isMulti);
		}
		
		public void add(String name,String isRequired,String isMulti) {
			// Names are stored with a leading "$" so they match the keys check looks up; for
			// example, "patientId" becomes "$patientId".
			if(!name.startsWith("$")) {
				name="$"+name;
			}
		    boolean required=isRequired.equalsIgnoreCase("R");
		    boolean multi=isMulti.equalsIgnoreCase("M");
		    boolean sm=isMulti.equalsIgnoreCase("-");
			if(required) {
			  requiredFields.addElement(name);
			}
			if(multi) {
			  multiFields.addElement(name);
			}
			if(sm) {
			  smFields.addElement(name);
			}
			allowedNames.addElement(name);
		}
		
		public void check(String queryID, HashMap queryParams,IdentC ident) throws Exception {
			sysLog.debug("allowed filter names:"+allowedNames);
			/* Test Required Fields */
			Enumeration en=requiredFields.elements();
			// Required names are compared against the raw map keys, before any "#" stripping
			// below.
			while(en.hasMoreElements()) {
			   String key=(String)en.nextElement();
			   if(!queryParams.containsKey(key)) {
				   throw new Exception("Missing StoredQuery Parameter ("+key+") for :"+queryID);
			   }
			}
			/* test Parameter Values */
			Iterator it=queryParams.keySet().iterator();
			// Unknown keys are collected here and removed after the loop, because removing from a
			// HashMap while iterating its key set would throw ConcurrentModificationException.
			Vector<String> removeableKeys=new Vector<String>();
			while(it.hasNext()) {
				String key=(String)it.next();
				String value=(String)queryParams.get(key);
				String origKey=key;
				if(value==null||value.length()==0) {
				   throw new Exception(" Stored Query Parameter ("+key+") for :"+queryID+" is Empty !");
				}
				// Everything from the first "#" is dropped for the lookups below, so "$name#" is
				// checked as "$name". Removal still uses origKey.
				if(key.endsWith("#")) {
					key=key.substring(0,key.indexOf("#"));
					sysLog.debug("Change KEY -> "+key);
				}
				if(smFields.contains(key)) {
					continue;
				}
				// A name not defined for this query is still accepted if ExtendedMetadata reports
				// it as an extended slot name for the query, and it must then hold a single value.
				// Any other unknown name is dropped, not rejected.
				if(!allowedNames.contains(key)) {
					if(ExtendedMetadata.isExtendedSQSlotName(queryID, key, ident)) {
						if(value.startsWith("(")) {
					       throw new Exception("1) Stored Query Parameter ("+key+") for :"+queryID+" must be a SINGLE Value !"+value);
						}
						continue;
					}
					sysLog.debug("WARNING: StoredQuery Parameter ("+key+") isn't allowed for ("+queryID+") ");
					removeableKeys.addElement(origKey);
					continue;
				}
				// A value starting with "(" counts as a list. Multi fields must have one, and
				// every other defined field must not.
				if(multiFields.contains(key)) {
					if(!value.startsWith("(")) {
					   throw new Exception(" Stored Query Parameter ("+key+") for :"+queryID+" must be a MULTI Value !"+value);
					}
					continue;
				}
				if(value.startsWith("(")) {
				   throw new Exception(" Stored Query Parameter ("+key+") for :"+queryID+" must be a SINGLE Value !"+value);
				}
			}
			it=removeableKeys.iterator();
			while(it.hasNext()) {
				String rmkey=(String)it.next();
				sysLog.debug("remove QueryParameter :"+rmkey);
				queryParams.remove(rmkey);
			}
		}		
	}
}

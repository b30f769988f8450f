/*
 * Keeps, per stored query id, which parameters are required, which must be multi-valued and which
 * may be either, and checks a parameter map against these rules. add builds the rules one field at
 * a time and creates the per-query QueryFieldDef on first use. check looks that definition up and
 * throws on the first rule broken. A value counts as multi only when it starts with "(".
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class QueryFieldDefContainer_OLD 
{
private final static SysOut sysLog=SysOut.getInstance("XDS3");
private HashMap container;
	
	public QueryFieldDefContainer_OLD()
	{
		container = new HashMap();
	}
	
	/**
	 * Checks the parameters of a stored query against its field definitions.
	 * 
	 * @param queryID
	 * @param queryParams parameter name to value; multi values have a leading "(" as the 1.char of the value!
	 */
	public void check(String queryID,HashMap queryParams)throws Exception
	{
		QueryFieldDef qfd = (QueryFieldDef )container.get(queryID);
		if(qfd == null)
		{
			throw new Exception("Unknown StoredQueryID: "+queryID);
		}
		qfd.check(queryID,queryParams);
	}
	
	/**
	 * Adds a field definition; isRequired 'R' = required, isMulti 'M' = must be multi, '-' = single or multi.
	 */
	public void add(String queryID,String name,String isRequired,String isMulti)
	{
		// The first add for a query id creates the definition holding that field; later adds
		// extend it, and put stores the same object again.
		QueryFieldDef qfd = (QueryFieldDef )container.get(queryID);
		if(qfd==null)
		{
			qfd = new QueryFieldDef(name,isRequired,isMulti);
		}
		else
			qfd.add(name,isRequired,isMulti);

		container.put(queryID,qfd);
		
	}
	
	private class QueryFieldDef
	{
		public Vector requiredFields  = new Vector();
		public Vector multiFields	  = new Vector();
		public Vector smFields	  = new Vector(); //single or Multi , auto detect
		
		public QueryFieldDef(String name,String isRequired,String isMulti)
		{
			add(name,isRequired,isMulti);
		}
		
		public void add(String name,String isRequired,String isMulti)
		{
			// Names are stored with a leading "$", so "x" and "$x" name the same field; keys in
			// queryParams must carry the "$" to match.
			if(!name.startsWith("$"))
			{
				name = "$" + name;
			}
			boolean required = isRequired.equalsIgnoreCase("R");

			// A field whose isMulti is neither "M" nor "-" goes into neither list and is therefore
			// checked as a single value.
			boolean multi = isMulti.equalsIgnoreCase("M");//must be multi
			boolean sm = isMulti.equalsIgnoreCase("-");
			
			
			if(required)
			{
				requiredFields.addElement(name);
			}
			if(multi)
			{
				multiFields.addElement(name);
			}
			if(sm)
			{
			    smFields.addElement(name);
			}
			
		}
		
		public void check(String queryID,HashMap queryParams)throws Exception
		{
			// Required fields are checked first, only for the presence of the key; a key that is
			// present with an empty value is caught by the second loop.
			Enumeration en = requiredFields.elements();
			while(en.hasMoreElements())
			{
				String key = (String )en.nextElement();
				if(!queryParams.containsKey(key))
				{
					throw new Exception("Missing StoredQuery Parameter ("+key+") for :"+queryID);
				}
			}
			Iterator it = queryParams.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				String value = (String)queryParams.get(key);
				if(value == null || value.length() ==0)
				{
					throw new Exception	(" Stored Query Parameter ("+key+") for :"+queryID+" is Empty !");
				}
				// Every supplied parameter, defined or not, must be non-empty. Fields marked "-"
				// skip the form check, "M" fields must start with "(", and all others must not,
				// including parameters that have no definition.
				if(smFields.contains(key))
				{
				    continue;
				}
				
				if(multiFields.contains(key))
				{
					if(!value.startsWith("("))
					{
						throw new Exception	(" Stored Query Parameter ("+key+") for :"+queryID+
								" must be a MULTI Value !"+value);
					}
					continue;
				}
				if(value.startsWith("("))
				{
					throw new Exception	(" Stored Query Parameter ("+key+") for :"+queryID+
							" must be a SINGLE Value !"+value);
				}
			}
		}
	}
	
}

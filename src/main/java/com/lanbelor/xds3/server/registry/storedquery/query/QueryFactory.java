/*
 * Maps a stored query id to one or more query handler classes and creates them by reflection. The
 * mapping is read once from a properties resource on the class path and kept in a static field.
 * loadQuery looks up the class names, creates each handler through its public no-argument
 * constructor, and passes it the query id and IdentC.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.StringTokenizer;

/** 
 * Description:
 * QueryFactory: creates the query handlers configured for a StoredQueryID.
 *
 */
public class QueryFactory 
{
private final static SysOut sysLog=SysOut.getInstance("XDS3");
private static QueryFactory factory = null;

    private QueryFactory()
    {
    }

	public static QueryFactory getInstance()
	{
	    if(factory == null)
	    {
		factory = new QueryFactory();
	    }
	    return factory;
	}
	
	private String[] _getNamesForQueryID(String id)throws Exception
	{
		// Colons become underscores before the lookup, so the id "a:b" is looked up under the key
		// "a_b"; the error message also shows this converted form.
		id=id.replaceAll(":","_");
		String className = _readProperties().getProperty(id);
		if(className == null || className.length()==0)
		{
		    throw new Exception("Unknown StoredQueryID:"+id);
		}
		 else
		 if( className.indexOf(",") == -1 )
		 {
			 return new String[]{className};
		 }
		 else
		 {
		     // Example: the value "A, B,C" gives the names {"C","B","A"}, each trimmed.
		     StringTokenizer values = new StringTokenizer(className,",");
		     int cnt = values.countTokens();
		     String[] names = new String[cnt];
		     // filled from the end, so the order is reversed
		     while(values.hasMoreTokens())
		     {
		    	 names[--cnt] = values.nextToken().trim(); 
		     }
		     return names;
		 }
	}
	
	
	/**
	 * The handlers keep the order of the name array, so for a comma list the last configured class
	 * comes first; setQueryID receives the id as passed in, with its colons, because the
	 * conversion only changed a local copy.
	 */
	public AbstractQuery[] loadQuery(String id,IdentC ident)throws Exception
	{
		String[] classNames = _getNamesForQueryID(id);
		AbstractQuery[] abq = new AbstractQuery[classNames.length];
		for(int i=0;i<classNames.length;i++)
		{
		    String nm = classNames[i]; 
		    // Each class must be an AbstractQuery subclass with a public no-argument constructor;
		    // otherwise reflection or the cast throws and no handlers are returned.
		    Class theClass = Class.forName(nm);
		    Constructor constructor = theClass.getConstructor();
		    abq[i] = (AbstractQuery )constructor.newInstance();	    
		    abq[i].setQueryID(id);
		    abq[i].setIdent(ident);
		}
	  return abq;
	}
	
	private static volatile Properties qrprop = null;
	private Properties _readProperties()throws Exception
	{
		// Once loaded, the properties serve every later lookup, so edits to the resource are not
		// seen while this class stays loaded.
		if(qrprop != null)
		{
			return qrprop;
		}
		Properties p = new Properties();
		String propname="com.lanbelor.xds3.server.registry.storedquery.query"; 
		// The package becomes com/lanbelor/xds3/server/registry/storedquery/query/log.properties,
		// loaded from the class path.
		propname = propname.replaceAll("\\.","/")+"/log.properties";

		InputStream in=this.getClass().getClassLoader().getResourceAsStream(propname);
		p.load(in);
		in.close();
		qrprop = p;
		return p;
	}
}

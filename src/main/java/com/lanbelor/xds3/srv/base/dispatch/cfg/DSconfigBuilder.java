/*
 * Discovers JBoss datasources over JMX once, when the class is first loaded, and groups their JNDI
 * names by home community OID in a shared map that ConfigWriter reads to build LocalSystem
 * entries. Each JNDI name is classified by the text after its first slash: a "reg" prefix marks a
 * registry source, a "rep" prefix a repository source, and anything else serves as both.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.util.OIDFactory;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class DSconfigBuilder 
{
    private static final SysOut sysLog=SysOut.getInstance("XDS3");
    
    /**
     * Keyed by home OID, or by the full JNDI name when no valid OID follows the prefix; it is
     * filled only by the static initializer and handed out as the same object by getDSConfig.
     */
    private static HashMap<String,DSCfg> map=new HashMap<String,DSCfg>();
    
    public static class DSCfg
    {
        public String regDS=null;
        public String repDS=null;
        public String home=null;
        
        @Override
        public String toString()
        {
            return super.toString()+" regDS:"+regDS+" repDS:"+repDS+" home:"+home;
        }
    }

 
    static
    {
        _initDS();
    }
    
    private static void _initDS()
    {
    	_fetchDS();
    }

    
    public static HashMap<String,DSCfg> getDSConfig()
    {
    	System.out.println("DS cfg:"+map);
        return map;
    }
    
    private static void _fetchDS()
    {
        try
        {
        	MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            
        	ObjectName jmxQuery = new ObjectName("jboss.as:subsystem=datasources,data-source=*");        	
            Set<ObjectInstance> xaPropertiesMBeans = server.queryMBeans(jmxQuery, null);
            
            for (ObjectInstance mBean : xaPropertiesMBeans) {
              // Each datasource has its own try, so one bad attribute or name is logged and the
              // others are still processed.
              try
              {
                
            	ObjectName objectName = mBean.getObjectName();
                // get the JNDI name of the datasource
                Object  attributeValue = server.getAttribute(objectName, "jndi-name");
                System.out.println("JNDI:"+attributeValue);
                
                _isXDS(map, (String) attributeValue);
              }
              catch (Exception ex)
              {
                  sysLog.error(ex);
              }
            	
            }
            
        }
        catch (Exception ex)
        {
            sysLog.error(ex);
        }
    }
    
    public static void main(String [] args)
    {
        String s="java:/reg123";
        int index=s.indexOf("/");
        String name=s.substring(index);
        name=name.substring("reg".length()+1);
        System.out.println(name);
    }

    /**
     * Example: "java:/reg_1.2.3" gives the name "reg_1.2.3" and becomes regDS with the name cut to
     * "1.2.3". If that is a valid OID, it is stored under key "1.2.3". A later "java:/rep_1.2.3"
     * then finds that entry and fills its empty repDS. Names without a slash are ignored.
     */
    private static void _isXDS(HashMap<String,DSCfg> map, String jndiname)
    {
        int index=jndiname.indexOf("/");
        if (index==-1)
        {
            return;
        }
        DSCfg cfg=new DSCfg();
        String name=jndiname.substring(index+1);
        if (name.startsWith("reg"))
        {
            if (cfg.regDS!=null)
              sysLog.error("Found more than one Datasource with same jndiName ! ("+jndiname+")");
            cfg.regDS=jndiname;
            // Skips the prefix plus one separator character; a name that is exactly "reg" makes
            // substring throw, which the loop in _fetchDS logs.
            name=name.substring("reg".length()+1);
        }
        else if (name.startsWith("rep"))
        {
            if (cfg.repDS!=null)
                sysLog.error("Found more than one Datasource with same jndiName ! ("+jndiname+")");
            cfg.repDS=jndiname;
            name=name.substring("rep".length()+1);
        }
        else
        {
            cfg.repDS=jndiname;
            cfg.regDS=jndiname;
        }
        boolean stat=OIDFactory.getInstance().isValidOID(name);
        if (stat)
        {
            cfg.home=name;
            // An existing entry for the same home takes the new registry or repository name only
            // if that slot is still empty; otherwise the clash is logged and the new name is
            // dropped.
            DSCfg tmp=map.get(name);
            if (tmp!=null)
            {
                if (cfg.regDS!=null && tmp.regDS==null)
                {
                    tmp.regDS=cfg.regDS;
                }
                else if (cfg.repDS!=null && tmp.repDS==null)
                {
                    tmp.repDS=cfg.repDS;
                }
                else
                {
                    sysLog.error("Found more than one Datasource with same home ! ("+jndiname+")");
                }
            }
            else 
               map.put(name, cfg);
        }
        else
            map.put(jndiname, cfg);
    }
}

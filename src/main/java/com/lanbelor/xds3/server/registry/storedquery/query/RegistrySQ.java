/*
 * Runs a stored query against the registry database and assembles the response bytes. The handlers
 * from the XDS3StoredQueryReader run in array order. Each yields one or more SQL statements, and
 * the resulting (id, status) rows are collected per handler and across all handlers. Depending on
 * the reader's return type, the ids are either written as ObjectRef elements, or their full
 * objects are fetched through CacheHanlder and their bytes joined between a fixed header and
 * footer. The result is wrapped in an XDSDocument with counts of documents, associations and
 * registry packages.
 */
package com.lanbelor.xds3.server.registry.storedquery.query;

import com.lanbelor.xds.srv.tools.XDSDocument;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** 
 * RegistrySQ: ITI18 StoredQueries, creates the XDS Document.
 */
public class RegistrySQ 
{
    private final static SysOut sysLog=SysOut.getInstance("XDS3");

    public RegistrySQ()throws Exception
    {
        
    }
    
    /**
     * Wraps _V3StoredQuery in a log part that is closed in finally even when the query throws; a
     * null result, which comes when cached objects are missing, is passed on to the caller.
     */
    public XDSDocument V3StoredQuery(SOAPRequestData requestdata,HashMap queryParams, StringBuffer QueryIDS,XDS3StoredQueryReader stq,IdentC ident,boolean checkNewCodeAndSchemeFormat)throws Exception
    {
        XDSDocument sb=null;
        sysLog.startPart(getClass(),"V3StoredQuery");
        try
        {
            sb=_V3StoredQuery(requestdata,queryParams,QueryIDS,stq,ident,checkNewCodeAndSchemeFormat);
            if(sb!=null)
            {
                return sb;
            }
            sysLog.debug("No result !");
            return null;
        }
        finally
        {
            sysLog.stopPart();
        }
    }
    
    
    
    /**
     * Prints the string with only its first "*" replaced, the same replaceFirst pattern
     * _V3StoredQuery uses to fill in the select list.
     */
    public static void main(String[] args) 
    {
        try
        {
        String t="hallo * du * nein";
        System.out.println(t.replaceFirst("\\*","x"));
        }
        catch(Exception e)
        {sysLog.error(e);}
        
    }
    
    private XDSDocument _V3StoredQuery(SOAPRequestData requestdata,HashMap queryParams,StringBuffer QueryIDS,XDS3StoredQueryReader stq,IdentC ident,boolean checkNewCodeAndSchemeFormat)
    throws Exception
    {
        // These counts go into the XDSDocument; each assignment overwrites the last, so the last
        // handler of a result type sets that type's count.
        int numdocs=0,numassoc=0,numrp=0;
	    
	    sysLog.startPart(getClass(),"_V3StoredQuery.init");
	    double time=System.currentTimeMillis();
	    
        // Collects the header, the object bytes and the footer in order; for OBJECTREF it is
        // replaced as a whole at the end.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
	    
	    //init the StoredQuery Handler
	    AbstractQuery absqh[] = stq.getQueryHandler(queryParams,QueryIDS,ident,true,checkNewCodeAndSchemeFormat);
	    sysLog.debug("1.1) getQueryHandler:"+(System.currentTimeMillis()-time)+" ms");
	    time=System.currentTimeMillis();
	    
	    //get a DB connection
	    Connection conn = ident.getRegistrySelectDBConnection();
	    sysLog.debug("1.2) get DB connection:"+(System.currentTimeMillis()-time)+" ms");
	    time=System.currentTimeMillis();
	    
	    //create the CacheHanlder
	    CacheHanlder cache = new CacheHanlder(conn,ident);
	    sysLog.debug("1.3) init cache:"+(System.currentTimeMillis()-time)+" ms");
	    time=System.currentTimeMillis();
	    sysLog.stopPart();
	    try
	    {
	        boolean header=false,footer=false;
	        HashMap<String,String> allIdsH = new HashMap<String,String>();//not needed for every case in loop, but all IDS are need for generate ObjectRef
	        //loop over all handlers
	        for(int i=0;i<absqh.length;i++)
	        {
	            AbstractQuery queryHanlder = absqh[i];
	            //get the sql
	            //can be build in memory or load again from the DB
	            boolean isAssocQuery = queryHanlder.isAssocQuery();
	            Object newMsgV3[] = null;
	            if(isAssocQuery)
	            {
	            	// Association handlers receive allIdsH, which at this point holds only the ids
	            	// found by earlier handlers in the array.
	            	newMsgV3 = queryHanlder.getSQLQuery(allIdsH,null);
	            }
	            else
	            {
	            	newMsgV3 = queryHanlder.getSQLQuery(null);
	            }
	            // A handler with no SQL is skipped: it adds nothing to the message, and if it was
	            // the last handler the footer is written after the loop instead.
	            if(newMsgV3==null || newMsgV3.length==0 || newMsgV3[0]==null)
	            {
	                continue;
	            }
	            
	            // idsH holds the ids of this handler only and is the map given to the cache fetch
	            // below.
	            HashMap<String,String> idsH = new HashMap<String,String>();
	            for(int lw=0;lw<newMsgV3.length;lw++)
	            {
	                sysLog.startPart(getClass(),"newMsgV3."+lw+":"+queryHanlder.getResultType());
	                
	                String newMsg = null;
	                List params=null;
	                if(newMsgV3[lw] instanceof PrepareSQLData )
	                {
	                    newMsg = ((PrepareSQLData )newMsgV3[lw]).getSQL();
	                    params = ((PrepareSQLData )newMsgV3[lw]).getParams();
	                }
	                else
	                {
	                    newMsg = (String)newMsgV3[lw];
	                }
	                // The first "*" is replaced by the select list so that column 1 is the id and
	                // column 2 the status, which the read loop relies on; for REGISTRY_PACKAGE_RT,
	                // "SELECT * FROM ..." becomes "SELECT id, rp.status FROM ...".
	                if(queryHanlder.getResultType() == queryHanlder.DOCUMENT_RT )
	                {
	                    newMsg = newMsg.replaceFirst("\\*","id, doc.status");
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.REGISTRY_PACKAGE_RT )
	                {
	                    newMsg = newMsg.replaceFirst("\\*","id, rp.status");
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.ASSOC_RT )
	                {
	                    newMsg = newMsg.replaceFirst("\\*","id, status");
	                }
	                
	                // Everything up to and including the first ":#" is dropped, so "x:#SELECT ..."
	                // becomes "SELECT ...".
	                int index = newMsg.indexOf(":#");
	                if(index != -1)
	                {
	                    newMsg = newMsg.substring(index+":#".length());
	                }
	                
	                sysLog.debugSQL(newMsg);
	                
	                //init the run
	                PreparedStatement stmt = null;
	                try 
	                {
	                    long sqltime=System.currentTimeMillis();
	                    
	                    ResultSet rs = null;
	                    // JDBC parameter indexes start at 1; every value is bound as a string, in
	                    // list order.
	                    int psql_index=1;
	                    
	                    //prepare the statement
	                    stmt=conn.prepareStatement(newMsg);
	                    
	                    
	                    //set bind variables, plain SQL strings have none
	                    if(params != null)
	                    {
	                        Iterator it = params.iterator();
	                        String qv;
	                        while(it.hasNext())
	                        {
	                            qv = (String )it.next();
	                            stmt.setString(psql_index,qv);
	                            psql_index++;
	                        }
	                    }
	                    
	                    //execute the sql stmt.
	                    sysLog.startPart(getClass(),"_V3StoredQuery.ebxml");
	                    sysLog.debug("1) SQL:"+newMsg);
	                    
	                    rs = stmt.executeQuery();
	                    //process results
	                    while(rs.next())
	                    {
	                        // A repeated id overwrites its earlier entry, so each id is kept once
	                        // with the last status read.
	                        String id =rs.getString(1);
	                        String status = rs.getString(2);
	                        //collect all ID's in a hash
	                        idsH.put(id,status);
	                        allIdsH.put(id,status);
	                    }
	                    sysLog.stopPart();
	                    
	                    sysLog.debug("3)SQL:"+(System.currentTimeMillis()-sqltime)+" ms.");
	                    
	                }
	                catch(Exception e)
	                {
	                    // The failing SQL is logged and the exception rethrown, which ends the
	                    // whole query; the finally block still closes the statement.
	                    sysLog.error(newMsg,e);
	                    throw e;
	                } 
	                finally 
	                {
	                    if(stmt != null) 
	                    {
	                        stmt.close();
	                    }
	                }
	                sysLog.stopPart();
	            }
	            //end newMsgV3
	            
	            if (stq.getReturnType().equalsIgnoreCase("OBJECTREF"))
	            {
	                if(queryHanlder.getResultType() == queryHanlder.DOCUMENT_RT )
	                {
	                    numdocs=idsH.size();
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.REGISTRY_PACKAGE_RT )
	                {
	                    numrp= idsH.size();
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.ASSOC_RT )
	                {
	                    numassoc= idsH.size();
	                }
	            }
	            else
	            {
	                
	                sysLog.startPart(getClass(),"_V3StoredQuery.Cache:"+queryHanlder.getResultType());
	                
	                Vector<Object> v = new Vector<Object>();
	                
	                double t=System.currentTimeMillis();
	                
	                if(queryHanlder.getResultType() == queryHanlder.DOCUMENT_RT )
	                {
	                    // With no ids the cache is not called, and v stays an empty Vector, so the
	                    // count is 0.
	                    if(idsH.size()>0)
	                    {
	                        v = cache.fetchAllExtrinsicObject(idsH,false);
	                    }
	                    if(v!=null)  
	                    {
		                    numdocs=v.size();
		                }
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.REGISTRY_PACKAGE_RT )
	                {
	                    if(idsH.size()>0)
	                    {
	                        v = cache.fetchAllRegistryPackage(idsH,false);
	                    }
	                    if(v!=null)
	                    {
		                    numrp= v.size();
	                    }
	                }
	                else if(queryHanlder.getResultType() == queryHanlder.ASSOC_RT )
	                {
	                    if(idsH.size()>0)
	                    {
	                        v = cache.fetchAllAssociationObject(idsH,false);
	                    }
	                    if(v!=null)
	                    {
		                    numassoc= v.size();
						}
	                }
	                
	                
	                sysLog.stopPart();
	                
	                // If idsH still holds entries after the fetch, the whole query returns null
	                // and no partial response is built.
	                if(idsH.size() != 0)
	                {
	                    sysLog.debug("Not all Object found in cache !!!");
	                    return null;
	                }
	                
	                
	                // The header is written only with the first handler and the footer only with
	                // the last; with three handlers, index 0 writes the header and its objects,
	                // index 1 only its objects, and index 2 its objects and the footer.
	                header = false;
	                footer = false;
	                
	                if(i==0)
	                {
	                    header = true;
	                }
	                if( (i+1) == absqh.length)
	                {
	                    footer = true;
	                }
	                
	                _createMessage(result,header,footer,v);
	            }
	        }
	        
	        //add a fast way for empty result
	        if(!footer)
	        {
	            sysLog.debug("No result.");
	            _createMessage(result,false,true,new Vector<Object>());
	        }
	        
	        if (stq.getReturnType().equalsIgnoreCase("OBJECTREF"))
	        {
	            // For OBJECTREF the bytes built so far are discarded and replaced by an ObjectRef
	            // list of every id from all handlers.
	            result = _createObjectRefMessage(allIdsH,ident);
	        }
	        
	    }
	    catch(Exception e)
	    {
	        sysLog.error(e);
	        throw e;
	    }
	    
	    return new XDSDocument(result.toByteArray(),numdocs,numassoc,numrp);
    }
    
    
    /**
     * headerB and footerB open and close a successful AdhocQueryResponse and its
     * RegistryObjectList; getBytes uses the platform default charset.
     */
    private static final byte headerB[]= new String(
	    "<AdhocQueryResponse status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success' xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0'>"+
	    "       <ns1:RegistryObjectList xmlns:ns1='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>").getBytes();
    private static final byte footerB[]=new String("    </ns1:RegistryObjectList></AdhocQueryResponse>").getBytes();
    
    private void _createMessage(ByteArrayOutputStream mess,boolean header,boolean footer,Vector<Object> v)
    {
        try
        {
            // Every element of v must be a byte[] whose first len bytes are exactly this
            // declaration, because that many bytes are cut from the front of each object.
            int len = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".length();
	        if(header)
	        {
	            mess.write(headerB);
	        }
	        Enumeration<Object> en = v.elements();
	        while(en.hasMoreElements())
	        {
	            byte tmp[]=(byte[])en.nextElement();
	            //skip the XML declaration
	            mess.write(tmp,len,tmp.length-len);
	        }
	        
	        if(footer)
	        {
	            mess.write(footerB);
	        }
        }
        catch(Exception e)
        {e.printStackTrace();}
    }
	
    //create the Objectref list
    private ByteArrayOutputStream _createObjectRefMessage(HashMap<String,String> allIdsH,IdentC ident)
    throws Exception
    {
        String homeid = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.homeCommunityID);
        String hometxt="home='"+homeid+"'";
        
        String tmp = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.setHomeId,"true");
        if("false".equals(tmp)) hometxt="";

	    ByteArrayOutputStream bout = new ByteArrayOutputStream();

        bout.write(headerB);
        
        Iterator<String> it = allIdsH.keySet().iterator();
        while(it.hasNext())
        {
            bout.write(
            	    new String("\t\t      <ns1:ObjectRef id='"+it.next()+"' "+hometxt+"/>").getBytes()
                    );
        }
	    
        bout.write(footerB);
        
        return bout;
    }
}

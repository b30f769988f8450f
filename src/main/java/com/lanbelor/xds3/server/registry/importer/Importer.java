/*
 * Turns a SOAP submit request into registry database rows. copy parses the request element into a
 * binding object and wraps it in a ServerRequestContext under the caller's ident. It then splits
 * the object list into the context's top-level object and object-reference maps, and inserts only
 * the top-level objects through the ident's registry persistence manager in one call.
 */
package com.lanbelor.xds3.server.registry.importer;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.SOAPRequestData;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.ebxml.request.ServerRequestContext;

import java.util.ArrayList;

import org.oasis.ebxml.registry.bindings.lcm.SubmitObjectsRequest;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectListType;
import org.oasis.ebxml.registry.bindings.rs.RegistryRequestType;
import org.w3c.dom.Element;

public class Importer {
	  private static final SysOut sysLog = SysOut.getInstance("XDS3");
	  private BindingUtility bu = BindingUtility.getInstance();

	
	public void copy(SOAPRequestData data,IdentC ident) throws Exception {
		  long time = System.currentTimeMillis();
		  
		  Element elem = data.getRequestElement();
		  SQLPersistenceManagerImpl impl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
		  
		  sysLog.debug(elem.getNodeName());
		  // The casts below require the parsed object to be a RegistryRequestType, and more
		  // narrowly a SubmitObjectsRequest; any other request type fails with ClassCastException.
		  Object o = BindingUtility.getInstance().getRequestObject(elem);

		  // For a submit request this gives
		  // "Request.org.oasis.ebxml.registry.bindings.lcm.SubmitObjectsRequest".
		  String contextId = "Request."+o.getClass().getName();
			sysLog.debug("contextId:"+contextId);
		  ServerRequestContext context = new ServerRequestContext(contextId,(RegistryRequestType)o, ident);
		  SubmitObjectsRequest req = (SubmitObjectsRequest)context.getCurrentRegistryRequest();
		RegistryObjectListType objs = req.getRegistryObjectList();
		// Fills both context maps from the list; only the top-level map's values are passed on for
		// insertion.
		bu.getObjectRefsAndRegistryObjects(objs, context.getTopLevelObjectsMap(), context.getObjectRefsMap());
		
		ArrayList list = new  ArrayList<>();
		list.addAll(context.getTopLevelObjectsMap().values());
		sysLog.debug("now insert:"+list.size());
		
		impl.insertWithDeleteCache(context, list);

		  // Elapsed milliseconds go to standard output, not to sysLog.
		  System.out.println("----------END !! Time:" + (System.currentTimeMillis() - time));
	}
}

package com.lanbelor.xds3.server.ebxml.request;

import com.lanbelor.xds3.server.cfg.IdentC;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oasis.ebxml.registry.bindings.rs.RegistryRequestType;

/**
 * State of one ebXML request: the request object, the ident whose connections are used, the bind
 * values of a stored query and the map of replaced ids (symbolic id -> assigned id).
 */
public class ServerRequestContext
{
   private RegistryRequestType currentRegistryRequest = null;
   private IdentC ident = null;
   private Map topLevelObjectsMap = new LinkedHashMap();
   private Map objectRefsMap = new LinkedHashMap();
   private HashMap idMap = new HashMap();
   private List storedQueryParams = null;

   /**
    * req may be null, e.g. for queries made by the registry itself.
    */
   public ServerRequestContext(String contextId, RegistryRequestType req, IdentC ident)
   {
      this.currentRegistryRequest = req;
      this.ident = ident;
   }

   public RegistryRequestType getCurrentRegistryRequest()
   {
      return currentRegistryRequest;
   }

   public IdentC getIdent()
   {
      return ident;
   }

   /** id -> top-level RegistryObject of the request */
   public Map getTopLevelObjectsMap()
   {
      return topLevelObjectsMap;
   }

   /** id -> top-level ObjectRef of the request */
   public Map getObjectRefsMap()
   {
      return objectRefsMap;
   }

   /** Values for the '?' of the query SQL, bound in order as strings; may be null. */
   public void setStoredQueryParams(List params)
   {
      storedQueryParams = params;
   }

   public List getStoredQueryParams()
   {
      return storedQueryParams;
   }

   /**
    * Makes m the map that receives the replaced ids, so ids mapped earlier in the same request are
    * reused. A null m keeps the context's own map.
    */
   public void setIdToLidMap(HashMap m)
   {
      if (m != null)
         idMap = m;
   }

   /** symbolic id -> assigned urn:uuid: id */
   public Map getIdMap()
   {
      return idMap;
   }

   /** The ident's registry select connection; it stays owned (and closed) by the ident. */
   public Connection getSelectDBConnection() throws Exception
   {
      return ident.getRegistrySelectDBConnection();
   }

   /**
    * Ends the use of the select connection by this context. There is nothing to close: the
    * connection belongs to the ident, which hands the same connection out for the rest of the
    * request and closes it at the end.
    */
   public void closeSelectDBConnect()
   {
   }
}

/*
 * Dispatches one unmarshalled ebXML registry message by its runtime type to submit, ad hoc query
 * or remove handling. Each handler works through the persistence layer of the given ident and the
 * ServerRequestContext built once in the constructor. Submission first rewrites empty or symbolic
 * ids to fresh ids across the objects and their composed children. It then splits the list into
 * top-level objects and object refs in the context maps, inserts the top-level objects, and hands
 * the targets of RPLC and XFRM_RPLC associations to IHEVersion. Results are wrapped in a Response;
 * null or unsupported messages raise an exception.
 */
package com.lanbelor.xds3.server.ebxml.communication;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.cfg.servlet.DontDeleteIds;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.ebxml.request.ServerRequestContext;
import com.lanbelor.xds3.server.ebxml.spirit.version.IHEVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.oasis.ebxml.registry.bindings.lcm.RemoveObjectsRequest;
import org.oasis.ebxml.registry.bindings.lcm.SubmitObjectsRequest;
import org.oasis.ebxml.registry.bindings.query.AdhocQueryRequest;
import org.oasis.ebxml.registry.bindings.query.AdhocQueryResponse;
import org.oasis.ebxml.registry.bindings.rim.AssociationType1;
import org.oasis.ebxml.registry.bindings.rim.ClassificationNodeType;
import org.oasis.ebxml.registry.bindings.rim.ClassificationSchemeType;
import org.oasis.ebxml.registry.bindings.rim.ClassificationType;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifierType;
import org.oasis.ebxml.registry.bindings.rim.ObjectRefType;
import org.oasis.ebxml.registry.bindings.rim.QueryExpressionType;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectList;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rs.RegistryRequestType;

/**
 * One ebXML registry request (SubmitObjectsRequest, AdhocQueryRequest or RemoveObjectsRequest)
 * processed against the registry database of an ident. Nothing is committed here; the caller
 * commits or rolls back the ident's connections.
 */
public class Request
{
   private static final SysOut sysLog = SysOut.getInstance("XDS3");
   /**
    * Association types whose target object is gathered after insertion as a replaced document.
    */
   private static final String RPLC = "urn:ihe:iti:2007:AssociationType:RPLC";
   private static final String XFRM_RPLC = "urn:ihe:iti:2007:AssociationType:XFRM_RPLC";

   private Object message = null;
   private IdentC ident = null;
   private ServerRequestContext context = null;

   public Request(Object message, IdentC ident)
   {
      this.message = message;
      this.ident = ident;
      // Only RegistryRequestType messages reach the context; any other message still gets a
      // context with a null request, which process rejects later. A null message names the context
      // "Request.null" through string concatenation.
      RegistryRequestType req = (message instanceof RegistryRequestType) ? (RegistryRequestType) message : null;
      context = new ServerRequestContext("Request." + (message == null ? null : message.getClass().getName()), req, ident);
   }

   public ServerRequestContext getServerRequestContext()
   {
      return context;
   }

   public Object getMessage()
   {
      return message;
   }

   public Response process() throws Exception
   {
      // Paired with stopPart in the finally block, so the log part is closed on every return and
      // on any exception thrown by a handler.
      sysLog.startPart(getClass(), "process");
      try {
         if (message instanceof SubmitObjectsRequest) {
            _submitObjects((SubmitObjectsRequest) message);
            return new Response(Utility.getInstance().createRegistryResponseSuccess());
         }
         if (message instanceof AdhocQueryRequest)
            return new Response(_adhocQuery((AdhocQueryRequest) message));
         if (message instanceof RemoveObjectsRequest) {
            _removeObjects((RemoveObjectsRequest) message);
            return new Response(Utility.getInstance().createRegistryResponseSuccess());
         }
         // Reached for a null message and for any type not matched above, including other
         // RegistryRequestType subclasses.
         throw new Exception("InvalidRequest: unsupported request " + (message == null ? null : message.getClass().getName()));
      } finally {
         sysLog.stopPart();
      }
   }

   /**
    * Replaces symbolic ids, stores all objects and deprecates the documents replaced by RPLC or
    * XFRM_RPLC associations.
    */
   private void _submitObjects(SubmitObjectsRequest req) throws Exception
   {
      BindingUtility bu = BindingUtility.getInstance();
      // The live list of the request, so the id rewrites done by _replaceIds land in the very
      // objects that are split and inserted next.
      List objs = bu.getRegistryObjectList(req.getRegistryObjectList());
      // Must run before the split below, because the maps are keyed by getId; splitting first
      // would key them by the old symbolic ids.
      _replaceIds(objs);
      bu.getObjectRefsAndRegistryObjects(req.getRegistryObjectList(), context.getTopLevelObjectsMap(), context.getObjectRefsMap());
      // Only top-level registry objects are inserted; object refs stay in the context's ref map.
      // Since these are map values, an id repeated in the request keeps only its last object.
      List list = new ArrayList(context.getTopLevelObjectsMap().values());
      sysLog.debug("submit: " + list.size() + " objects, idMap:" + context.getIdMap());
      SQLPersistenceManagerImpl.getRegistryDBInstance(ident).insert(context, list);

      // Targets are read after _replaceIds, so a symbolic target reference has already been
      // rewritten to its new id.
      ArrayList replaced = new ArrayList();
      for (Iterator it = list.iterator(); it.hasNext();) {
         Object o = it.next();
         if (o instanceof AssociationType1) {
            AssociationType1 as = (AssociationType1) o;
            if (RPLC.equals(as.getAssociationType()) || XFRM_RPLC.equals(as.getAssociationType()))
               replaced.add(as.getTargetObject());
         }
      }
      // Skipped when no replacing association was submitted. Both the select and the modify
      // connection of the ident are handed over.
      if (replaced.size() > 0) {
         new IHEVersion().setExtrinsicObjectDeprecatedAndChilds(null, ident.getRegistrySelectDBConnection(),
               ident.getRegistryModifyDBConnection(), replaced);
      }
   }

   /**
    * Gives every object (composed ones included) whose id is empty or symbolic a new urn:uuid: id,
    * recorded in the idMap, and rewrites the references to replaced ids. Kept are valid urn:uuid:
    * ids and other URNs (the canonical ids of the ebRS/IHE schemes and nodes).
    */
   private void _replaceIds(List objs) throws Exception
   {
      com.lanbelor.xds3.server.ebxml.uuid.Utility util = com.lanbelor.xds3.server.ebxml.uuid.Utility.getInstance();
      Map idMap = context.getIdMap();
      List all = new ArrayList();
      for (Iterator it = objs.iterator(); it.hasNext();)
         _collect(it.next(), all);

      for (Iterator it = all.iterator(); it.hasNext();) {
         RegistryObjectType ro = (RegistryObjectType) it.next();
         String id = ro.getId();
         // Empty means null or zero length. Such an object gets a fresh id that is not recorded in
         // idMap, since there is no old id to map from.
         boolean empty = id == null || id.length() == 0;
         // Kept unchanged are ids the uuid utility accepts and urn: ids outside urn:uuid:. A
         // symbolic id such as "Document01", or a urn:uuid: value the utility rejects, is
         // replaced.
         if (!empty && (util.isValidRegistryId(id) || (id.startsWith("urn:") && !id.startsWith("urn:uuid:"))))
            continue;
         // Reusing an existing idMap entry gives every object sharing one symbolic id, including
         // ids mapped earlier in this context, the same new id.
         String newId = empty ? null : (String) idMap.get(id);
         if (newId == null) {
            newId = util.createId();
            if (!empty)
               idMap.put(id, newId);
         }
         ro.setId(newId);
      }
      // With no mapped ids, no reference can point at a replaced id, so the second pass is
      // skipped.
      if (idMap.size() == 0)
         return;
      // Runs only after every id is assigned, so a reference to an object that appears later in
      // the list is still rewritten.
      for (Iterator it = all.iterator(); it.hasNext();) {
         RegistryObjectType ro = (RegistryObjectType) it.next();
         ro.setLid(_map(idMap, ro.getLid()));
         ro.setObjectType(_map(idMap, ro.getObjectType()));
         if (ro instanceof AssociationType1) {
            AssociationType1 as = (AssociationType1) ro;
            as.setSourceObject(_map(idMap, as.getSourceObject()));
            as.setTargetObject(_map(idMap, as.getTargetObject()));
         } else if (ro instanceof ClassificationType) {
            ClassificationType cl = (ClassificationType) ro;
            cl.setClassifiedObject(_map(idMap, cl.getClassifiedObject()));
            cl.setClassificationScheme(_map(idMap, cl.getClassificationScheme()));
            cl.setClassificationNode(_map(idMap, cl.getClassificationNode()));
         } else if (ro instanceof ExternalIdentifierType) {
            ExternalIdentifierType ei = (ExternalIdentifierType) ro;
            ei.setRegistryObject(_map(idMap, ei.getRegistryObject()));
            ei.setIdentificationScheme(_map(idMap, ei.getIdentificationScheme()));
         } else if (ro instanceof ClassificationNodeType) {
            ClassificationNodeType cn = (ClassificationNodeType) ro;
            cn.setParent(_map(idMap, cn.getParent()));
         }
      }
   }

   /**
    * With idMap {Document01 -> urn:uuid:a}, the ref "Document01" yields urn:uuid:a, while an
    * unmapped ref or null comes back unchanged.
    */
   private String _map(Map idMap, String ref)
   {
      String id = ref == null ? null : (String) idMap.get(ref);
      return id == null ? ref : id;
   }

   /** Adds o and the registry objects it composes (classifications, identifiers, nodes) to all. */
   private void _collect(Object o, List all)
   {
      // Non-registry objects such as ObjectRefs are not collected, so their ids are never
      // rewritten.
      if (!(o instanceof RegistryObjectType))
         return;
      RegistryObjectType ro = (RegistryObjectType) o;
      all.add(ro);
      // A copy, so the addAll calls below never modify the object's own classification list; the
      // recursion reaches nested nodes at any depth.
      List children = new ArrayList(ro.getClassification());
      children.addAll(ro.getExternalIdentifier());
      if (ro instanceof ClassificationSchemeType)
         children.addAll(((ClassificationSchemeType) ro).getClassificationNode());
      else if (ro instanceof ClassificationNodeType)
         children.addAll(((ClassificationNodeType) ro).getClassificationNode());
      for (Iterator it = children.iterator(); it.hasNext();)
         _collect(it.next(), all);
   }

   /**
    * Runs the SQL of the query expression with the stored query params of the context and returns
    * the found objects in an AdhocQueryResponse.
    */
   private AdhocQueryResponse _adhocQuery(AdhocQueryRequest req) throws Exception
   {
      BindingUtility bu = BindingUtility.getInstance();
      QueryExpressionType qe = req.getAdhocQuery().getQueryExpression();
      StringBuffer sql = new StringBuffer();
      // Only String content pieces form the SQL; other content objects are ignored. The pieces are
      // joined without separators and then trimmed.
      for (Iterator it = qe.getContent().iterator(); it.hasNext();) {
         Object o = it.next();
         if (o instanceof String)
            sql.append((String) o);
      }
      List objs = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(context, sql.toString().trim(),
            context.getStoredQueryParams(), req.getResponseOption(), null, null);
      // Closes the select connection right after the query returns and before the response is
      // built.
      context.closeSelectDBConnect();

      AdhocQueryResponse resp = bu.queryFac.createAdhocQueryResponse();
      resp.setStatus(Utility.SUCCESS);
      RegistryObjectList list = bu.rimFac.createRegistryObjectList();
      list.getIdentifiable().addAll(objs);
      resp.setRegistryObjectList(list);
      return resp;
   }

   /**
    * Removes the objects named in the ObjectRefList; ids that must never be deleted
    * (DontDeleteIds) are skipped.
    */
   private void _removeObjects(RemoveObjectsRequest req) throws Exception
   {
      List ids = new ArrayList();
      // Without an ObjectRefList the id list stays empty and is still passed to delete.
      if (req.getObjectRefList() != null) {
         for (Iterator it = req.getObjectRefList().getObjectRef().iterator(); it.hasNext();) {
            String id = ((ObjectRefType) it.next()).getId();
            // A protected id is skipped with a warning instead of failing the request, so the
            // remaining ids are still deleted.
            if (DontDeleteIds.containsNotDeleteID(id)) {
               sysLog.warn("RemoveObjectsRequest: " + id + " must not be deleted -> skipped");
               continue;
            }
            ids.add(id);
         }
      }
      SQLPersistenceManagerImpl.getRegistryDBInstance(ident).delete(context, ids);
   }
}

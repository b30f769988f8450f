/*
 * Maps ebRIM registry objects onto relational rows and back, with one table per object class and
 * the Slot, Name_ and Description child tables keyed by a parent id. Writes go through insert,
 * which recurses through _insertObject over classifications, external identifiers and
 * classification nodes, filling missing fields on the objects before each row is written, and then
 * mirrors the top-level objects into the CacheHanlder tables. delete clears child rows before
 * their owner rows. Reads first select ids with the caller's SQL; _load then rebuilds each object
 * with _fromRow and attaches child rows that _childRows gathers in one query per child table.
 */
package com.lanbelor.xds3.server.ebxml.rdb;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.request.ServerRequestContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oasis.ebxml.registry.bindings.query.ResponseOptionType;
import org.oasis.ebxml.registry.bindings.query.ReturnType;
import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.AssociationType1;
import org.oasis.ebxml.registry.bindings.rim.ClassificationNodeType;
import org.oasis.ebxml.registry.bindings.rim.ClassificationSchemeType;
import org.oasis.ebxml.registry.bindings.rim.ClassificationType;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifierType;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObjectType;
import org.oasis.ebxml.registry.bindings.rim.InternationalStringType;
import org.oasis.ebxml.registry.bindings.rim.LocalizedString;
import org.oasis.ebxml.registry.bindings.rim.LocalizedStringType;
import org.oasis.ebxml.registry.bindings.rim.ObjectFactory;
import org.oasis.ebxml.registry.bindings.rim.ObjectRef;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackageType;
import org.oasis.ebxml.registry.bindings.rim.Slot;
import org.oasis.ebxml.registry.bindings.rim.SlotType1;
import org.oasis.ebxml.registry.bindings.rim.Value;
import org.oasis.ebxml.registry.bindings.rim.VersionInfoType;

/**
 * Registry persistence layer: stores ebRIM 3.0 objects with their composed objects (slots, names,
 * descriptions, classifications, external identifiers, classification nodes) in the RIM tables
 * (res/mysql.crea.sql) and keeps the query cache (CacheHanlder) in step; loads them back and runs
 * the SQL of queries. It holds no state: connections always come from the ident of the call, and
 * nothing is committed here.
 */
public class SQLPersistenceManagerImpl
{
   private static final SysOut sysLog = SysOut.getInstance("XDS3");
   /**
    * The single shared instance; the private constructor keeps any other from being made.
    */
   private static final SQLPersistenceManagerImpl instance = new SQLPersistenceManagerImpl();

   /**
    * Prefix of the default objectType; e.g. a ClassificationNode stored without objectType gets
    * this prefix followed by "ClassificationNode".
    */
   private static final String OBJECT_TYPE_PREFIX = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:";
   /**
    * Language and charset that _setStrings leaves unset on loaded strings; on insert, lang and
    * charset are stored as given.
    */
   private static final String DEFAULT_LANG = "en-us";
   private static final String DEFAULT_CHARSET = "UTF-8";

   /** The RegistryObject tables this layer reads and writes; each table is named after its RIM class. */
   private static final String[] TABLES = { "ExtrinsicObject", "RegistryPackage", "Association", "Classification",
         "ExternalIdentifier", "ClassificationScheme", "ClassificationNode" };
   /**
    * Tables whose rows point to their owner through a parent column; delete empties them for the
    * object and for its classifications and external identifiers.
    */
   private static final String[] CHILD_TABLES = { "Slot", "Name_", "Description" };
   /**
    * Case-insensitive match of the first word after a "from" keyword; e.g. "Select * FROM
    * ExtrinsicObject eo" gives group 1 "ExtrinsicObject".
    */
   private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bfrom\\s+(\\w+)");

   private SQLPersistenceManagerImpl()
   {
   }

   /** One stateless instance serves every ident. */
   public static SQLPersistenceManagerImpl getRegistryDBInstance(IdentC ident)
   {
      // ident is not consulted, because the instance keeps no per-ident data.
      return instance;
   }

   /**
    * Runs literal SQL on the registry select connection. Each row is a HashMap keyed by the
    * strings in cols, with the String column values (null allowed). table is only a label.
    */
   public Vector executeSQLQuery(IdentC ident, String sql, String table, String[] cols) throws Exception
   {
      sysLog.debugSQL(sql);
      // Reads go to the select connection, not to the modify connection that insert and delete
      // use.
      Statement stmt = ident.getRegistrySelectDBConnection().createStatement();
      // The statement is closed in finally even when the query throws; _readRows closes the result
      // set itself.
      try {
         return _readRows(stmt.executeQuery(sql), cols);
      } finally {
         stmt.close();
      }
   }

   /**
    * As executeSQLQuery, with params bound in order as strings.
    */
   public Vector executePreparedSelectSQLQuery(IdentC ident, String sql, String table, String[] cols, String[] params) throws Exception
   {
      sysLog.debugSQL(sql);
      PreparedStatement stmt = ident.getRegistrySelectDBConnection().prepareStatement(sql);
      try {
         // Parameters bind from index 1; with null params the SQL runs with no bindings.
         for (int i = 0; params != null && i < params.length; i++)
            stmt.setString(i + 1, params[i]);
         return _readRows(stmt.executeQuery(), cols);
      } finally {
         stmt.close();
      }
   }

   /**
    * Runs the SQL of a query (params bound in order as strings) and returns the objects whose ids
    * it selects (column "id", else the first column), each once, in the order found: ObjectRefs
    * for returnType ObjectRef, otherwise the objects with their DB status, with classifications and
    * external identifiers when returnComposedObjects is set. table names the RIM table of the ids;
    * null takes the first table after FROM, or searches all tables when that is no RIM table.
    * objectRefs is not used (every caller passes null).
    */
   public List executeSQLQuery(ServerRequestContext ctx, String sql, List params, ResponseOptionType responseOption,
         String table, List objectRefs) throws Exception
   {
      // as in RegistrySQ: everything up to and including ':#' is not part of the SQL
      int index = sql.indexOf(":#");
      // Example: "q1:#select id from Association" leaves "select id from Association"; SQL without
      // ":#" is used unchanged.
      if (index != -1)
         sql = sql.substring(index + ":#".length());
      sysLog.debugSQL(sql);

      // Ids are read and their objects loaded over this same select connection.
      Connection conn = ctx.getSelectDBConnection();
      // A LinkedHashSet drops repeated ids, e.g. from joins, while keeping the order in which they
      // were first seen.
      LinkedHashSet ids = new LinkedHashSet();
      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
         for (int i = 0; params != null && i < params.size(); i++)
            stmt.setString(i + 1, (String) params.get(i));
         ResultSet rs = stmt.executeQuery();
         // findColumn throws SQLException when the result has no "id" column, and the first column
         // then supplies the ids.
         int col = 1;
         try {
            col = rs.findColumn("id");
         } catch (SQLException e) {
            col = 1;
         }
         while (rs.next())
            ids.add(rs.getString(col));
         rs.close();
      } finally {
         stmt.close();
      }

      // _tableOfSQL may still return null, e.g. for "select parent from Slot"; _load then tries
      // every table in TABLES order for each id.
      if (table == null)
         table = _tableOfSQL(sql);
      // With the ObjectRef return type no table is read at all. Composed objects are loaded when
      // no response option is given.
      boolean refsOnly = responseOption != null && responseOption.getReturnType() == ReturnType.OBJECT_REF;
      boolean composed = responseOption == null || responseOption.isReturnComposedObjects();
      ObjectFactory rimFac = BindingUtility.getInstance().rimFac;
      List result = new ArrayList();
      for (Iterator it = ids.iterator(); it.hasNext();) {
         String id = (String) it.next();
         if (refsOnly) {
            ObjectRef ref = rimFac.createObjectRef();
            ref.setId(id);
            result.add(ref);
            continue;
         }
         // An id found in no table yields null and is left out, so the result can be shorter than
         // the id set.
         RegistryObjectType ro = _load(conn, table, id, composed);
         if (ro != null)
            result.add(ro);
      }
      sysLog.debug("executeSQLQuery: " + result.size() + " objects");
      return result;
   }

   /**
    * Stores the objects with their composed objects, and ExtrinsicObjects, RegistryPackages and
    * Associations also in the query cache. Missing lid (= id), version (1), objectType and
    * references of composed objects to their owner are filled in on the objects themselves.
    */
   public void insert(ServerRequestContext ctx, List registryObjects) throws Exception
   {
      // All rows and cache updates of one call go over the modify connection of the ident.
      Connection conn = ctx.getIdent().getRegistryModifyDBConnection();
      CacheHanlder cache = new CacheHanlder(conn, ctx.getIdent());
      for (Iterator it = registryObjects.iterator(); it.hasNext();) {
         RegistryObjectType ro = (RegistryObjectType) it.next();
         // The object is written first, so the lid, version and objectType that _insertObject
         // fills in are already on it when the cache stores it.
         _insertObject(conn, ro, null, null);
         // Only these three top-level types are cached; classifications, identifiers, schemes and
         // nodes go to the RIM tables alone.
         if (ro instanceof ExtrinsicObject)
            cache.storeExtrinsicObject((ExtrinsicObject) ro);
         else if (ro instanceof RegistryPackage)
            cache.storeRegistryPackage((RegistryPackage) ro);
         else if (ro instanceof Association)
            cache.storeAssocObject((Association) ro);
      }
   }

   /**
    * insert for already formed objects (direct import): their cache rows are deleted first,
    * because the cache insert is a plain INSERT.
    */
   public void insertWithDeleteCache(ServerRequestContext ctx, List registryObjects) throws Exception
   {
      CacheHanlder cache = new CacheHanlder(ctx.getIdent().getRegistryModifyDBConnection(), ctx.getIdent());
      for (Iterator it = registryObjects.iterator(); it.hasNext();) {
         RegistryObjectType ro = (RegistryObjectType) it.next();
         if (ro instanceof ExtrinsicObject)
            cache.deleteExtrinsicObjectFromStore(ro.getId());
         else if (ro instanceof RegistryPackage)
            cache.deleteRegistryPackageFromStore(ro.getId());
         else if (ro instanceof Association)
            cache.deleteAssocObject(ro.getId());
      }
      // insert makes its own CacheHanlder on the same modify connection, so these cache deletes
      // and the inserts share one connection.
      insert(ctx, registryObjects);
   }

   /**
    * Removes the objects with the given ids, whatever their type, with their slots, names,
    * descriptions, classifications and external identifiers, and their cache rows.
    */
   public void delete(ServerRequestContext ctx, List ids) throws Exception
   {
      // The ids may be of any type and are not checked first; an unknown id just deletes zero rows
      // everywhere.
      Connection conn = ctx.getIdent().getRegistryModifyDBConnection();
      CacheHanlder cache = new CacheHanlder(conn, ctx.getIdent());
      for (Iterator it = ids.iterator(); it.hasNext();) {
         String id = (String) it.next();
         sysLog.debug("delete:" + id);
         for (int i = 0; i < CHILD_TABLES.length; i++) {
            String t = CHILD_TABLES[i];
            // The child rows of the object's classifications and external identifiers are deleted
            // while those owner rows still exist, because these subqueries find them through
            // classifiedObject and registryObject; running the Classification and
            // ExternalIdentifier deletes below first would leave those child rows behind.
            _update(conn, "delete from " + t + " where parent in (select id from Classification where classifiedObject = ?)", id);
            _update(conn, "delete from " + t + " where parent in (select id from ExternalIdentifier where registryObject = ?)", id);
            _update(conn, "delete from " + t + " where parent = ?", id);
         }
         _update(conn, "delete from Classification where classifiedObject = ?", id);
         _update(conn, "delete from ExternalIdentifier where registryObject = ?", id);
         // The type of the id is not known, so a delete is issued on each RIM table; only the
         // table that holds the id loses a row.
         for (int i = 0; i < TABLES.length; i++)
            _update(conn, "delete from " + TABLES[i] + " where id = ?", id);
         // All three cache stores are cleared for the same reason, whatever the object's type.
         cache.deleteExtrinsicObjectFromStore(id);
         cache.deleteRegistryPackageFromStore(id);
         cache.deleteAssocObject(id);
      }
   }

   // ---------------------------------------------------------------- reading

   private Vector _readRows(ResultSet rs, String[] cols) throws SQLException
   {
      // Each result row becomes a new HashMap; a label repeated in cols keeps only one entry.
      Vector v = new Vector();
      while (rs.next()) {
         HashMap row = new HashMap();
         for (int i = 0; i < cols.length; i++) {
            String value;
            try {
               value = rs.getString(cols[i]);
            } catch (SQLException e) {
               // a label the driver does not know (e.g. an expression) is read by position
               value = rs.getString(i + 1);
            }
            row.put(cols[i], value);
         }
         v.addElement(row);
      }
      // The result set is closed here, while the caller closes its statement.
      rs.close();
      return v;
   }

   /** The RIM table (canonical spelling) of the first table after FROM, or null. */
   private String _tableOfSQL(String sql)
   {
      // find takes the first match in the text; e.g. "select id from ExtrinsicObject where id in
      // (select parent from Slot)" yields ExtrinsicObject.
      Matcher m = FROM_TABLE.matcher(sql);
      return m.find() ? _canonicalTable(m.group(1)) : null;
   }

   private String _canonicalTable(String name)
   {
      // Matching ignores case, so "extrinsicobject" returns "ExtrinsicObject", the spelling that
      // _fromRow compares with equals.
      for (int i = 0; name != null && i < TABLES.length; i++) {
         if (TABLES[i].equalsIgnoreCase(name))
            return TABLES[i];
      }
      return null;
   }

   /** Loads one object from table (all RIM tables when it is no RIM table); null if not found. */
   private RegistryObjectType _load(Connection conn, String table, String id, boolean composed) throws Exception
   {
      // A canonical name ends the recursion, since every TABLES entry maps to itself.
      String t = _canonicalTable(table);
      if (t == null) {
         // The first table in TABLES order that holds the id wins.
         for (int i = 0; i < TABLES.length; i++) {
            RegistryObjectType ro = _load(conn, TABLES[i], id, composed);
            if (ro != null)
               return ro;
         }
         return null;
      }
      // Only the first row is used, as id is taken to be unique within one table.
      List l = _loadRows(conn, "select * from " + t + " where id = ?", id, t);
      if (l.size() == 0)
         return null;
      RegistryObjectType ro = (RegistryObjectType) l.get(0);

      // Sorting by sequenceId keeps the values of one slot adjacent and in stored order, which
      // _setChildren needs to group them.
      Map slots = _childRows(conn, "Slot", id, " order by sequenceId");
      Map names = _childRows(conn, "Name_", id, "");
      Map descriptions = _childRows(conn, "Description", id, "");
      // One map per child table serves the object and each of its composed objects, which look up
      // their rows by their own ids.
      _setChildren(ro, slots, names, descriptions);
      // Without composed, the child rows of classifications and identifiers were still fetched by
      // _childRows but are not used.
      if (composed) {
         l = _loadRows(conn, "select * from Classification where classifiedObject = ?", id, "Classification");
         for (int i = 0; i < l.size(); i++)
            _setChildren((RegistryObjectType) l.get(i), slots, names, descriptions);
         ro.getClassification().addAll(l);
         l = _loadRows(conn, "select * from ExternalIdentifier where registryObject = ?", id, "ExternalIdentifier");
         for (int i = 0; i < l.size(); i++)
            _setChildren((RegistryObjectType) l.get(i), slots, names, descriptions);
         ro.getExternalIdentifier().addAll(l);
      }
      return ro;
   }

   /**
    * Binds id to the single placeholder and builds one object per row with _fromRow.
    */
   private List _loadRows(Connection conn, String sql, String id, String table) throws Exception
   {
      List l = new ArrayList();
      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
         stmt.setString(1, id);
         ResultSet rs = stmt.executeQuery();
         while (rs.next())
            l.add(_fromRow(rs, table));
         rs.close();
      } finally {
         stmt.close();
      }
      return l;
   }

   /**
    * Rows of a child table (Slot, Name_, Description) of the object and of its classifications and
    * external identifiers, as parent -> List of rows (String[]: name_, slotType, value for Slot;
    * lang, charset, value for the others).
    */
   private Map _childRows(Connection conn, String t, String id, String orderBy) throws Exception
   {
      // The three branches cover rows owned by the object, by its classifications and by its
      // external identifiers, so id is bound to all three placeholders; an order by clause, when
      // given, sorts the whole union.
      String sql = "select x.* from " + t + " x where x.parent = ?"
            + " union all select x.* from " + t + " x, Classification c where c.classifiedObject = ? and x.parent = c.id"
            + " union all select x.* from " + t + " x, ExternalIdentifier e where e.registryObject = ? and x.parent = e.id"
            + orderBy;
      // row[0], row[1] and row[2] hold name_, slotType, value for Slot, and lang, charset, value
      // for Name_ and Description.
      String[] cols = "Slot".equals(t) ? new String[] { "name_", "slotType", "value" } : new String[] { "lang", "charset", "value" };
      Map m = new HashMap();
      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
         for (int i = 1; i <= 3; i++)
            stmt.setString(i, id);
         ResultSet rs = stmt.executeQuery();
         while (rs.next()) {
            // Rows are grouped by parent id, each list keeping the result order.
            String parent = rs.getString("parent");
            List rows = (List) m.get(parent);
            if (rows == null) {
               rows = new ArrayList();
               m.put(parent, rows);
            }
            rows.add(new String[] { rs.getString(cols[0]), rs.getString(cols[1]), rs.getString(cols[2]) });
         }
         rs.close();
      } finally {
         stmt.close();
      }
      return m;
   }

   private void _setChildren(RegistryObjectType ro, Map slots, Map names, Map descriptions) throws Exception
   {
      ObjectFactory rimFac = BindingUtility.getInstance().rimFac;
      List rows = (List) slots.get(ro.getId());
      Slot slot = null;
      for (int i = 0; rows != null && i < rows.size(); i++) {
         String[] row = (String[]) rows.get(i);
         // Consecutive rows with the same name form one slot: rows A/x, A/y, B/NULL yield slot A
         // with values x and y and slot B with an empty value list. A name that recurs after
         // another name starts a second slot.
         if (slot == null || !slot.getName().equals(row[0])) {
            slot = rimFac.createSlot();
            slot.setName(row[0]);
            slot.setSlotType(row[1]);
            slot.setValueList(rimFac.createValueList());
            ro.getSlot().add(slot);
         }
         // A NULL value is the row _insertSlots writes for a slot without values, so it adds no
         // Value.
         if (row[2] != null) {
            Value v = rimFac.createValue();
            v.setValue(row[2]);
            slot.getValueList().getValue().add(v);
         }
      }
      // Name and Description are created only when rows exist for this id; otherwise they stay
      // unset.
      if (names.get(ro.getId()) != null) {
         ro.setName(rimFac.createName());
         _setStrings(ro.getName(), (List) names.get(ro.getId()));
      }
      if (descriptions.get(ro.getId()) != null) {
         ro.setDescription(rimFac.createDescription());
         _setStrings(ro.getDescription(), (List) descriptions.get(ro.getId()));
      }
   }

   private void _setStrings(InternationalStringType is, List rows) throws Exception
   {
      for (int i = 0; i < rows.size(); i++) {
         String[] row = (String[]) rows.get(i);
         LocalizedString ls = BindingUtility.getInstance().rimFac.createLocalizedString();
         // defaults are left unset, so they are not written out
         if (row[0] != null && !DEFAULT_LANG.equals(row[0]))
            ls.setLang(row[0]);
         if (row[1] != null && !DEFAULT_CHARSET.equals(row[1]))
            ls.setCharset(row[1]);
         ls.setValue(row[2]);
         is.getLocalizedString().add(ls);
      }
   }

   /** The object (element instance) of the current row of a RIM table. */
   private RegistryObjectType _fromRow(ResultSet rs, String table) throws Exception
   {
      // Dispatches on the canonical table name; any name other than the first six is read as a
      // ClassificationNode.
      ObjectFactory f = BindingUtility.getInstance().rimFac;
      RegistryObjectType ro;
      if ("ExtrinsicObject".equals(table)) {
         ExtrinsicObjectType eo = f.createExtrinsicObject();
         eo.setMimeType(rs.getString("mimeType"));
         // Any isOpaque other than "1", NULL included, leaves the flag unset.
         if ("1".equals(rs.getString("isOpaque")))
            eo.setIsOpaque(true);
         eo.setContentVersionInfo(_versionInfo(rs.getString("contentVersionName"), rs.getString("contentComment")));
         ro = eo;
      } else if ("RegistryPackage".equals(table)) {
         ro = f.createRegistryPackage();
      } else if ("Association".equals(table)) {
         AssociationType1 as = f.createAssociation();
         as.setAssociationType(rs.getString("associationType"));
         as.setSourceObject(rs.getString("sourceObject"));
         as.setTargetObject(rs.getString("targetObject"));
         ro = as;
      } else if ("Classification".equals(table)) {
         ClassificationType cl = f.createClassification();
         cl.setClassificationScheme(rs.getString("classificationScheme"));
         cl.setClassifiedObject(rs.getString("classifiedObject"));
         cl.setClassificationNode(rs.getString("classificationNode"));
         cl.setNodeRepresentation(rs.getString("nodeRepresentation"));
         ro = cl;
      } else if ("ExternalIdentifier".equals(table)) {
         ExternalIdentifierType ei = f.createExternalIdentifier();
         ei.setRegistryObject(rs.getString("registryObject"));
         ei.setIdentificationScheme(rs.getString("identificationScheme"));
         ei.setValue(rs.getString("value"));
         ro = ei;
      } else if ("ClassificationScheme".equals(table)) {
         ClassificationSchemeType cs = f.createClassificationScheme();
         // Only "1" reads as internal.
         cs.setIsInternal("1".equals(rs.getString("isInternal")));
         cs.setNodeType(rs.getString("nodeType"));
         ro = cs;
      } else {
         ClassificationNodeType cn = f.createClassificationNode();
         cn.setParent(rs.getString("parent"));
         cn.setCode(rs.getString("code"));
         cn.setPath(rs.getString("path"));
         ro = cn;
      }
      // These common RegistryObject columns are read for every table.
      ro.setId(rs.getString("id"));
      ro.setHome(rs.getString("home"));
      ro.setLid(rs.getString("lid"));
      ro.setObjectType(rs.getString("objectType"));
      ro.setStatus(rs.getString("status"));
      // _versionInfo returns null when both columns are NULL, and such an object then carries no
      // VersionInfo.
      ro.setVersionInfo(_versionInfo(rs.getString("versionName"), rs.getString("comment_")));
      return ro;
   }

   private VersionInfoType _versionInfo(String versionName, String comment) throws Exception
   {
      if (versionName == null && comment == null)
         return null;
      VersionInfoType vi = BindingUtility.getInstance().rimFac.createVersionInfoType();
      vi.setVersionName(versionName);
      vi.setComment(comment);
      return vi;
   }

   // ---------------------------------------------------------------- writing

   /**
    * Inserts ro, its slots, name, description and composed objects. ownerId is the object that
    * composes ro (classified object, registry object or parent node), ownerPath the path of the
    * parent node or scheme.
    */
   private void _insertObject(Connection conn, RegistryObjectType ro, String ownerId, String ownerPath) throws Exception
   {
      // _tableOf throws for an unsupported type before anything of this object is written.
      String table = _tableOf(ro);
      String id = ro.getId();
      // Example: id "urn:uuid:1" with an empty lid is stored with lid "urn:uuid:1"; a missing
      // VersionInfo becomes versionName "1" with no comment.
      if (ro.getLid() == null || ro.getLid().length() == 0)
         ro.setLid(id);
      if (ro.getVersionInfo() == null)
         ro.setVersionInfo(_versionInfo("1", null));
      if (ro.getObjectType() == null || ro.getObjectType().length() == 0)
         ro.setObjectType(OBJECT_TYPE_PREFIX + table);

      // A LinkedHashMap keeps insertion order, which _insertRow relies on to line up column names
      // with bound values.
      LinkedHashMap cols = new LinkedHashMap();
      cols.put("id", id);
      cols.put("home", ro.getHome());
      cols.put("lid", ro.getLid());
      cols.put("objectType", ro.getObjectType());
      cols.put("status", ro.getStatus());
      cols.put("versionName", ro.getVersionInfo().getVersionName());
      cols.put("comment_", ro.getVersionInfo().getComment());
      if (ro instanceof ExtrinsicObjectType) {
         ExtrinsicObjectType eo = (ExtrinsicObjectType) ro;
         cols.put("mimeType", eo.getMimeType());
         // The flag is stored as "1" or "0", and _fromRow reads back only "1" as set.
         cols.put("isOpaque", eo.isIsOpaque() ? "1" : "0");
         VersionInfoType cvi = eo.getContentVersionInfo();
         cols.put("contentVersionName", cvi == null ? null : cvi.getVersionName());
         cols.put("contentComment", cvi == null ? null : cvi.getComment());
      } else if (ro instanceof AssociationType1) {
         AssociationType1 as = (AssociationType1) ro;
         cols.put("associationType", as.getAssociationType());
         cols.put("sourceObject", as.getSourceObject());
         cols.put("targetObject", as.getTargetObject());
      } else if (ro instanceof ClassificationType) {
         ClassificationType cl = (ClassificationType) ro;
         // classifiedObject, registryObject and parent fall back to ownerId, which is null for
         // top-level objects; a value already set on the object is kept.
         if (cl.getClassifiedObject() == null || cl.getClassifiedObject().length() == 0)
            cl.setClassifiedObject(ownerId);
         cols.put("classificationScheme", cl.getClassificationScheme());
         cols.put("classifiedObject", cl.getClassifiedObject());
         cols.put("classificationNode", cl.getClassificationNode());
         cols.put("nodeRepresentation", cl.getNodeRepresentation());
      } else if (ro instanceof ExternalIdentifierType) {
         ExternalIdentifierType ei = (ExternalIdentifierType) ro;
         if (ei.getRegistryObject() == null || ei.getRegistryObject().length() == 0)
            ei.setRegistryObject(ownerId);
         cols.put("registryObject", ei.getRegistryObject());
         cols.put("identificationScheme", ei.getIdentificationScheme());
         cols.put("value", ei.getValue());
      } else if (ro instanceof ClassificationSchemeType) {
         ClassificationSchemeType cs = (ClassificationSchemeType) ro;
         cols.put("isInternal", cs.isIsInternal() ? "1" : "0");
         cols.put("nodeType", cs.getNodeType());
      } else if (ro instanceof ClassificationNodeType) {
         ClassificationNodeType cn = (ClassificationNodeType) ro;
         if (cn.getParent() == null || cn.getParent().length() == 0)
            cn.setParent(ownerId);
         // Example: scheme "S" passes "/S", node code "A" gets "/S/A", and its child "B" gets
         // "/S/A/B". A node that has its own path keeps it, and its children build on it.
         if ((cn.getPath() == null || cn.getPath().length() == 0) && ownerPath != null)
            cn.setPath(ownerPath + "/" + cn.getCode());
         cols.put("parent", cn.getParent());
         cols.put("code", cn.getCode());
         cols.put("path", cn.getPath());
      }
      // The owner row is written before its slots, strings and composed objects.
      _insertRow(conn, table, cols);
      _insertSlots(conn, id, ro.getSlot());
      _insertStrings(conn, "Name_", id, ro.getName());
      _insertStrings(conn, "Description", id, ro.getDescription());

      // Classifications and external identifiers receive this id as owner and no path.
      for (Iterator it = ro.getClassification().iterator(); it.hasNext();)
         _insertObject(conn, (RegistryObjectType) it.next(), id, null);
      for (Iterator it = ro.getExternalIdentifier().iterator(); it.hasNext();)
         _insertObject(conn, (RegistryObjectType) it.next(), id, null);
      List nodes = null;
      String path = null;
      // Schemes start paths at "/" plus their id, while nodes pass their own path; a top-level
      // node stored without a path passes null, so its child nodes also keep empty paths.
      if (ro instanceof ClassificationSchemeType) {
         nodes = ((ClassificationSchemeType) ro).getClassificationNode();
         path = "/" + id;
      } else if (ro instanceof ClassificationNodeType) {
         nodes = ((ClassificationNodeType) ro).getClassificationNode();
         path = ((ClassificationNodeType) ro).getPath();
      }
      for (int i = 0; nodes != null && i < nodes.size(); i++)
         _insertObject(conn, (RegistryObjectType) nodes.get(i), id, path);
   }

   private String _tableOf(RegistryObjectType ro) throws Exception
   {
      if (ro instanceof ExtrinsicObjectType)
         return "ExtrinsicObject";
      if (ro instanceof RegistryPackageType)
         return "RegistryPackage";
      if (ro instanceof AssociationType1)
         return "Association";
      if (ro instanceof ClassificationType)
         return "Classification";
      if (ro instanceof ExternalIdentifierType)
         return "ExternalIdentifier";
      if (ro instanceof ClassificationSchemeType)
         return "ClassificationScheme";
      if (ro instanceof ClassificationNodeType)
         return "ClassificationNode";
      // Any other RegistryObjectType subclass is rejected, naming its class and id.
      throw new Exception("Unsupported registry object type:" + ro.getClass().getName() + " (id:" + ro.getId() + ")");
   }

   private void _insertRow(Connection conn, String table, LinkedHashMap cols) throws Exception
   {
      // Example: keys id, home, lid give "insert into T (id,home,lid) values (?,?,?)".
      StringBuffer names = new StringBuffer();
      StringBuffer marks = new StringBuffer();
      for (Iterator it = cols.keySet().iterator(); it.hasNext();) {
         names.append(it.next());
         marks.append("?");
         if (it.hasNext()) {
            names.append(",");
            marks.append(",");
         }
      }
      String sql = "insert into " + table + " (" + names + ") values (" + marks + ")";
      sysLog.debugSQL(sql + " id:" + cols.get("id"));
      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
         int i = 1;
         // Values bind in the same key order as the column names.
         for (Iterator it = cols.values().iterator(); it.hasNext();)
            stmt.setString(i++, (String) it.next());
         stmt.executeUpdate();
      } finally {
         stmt.close();
      }
   }

   /** One row per value, numbered in submitted order; a slot without values gets one NULL row. */
   private void _insertSlots(Connection conn, String parent, List slots) throws Exception
   {
      // Nothing is prepared or written when there are no slots.
      if (slots == null || slots.size() == 0)
         return;
      PreparedStatement stmt = conn.prepareStatement("insert into Slot (parent, name_, slotType, sequenceId, value) values (?,?,?,?,?)");
      try {
         // seq runs across all slots of one parent, starting at 1: slot A with values x and y and
         // slot B without values get numbers 1, 2 and 3.
         int seq = 0;
         for (Iterator it = slots.iterator(); it.hasNext();) {
            SlotType1 slot = (SlotType1) it.next();
            List values = slot.getValueList() == null ? null : slot.getValueList().getValue();
            int cnt = values == null ? 0 : values.size();
            // Math.max keeps one row for a slot with no values, so its name and type are still
            // stored.
            for (int i = 0; i < Math.max(cnt, 1); i++) {
               stmt.setString(1, parent);
               stmt.setString(2, slot.getName());
               stmt.setString(3, slot.getSlotType());
               stmt.setInt(4, ++seq);
               stmt.setString(5, cnt == 0 ? null : ((Value) values.get(i)).getValue());
               stmt.addBatch();
            }
         }
         // All rows of the parent go to the database in one batch.
         stmt.executeBatch();
      } finally {
         stmt.close();
      }
   }

   private void _insertStrings(Connection conn, String table, String parent, InternationalStringType is) throws Exception
   {
      // Absent or empty strings write no rows.
      if (is == null || is.getLocalizedString().size() == 0)
         return;
      PreparedStatement stmt = conn.prepareStatement("insert into " + table + " (parent, lang, charset, value) values (?,?,?,?)");
      try {
         for (Iterator it = is.getLocalizedString().iterator(); it.hasNext();) {
            LocalizedStringType ls = (LocalizedStringType) it.next();
            stmt.setString(1, parent);
            // lang and charset are stored exactly as they are on the object.
            stmt.setString(2, ls.getLang());
            stmt.setString(3, ls.getCharset());
            stmt.setString(4, ls.getValue());
            stmt.addBatch();
         }
         stmt.executeBatch();
      } finally {
         stmt.close();
      }
   }

   /**
    * Returns the update count, which the callers in this class ignore.
    */
   private int _update(Connection conn, String sql, String id) throws Exception
   {
      PreparedStatement stmt = conn.prepareStatement(sql);
      try {
         stmt.setString(1, id);
         return stmt.executeUpdate();
      } finally {
         stmt.close();
      }
   }
}

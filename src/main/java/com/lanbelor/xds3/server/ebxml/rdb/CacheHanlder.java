/*
 * Caches ebXML registry objects (ExtrinsicObject, RegistryPackage, Association) in three database
 * tables keyed by uuid. Each row holds the marshalled bytes in objmessb, optionally
 * deflate-compressed, with cmode recording which. Store methods insert a copy whose status is
 * temporarily forced to Approved, and fetch methods read rows back and decompress them. When the
 * byte column is empty, fetch methods convert the older string column objmess in place and use its
 * UTF-8 bytes instead. Bulk fetches take a uuid-to-status map, query the ids in groups of 990
 * placeholders, and can overwrite each returned object's status with the one from the map.
 * Configuration flags are read from ConfigManager on every call, and the diff methods dump
 * mismatching marshalled pairs to numbered files.
 */
package com.lanbelor.xds3.server.ebxml.rdb;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.oasis.ebxml.registry.bindings.rim.SlotType1;
import org.oasis.ebxml.registry.bindings.rim.Value;

public class CacheHanlder {
   /**
    * Static logger shared by every instance of this class.
    */
   private static final SysOut sysLog = SysOut.getInstance("XDS3");
   /**
    * cmode value 1 means objmessb holds deflate output and must be passed through _decompress.
    * Value 0 means the bytes are stored as is. Any other cmode gives no bytes in
    * _fetchFromStorage, which sends that row to the legacy conversion.
    */
   private static int CompressionModeDeflate = 1;
   private static int CompressionModeNone = 0;
   /**
    * Table names are concatenated straight into the SQL. Each table is queried for the columns
    * uuid, cmode, objmessb and objmess.
    */
   private static final String AssocTable = "objassoc";
   private static final String ExObjTable = "objex";
   private static final String RegPackTable = "objreg";
   /**
    * The caller's connection, used for every select, insert and delete; it is never closed here.
    * Only the legacy-format update writes through a different connection obtained from Ident.
    */
   private Connection dbconn = null;
   /**
    * Set to true by _init. Only the delete and store methods check it; the fetch, update-slot and
    * diff methods do not.
    */
   private boolean isActive = false;
   /**
    * Passed as the first argument to every ConfigManager lookup, and also supplies the connection
    * used for legacy-format updates.
    */
   private IdentC Ident;
   private MarshalUnmarshalUtil marshalutil = null;

   /**
    * The default is "true", so batching into separate queries is on unless the setting says
    * otherwise; the comparison ignores case.
    */
   private boolean _issplitSQ_SqlByMoreThan900ValuesActive() throws Exception
   {
      String isact = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.splitSQ_SqlByMoreThan900Values, "true");

      return "true".equalsIgnoreCase(isact);
   }

   /**
    * The default is "false". When this is on, bulk fetches return approved rows unchanged instead
    * of stamping the caller's status onto them.
    */
   private boolean _isCheckApprovedActive() throws Exception
   {
      String isact = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.checkApproved, "false");

      return "true".equalsIgnoreCase(isact);
   }

   /**
    * This is read on each store and each legacy conversion, so a changed setting applies to the
    * next write without creating a new instance.
    */
   private boolean _isCompressActive() throws Exception
   {
      String isact = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.compressQueryCache, "false");

      return "true".equalsIgnoreCase(isact);
   }

   /**
    * The order here matters: marshalutil and Ident must be set before _init, because all later
    * calls rely on them.
    */
   public CacheHanlder(Connection conn, IdentC ident) throws Exception
   {
      Ident = ident;
      dbconn = conn;
      marshalutil = new MarshalUnmarshalUtil();

      _init(ident);
   }

   /**
    * When the handler is inactive this returns silently. A null or empty uuid throws from
    * _deleteFromStorage.
    */
   public void deleteAssocObject(String uuid) throws Exception
   {
      if (!isActive)
         return;
      _deleteFromStorage(dbconn, uuid, AssocTable);
   }

   public void deleteRegistryPackageFromStore(String uuid) throws Exception
   {
      if (!isActive)
         return;
      _deleteFromStorage(dbconn, uuid, RegPackTable);
   }

   public void deleteExtrinsicObjectFromStore(String uuid) throws Exception
   {
      if (!isActive)
         return;

      _deleteFromStorage(dbconn, uuid, ExObjTable);
   }

   /**
    * Each id runs as its own delete statement. An exception stops the loop, and the deletes
    * already executed stay done on the connection.
    */
   public void deleteExtrinsicObjectFromStore(Vector<String> idsV) throws Exception
   {
      if (!isActive)
         return;

      Enumeration<String> en = idsV.elements();
      while (en.hasMoreElements()) {
         String uuid = en.nextElement();
         _deleteFromStorage(dbconn, uuid, ExObjTable);
      }
   }

   /**
    * store this object to DB
    */
   public void storeExtrinsicObject(ExtrinsicObject ext)
   {
      if (!isActive)
         return;

      // The status is saved so the caller's object is handed back unchanged. The restore sits
      // outside the try, so it runs even when storing fails.
      String origstatus = ext.getStatus();
      try {
         // mark as approved
         ext.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");

         // Exceptions are logged and swallowed, so callers never learn that a store failed.
         // _saveToStorage only inserts, so storing an existing uuid again depends on the table's
         // keys; the bulk fetch methods skip repeated uuids.
         _storeExtrinsicObject(ext);
      } catch (Exception e) {
    	  sysLog.error(e);
      }
      // restore to original
      ext.setStatus(origstatus);
   }

   public void storeAssocObject(Association assoc)
   {
      if (!isActive)
         return;

      String origstatus = assoc.getStatus();
      // Unlike storeExtrinsicObject, the status is set outside the try, but the restore still runs
      // because _storeAssocObject's exceptions are caught.
      assoc.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");

      try {
         _storeAssocObject(assoc);
      } catch (Exception e) {
    	  sysLog.error(e);
      }
      assoc.setStatus(origstatus);
   }

   public void storeRegistryPackage(RegistryPackage regp)
   {
      if (!isActive)
         return;

      String origstatus = regp.getStatus();
      regp.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");

      try {
         _storeRegistryPackage(regp);
      } catch (Exception e) {
    	  sysLog.error(e);
      }
      regp.setStatus(origstatus);
   }

   /**
    * Edits the object in memory only; nothing is written to the cache table. Every slot whose name
    * equals sName, not just the first, gets its value list replaced. No match is not an error.
    */
   public void updateRegistryPackageSlots(RegistryPackage ext, String sName, String value) throws Exception
   {
      if (ext == null)
         throw new Exception("Can't update Slot name:" + sName + " with value:" + value);

      String uuid = ext.getId();
      List slots = ext.getSlot();
      if (slots == null) {
         sysLog.debug("updateRegistryPackageSlots: No slots found from ex:" + uuid);
         return;
      }

      Iterator iter = slots.iterator();
      while (iter.hasNext()) {
         SlotType1 slot = (SlotType1) iter.next();
         String slotName = slot.getName();
         if (!slotName.equals(sName))
            continue;
         // For example, a slot holding values [a, b] updated with "c" ends up holding exactly [c].
         List values = slot.getValueList().getValue();
         values.clear();
         Value v = BindingUtility.getInstance().rimFac.createValue();
         v.setValue(value);
         values.add(v);
         sysLog.debug("updateRegistryPackageSlots: name:" + sName + " -> " + value);
      }
   }

   /**
    * Same algorithm as updateRegistryPackageSlots, applied to an ExtrinsicObject's slots. It also
    * changes only the in-memory object.
    */
   public void updateExtrinsicObjectSlots(ExtrinsicObject ext, String sName, String value) throws Exception
   {
      if (ext == null)
         throw new Exception("Can't update Slot name:" + sName + " with value:" + value);

      String uuid = ext.getId();
      List slots = ext.getSlot();
      if (slots == null) {
         sysLog.debug("updateExtrinsicObjectSlots: No slots found from ex:" + uuid);
         return;
      }

      Iterator iter = slots.iterator();
      while (iter.hasNext()) {
         SlotType1 slot = (SlotType1) iter.next();
         String slotName = slot.getName();
         if (!slotName.equals(sName))
            continue;
         List values = slot.getValueList().getValue();
         values.clear();
         Value v = BindingUtility.getInstance().rimFac.createValue();
         v.setValue(value);
         values.add(v);
         sysLog.debug("updateExtrinsicObjectSlots: name:" + sName + " -> " + value);
      }
   }

   
   /**
    * Returns null when no row exists for the uuid, and also when a row has no readable bytes and
    * no legacy string.
    */
   public ExtrinsicObject fetchExtrinsicObject(String uuid) throws Exception {
      return _fetchExtrinsicObject(uuid);
   }
   
   
   /**
    * idsH maps uuid to status and may be modified; see _fetchAllFromStorage. When masrshal is
    * false the Vector holds byte arrays, and when true it holds unmarshalled objects.
    */
   public Vector<Object> fetchAllExtrinsicObject(HashMap<String, String> idsH, boolean masrshal) throws Exception {
      return _fetchAllExtrinsicObject(idsH, masrshal);
   }

   public RegistryPackage fetchRegistryPackage(String uuid) throws Exception
   {
      return _fetchRegistryPackage(uuid);
   }

   public Vector<Object> fetchAllRegistryPackage(HashMap<String, String> idsH, boolean masrshal) throws Exception
   {
      return _fetchAllRegistryPackage(idsH, masrshal);
   }

   public Association fetchAssociationObject(String uuid) throws Exception {
      return _fetchAssociationObject(uuid);
   }

   public Vector<Object> fetchAllAssociationObject(HashMap<String, String> idsH, boolean masrshal) throws Exception {
      return _fetchAllAssociationObject(idsH, masrshal);
   }

   /**
    * Static counter shared by all instances that numbers the dump files. The first mismatch writes
    * target0.xml and source1.xml, and the next writes target2.xml and source3.xml.
    */
   private static int fcnt = 0;

   /**
    * Writes the string as UTF-8 to a path relative to the process working directory. Failures are
    * logged and ignored.
    */
   private void _writeFile(String mess, boolean issource) {
      try {
         String txt = "target";
         if (issource)
            txt = "source";
         FileOutputStream fout = new FileOutputStream(txt + (fcnt++) + ".xml");
         fout.write(mess.getBytes("UTF-8"));
         fout.close();
      } catch (Exception e) {
    	  sysLog.error(e);
      }

   }

   /**
    * Produces no result; it only logs a mismatch and writes dump files for it.
    */
   public void diffEbxmlObject(Object sourceobj, Object targetobj) throws Exception
   {
      _diffEbxmlObject(sourceobj, targetobj);
   }

   public void diffAssociationObject(Association sourceAssobj, Association targetAssobj) throws Exception
   {
      _diffEbxmlObject(sourceAssobj, targetAssobj);
   }

   public void diffExtrinsicObject(ExtrinsicObject sourceExobj, ExtrinsicObject targetExobj) throws Exception
   {
      _diffEbxmlObject(sourceExobj, targetExobj);
   }

   /**
    * If either object is null, nothing is compared or written.
    */
   private void _diffEbxmlObject(Object sourceObj, Object targetObj) throws Exception
   {
      if (sourceObj == null || targetObj == null)
         return;

      String sourceExobjS = marshalutil.marshall(sourceObj);
      String targetExobjS = marshalutil.marshall(targetObj);
      int diff = 0;
      // Compares the two marshalled strings lexicographically, so any textual difference counts,
      // including ordering or whitespace. diff is the compareTo value, whose sign shows which
      // string sorts first.
      if ((diff = targetExobjS.compareTo(sourceExobjS)) != 0) {
         _writeFile(targetExobjS, false);
         _writeFile(sourceExobjS, true);

         sysLog.debug("_diffEbxmlObject:(" + diff + ") source != target -> " + sourceExobjS + " ------- " + targetExobjS);
      }
   }

   public void diffRegistryPackage(RegistryPackage sourceExobj, RegistryPackage targetExobj) throws Exception
   {
      _diffEbxmlObject(sourceExobj, targetExobj);
   }

   /**
    * The ident argument is not used; the only effect is to activate the handler.
    */
   private void _init(IdentC ident) throws Exception
   {
      isActive = true;
   }

   private Association _fetchAssociationObject(String uuid) throws Exception {
      // The cast assumes the row in objassoc was marshalled from an Association. Another type
      // there would throw ClassCastException.
      byte[] extS = _fetchFromStorage(dbconn, uuid, AssocTable);
      if (extS == null)
         return null;
      return (Association) marshalutil.unmarshall(extS);
   }

   private ExtrinsicObject _fetchExtrinsicObject(String uuid) throws Exception {
      byte[] extS = _fetchFromStorage(dbconn, uuid, ExObjTable);
      if (extS == null)
         return null;
      return (ExtrinsicObject) marshalutil.unmarshall(extS);
   }

   private RegistryPackage _fetchRegistryPackage(String uuid) throws Exception
   {
      byte[] regpS = _fetchFromStorage(dbconn, uuid, RegPackTable);
      if (regpS == null)
         return null;

      return (RegistryPackage) marshalutil.unmarshall(regpS);
   }

   private Vector<Object> _fetchAllAssociationObject(HashMap<String, String> idsH, boolean masrshal) throws Exception {

      return _fetchAllFromStorage(dbconn, idsH, AssocTable, masrshal);
   }
   private Vector<Object> _fetchAllExtrinsicObject(HashMap<String, String> idsH, boolean masrshal) throws Exception {

      return _fetchAllFromStorage(dbconn, idsH, ExObjTable, masrshal);
   }

   private Vector<Object> _fetchAllRegistryPackage(HashMap<String, String> idsH, boolean masrshal) throws Exception
   {
      return _fetchAllFromStorage(dbconn, idsH, RegPackTable, masrshal);
   }

   private void _storeAssocObject(Association assoc) throws Exception {
      String uuid = assoc.getId();
      // Compression is chosen from the current configuration for each insert, and cmode records
      // the choice per row.
      _storeObject(uuid, assoc, AssocTable, _isCompressActive());
   }

   private void _storeObject(String uuid, Object obj, String tableName, boolean compress) throws Exception
   {
      // Marshals the object exactly as it is at this moment, which is why the store methods set
      // the Approved status before calling here.
      byte[] llistS = marshalutil.marshallToByte(obj);
      _saveToStorage(dbconn, uuid, llistS, tableName, compress);
   }

   private void _storeExtrinsicObject(ExtrinsicObject ext) throws Exception {
      String uuid = ext.getId();
      _storeObject(uuid, ext, ExObjTable, _isCompressActive());
   }

   private void _storeRegistryPackage(RegistryPackage regp) throws Exception {
      String uuid = regp.getId();
      _storeObject(uuid, regp, RegPackTable, _isCompressActive());
   }

   /**
    * Reads the legacy objmess string for the row and writes it back as objmessb through Ident's
    * modify connection. The bytes are compressed or not according to the current setting, and
    * objmess is cleared. It returns the uncompressed UTF-8 bytes so the caller can unmarshal them
    * at once, or null when no row exists.
    */
   private byte[] _convertStorageFromOldStringToByteFormat(Connection conn, String uuid, String tableName) throws Exception
   {
      sysLog.info("_convertStorageFromOldStringToByteFormat:" + uuid + " t:" + tableName);

      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      String mess = _selectOldStringStorage(conn, uuid, tableName);
      if (mess == null)
         return null;
      // The returned bytes are not compressed, whatever _updateStorageFromOldStringToByteFormat
      // stores.
      byte[] messb = mess.getBytes("UTF-8");

      _updateStorageFromOldStringToByteFormat(Ident.getRegistryModifyDBConnection(), uuid, messb, tableName, _isCompressActive());
      return messb;
   }

   private String _selectOldStringStorage(Connection conn, String uuid, String tableName) throws Exception
   {
      sysLog.info("_selectOldStringStorage:" + uuid + " t:" + tableName);

      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      String sql = new String("select objmess from " + tableName + " where uuid = ?");
      PreparedStatement stmt = null;
      ResultSet rs = null;

      String mess = null;
      try {
         stmt = conn.prepareStatement(sql);
         stmt.setString(1, uuid);
         rs = stmt.executeQuery();

         // Only the first matching row is read. A null objmess column is returned as null, so the
         // caller treats it like a missing row.
         if (rs.next()) {
            mess = rs.getString("objmess");
         } else {
            return null;
         }
      } finally {
         // Errors while closing are printed and not rethrown, so a close failure cannot replace
         // the value or exception already produced.
         try {
            if (stmt != null)
               stmt.close();

            if (rs != null)
               rs.close();
         } catch (SQLException sqle) {
            sqle.printStackTrace();
         }
      }
      return mess;
   }

   /**
    * Removes every row with this uuid; affecting zero rows is not an error.
    */
   private void _deleteFromStorage(Connection conn, String uuid, String tableName) throws Exception
   {
      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      String sql = new String("delete from " + tableName + " where uuid = ?");
      sysLog.debug("CacheHanlder _delete:" + sql + " uuid:" + uuid);

      PreparedStatement stmt = null;
      try {
         stmt = conn.prepareStatement(sql);
         stmt.setString(1, uuid);
         stmt.execute();
      } finally {
         try {
            if (stmt != null)
               stmt.close();
         } catch (SQLException e) {
    	     sysLog.error(e);
         }
      }
   }

   /**
    * Returns rows for the uuids that are keys of idsH. maxRows caps the placeholders per IN list.
    * In batch mode, 2000 ids give startRow 0, 990 and 1980, so three queries of 990, 990 and 20
    * placeholders run.
    */
   @SuppressWarnings("unchecked")
   protected Vector _fetchAllFromStorage(Connection conn, HashMap<String, String> idsH, String tableName, boolean masrshal) throws Exception
   {
      int maxRows = 990;
      boolean SPLIT_SQL = _issplitSQ_SqlByMoreThan900ValuesActive();
      if (SPLIT_SQL) {
         Vector<String> alreadyadded = new Vector<String>();
         Vector<Object> resultV = new Vector<Object>();
         int startRow = 0;
         // An empty idsH skips the loop entirely, so it returns an empty Vector instead of
         // throwing the emptiness exception the batch method would raise.
         for (startRow = 0; startRow < idsH.size(); startRow += maxRows) {
            // Each batch appends to the same resultV and shares alreadyadded, so an id returned by
            // an earlier batch is skipped in later ones.
            _fetchAllFromStorageManySQL(conn, idsH, tableName, masrshal, startRow, maxRows, resultV, alreadyadded);
         }
         sysLog.debug("--CacheHanlder startRow:" + startRow + " maxRows:" + maxRows + " idsHsize:" + idsH.size() + " resultVSize:" + resultV.size());
         // idsH is cleared only when at least as many results came back as ids were asked for.
         // After a partial hit every id stays in the map, unlike the split-list path, which
         // removes only the ids it found.
         if (resultV.size() >= idsH.size())
            idsH.clear();
         return resultV;
      } else {
         return _fetchAllFromStorageSplitList(conn, idsH, tableName, masrshal, maxRows);
      }
   }

   /**
    * Fetches the window of ids at 1-based positions startRow+1 through startRow+maxRows in idsH's
    * key iteration order. Both passes and all batches depend on that order, so idsH must not be
    * changed between batches.
    */
   @SuppressWarnings("unchecked")
   protected void _fetchAllFromStorageManySQL(Connection conn, HashMap<String, String> idsH, String tableName, boolean masrshal, int startRow, int maxRows, Vector<Object> resultV, Vector<String> alreadyadded) throws Exception
   {
      if (idsH == null || idsH.size() == 0)
         throw new Exception("CacheHanlder: Key <idsH> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      boolean checkapp = _isCheckApprovedActive();
      // mode picks the class to cast to when stamping the caller's status. A table other than the
      // three known ones throws.
      int mode = -1;
      if (ExObjTable.equalsIgnoreCase(tableName))
         mode = 1;
      else if (RegPackTable.equalsIgnoreCase(tableName))
         mode = 2;
      else if (AssocTable.equalsIgnoreCase(tableName))
         mode = 3;
      else
         throw new Exception("Unknown CacheTable:" + tableName);

      StringBuffer sqlSB = new StringBuffer("select uuid, cmode, objmessb from " + tableName + " where uuid IN (");

      Statement stmt = null;
      sysLog.debug("CacheHanlder startRow:" + startRow + " maxRows:" + maxRows + " idsHsize:" + idsH.size() + " resultVSize:" + resultV.size());

      // First pass: emits one placeholder per id in the window. For startRow 990, maxRows 990 and
      // 1000 ids, positions 991 to 1000 give ten placeholders.
      int cnt = 0;
      Iterator<String> it = idsH.keySet().iterator();
      while (it.hasNext()) {
         String id = it.next();
         cnt++;
         if (cnt <= startRow)
            continue;
         if (cnt > maxRows + startRow)
            break;

         sqlSB.append("?");
         // The (cnt + 1) check stops a comma after the last position of the window. The hasNext
         // check stops one after the last id in the map.
         if (it.hasNext() && (cnt + 1) <= maxRows + startRow)
            sqlSB.append(",");
      }
      sqlSB.append(" ) ");
      // checkapp only logs here; its effect is in the row loop below.
      if (checkapp) {
	     sysLog.debug("Check if its App");
      }

      String sql = sqlSB.toString();
      sysLog.debug("CacheHanlder _select:" + sql);

      ResultSet rs = null;
      byte[] mess = null;
      String id = null;
      int cmode = CompressionModeNone;
      try {
         int psql_index = 1;
         stmt = conn.prepareStatement(sql);

         // Second pass walks the same window in the same order, so psql_index lines up with the
         // placeholders.
         it = idsH.keySet().iterator();
         cnt = 0;
         while (it.hasNext()) {
            String qv = it.next();
            cnt++;
            if (cnt <= startRow)
               continue;
            if (cnt > maxRows + startRow)
               break;

            ((PreparedStatement) stmt).setString(psql_index, qv);
            sysLog.debug("CacheHanlder _select.setString [" + psql_index + "]" + qv);
            psql_index++;
         }

         rs = ((PreparedStatement) stmt).executeQuery();

         // Without ORDER BY the rows arrive in the database's order, so results need not follow
         // idsH's order.
         while (rs.next()) {
            id = rs.getString(1);
            cmode = rs.getInt(2);
            if (alreadyadded.contains(id))
               continue;

            alreadyadded.addElement(id);
            // An unknown cmode leaves mess set to the previous row's bytes.
            if (cmode == CompressionModeDeflate)
               mess = _decompress(rs.getBytes(3));
            else if (cmode == CompressionModeNone)
               mess = rs.getBytes(3);

            // An empty or one-byte payload, including null from _decompress on empty data,
            // triggers the legacy conversion. If that finds no string, the row is skipped.
            if (mess == null || mess.length < 2) {
               mess = _convertStorageFromOldStringToByteFormat(conn, id, tableName);
               if (mess == null)
                  continue;
            }

            // Ids missing from the map, or whose status ends with "Approved", keep the stored
            // Approved copy when checkapp is on. All other rows get the caller's status, which may
            // be null. For example, with checkapp off and status "...StatusType:Submitted", the
            // object is returned as Submitted.
            String status = idsH.get(id);
            if (checkapp && (status == null || status.endsWith("Approved"))) {
               // With masrshal false, the stored bytes go out without unmarshalling, which skips
               // the parse cost.
               if (masrshal == false) {
                  resultV.addElement(mess);
                  continue;
               }

               Object o = marshalutil.unmarshall(mess);
               resultV.addElement(o);
            } else {
               Object o = marshalutil.unmarshall(mess);
               if (mode == 1) {
                  ExtrinsicObject exobj = (ExtrinsicObject) o;
                  exobj.setStatus(status);
               } else if (mode == 2) {
                  RegistryPackage exobj = (RegistryPackage) o;
                  exobj.setStatus(status);
               } else if (mode == 3) {
                  Association exobj = (Association) o;
                  exobj.setStatus(status);
               }

               // The bytes are re-marshalled here because the status change exists only in the
               // unmarshalled object.
               if (masrshal == false) {
                  mess = marshalutil.marshallToByte(o);
                  resultV.addElement(mess);
               } else
                  resultV.addElement(o);
            }
         }
      } finally {
         try {
            if (stmt != null)
               stmt.close();

            if (rs != null)
               rs.close();
         } catch (SQLException e) {
            sysLog.error(e);
         }
      }
   }

   /**
    * Builds a single statement in which the ids are grouped into IN lists of at most maxRows
    * placeholders joined by OR. Each id that yields a result is removed from idsH, so on return
    * the map holds only ids with no usable row.
    */
   @SuppressWarnings("unchecked")
   protected Vector _fetchAllFromStorageSplitList(Connection conn, HashMap<String, String> idsH, String tableName, boolean masrshal, int maxRows) throws Exception
   {
      if (idsH == null || idsH.size() == 0)
         throw new Exception("CacheHanlder: Key <idsH> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      boolean checkapp = _isCheckApprovedActive();
      int mode = -1;
      if (ExObjTable.equalsIgnoreCase(tableName))
         mode = 1;
      else if (RegPackTable.equalsIgnoreCase(tableName))
         mode = 2;
      else if (AssocTable.equalsIgnoreCase(tableName))
         mode = 3;
      else
         throw new Exception("Unknown CacheTable:" + tableName);

      StringBuffer sqlSB = new StringBuffer("select uuid, cmode, objmessb from " + tableName + " where ");
      Statement stmt = null;

      // split the IN list into groups of maxRows values joined by "or"
      int cnt = 1;
      // Trace for maxRows 2 and ids a, b, c: "uuid IN ( ?, ? ) or uuid IN ( ? )". cnt counts
      // positions in the open group; reaching maxRows closes the group and resets cnt, so no comma
      // follows the close.
      Iterator<String> it = idsH.keySet().iterator();
      while (it.hasNext()) {
         if (cnt == 1)
            sqlSB.append(" uuid IN ( ");

         String id = it.next();
         sqlSB.append("?");
         if (cnt >= maxRows) {
            sqlSB.append(" ) ");
            cnt = 0;
            if (it.hasNext())
               sqlSB.append(" or ");
         }
         if (it.hasNext() && cnt > 0) {
            sqlSB.append(",");
         }
         cnt++;
      }
      // cnt above 1 means a group is still open. When the id count is an exact multiple of
      // maxRows, the last group is already closed and cnt is 1 here.
      if (cnt > 1) {
         sqlSB.append(" ) ");
      }


      if (checkapp) {
	     sysLog.debug("Check if its App");
      }

      String sql = sqlSB.toString();
      sysLog.debug("CacheHanlder _select:" + sql);

      Vector<Object> v = new Vector<Object>();
      ResultSet rs = null;
      byte[] mess = null;
      String id = null;
      int cmode = CompressionModeNone;
      try {
         int psql_index = 1;
         stmt = conn.prepareStatement(sql);

         // Binds every id in the same iteration order used to build the placeholders.
         it = idsH.keySet().iterator();
         while (it.hasNext()) {
            String qv = it.next();
            ((PreparedStatement) stmt).setString(psql_index, qv);
            sysLog.debug("CacheHanlder _select.setString [" + psql_index + "]" + qv);
            psql_index++;
         }
         rs = ((PreparedStatement) stmt).executeQuery();

         Vector<String> alreadyadded = new Vector<String>();
         while (rs.next()) {
            id = rs.getString(1);
            cmode = rs.getInt(2);

            if (alreadyadded.contains(id))
               continue;
            alreadyadded.addElement(id);
            // An unknown cmode leaves mess set to the previous row's bytes, as in the batch
            // method.
            if (cmode == CompressionModeDeflate)
               mess = _decompress(rs.getBytes(3));
            else if (cmode == CompressionModeNone)
               mess = rs.getBytes(3);

            if (mess == null || mess.length < 2) {
               mess = _convertStorageFromOldStringToByteFormat(conn, id, tableName);
               if (mess == null)
                  continue;
            }

            String status = idsH.get(id);
            // The id is removed only after its bytes are available. Rows skipped because the
            // legacy conversion returned null keep their ids in the map.
            idsH.remove(id);

            // Same status rule as in _fetchAllFromStorageManySQL: approved or unknown rows stay
            // Approved when checkapp is on, and all others take the caller's status.
            if (checkapp && (status == null || status.endsWith("Approved"))) {
               if (masrshal == false) {
                  v.addElement(mess);
                  continue;
               }

               Object o = marshalutil.unmarshall(mess);
               v.addElement(o);
            } else {
               Object o = marshalutil.unmarshall(mess);

               if (mode == 1) {
                  ExtrinsicObject exobj = (ExtrinsicObject) o;
                  exobj.setStatus(status);
               } else if (mode == 2) {
                  RegistryPackage exobj = (RegistryPackage) o;
                  exobj.setStatus(status);
               } else if (mode == 3) {
                  Association exobj = (Association) o;
                  exobj.setStatus(status);
               }

               if (masrshal == false) {
                  mess = marshalutil.marshallToByte(o);
                  v.addElement(mess);
               } else
                  v.addElement(o);
            }
         }
         return v;
      } finally {
         try {
            if (stmt != null)
               stmt.close();

            if (rs != null)
               rs.close();
         } catch (SQLException e) {
    	     sysLog.error(e);
         }
      }
   }

   /**
    * Reads the first row for the uuid and returns null when there is none. An unknown cmode or an
    * empty payload falls through to the legacy conversion, which may itself return null.
    */
   private byte[] _fetchFromStorage(Connection conn, String uuid, String tableName) throws Exception
   {
      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      String sql = new String("select cmode, objmessb from " + tableName + " where uuid = ? ");
      PreparedStatement stmt = null;

      ResultSet rs = null;
      byte[] mess = null;
      try {
         stmt = conn.prepareStatement(sql);
         stmt.setString(1, uuid);
         rs = stmt.executeQuery();

         if (rs.next()) {
            int cmode = rs.getInt(1);
            if (cmode == CompressionModeDeflate)
               mess = _decompress(rs.getBytes(2));
            else if (cmode == CompressionModeNone)
               mess = rs.getBytes(2);

            if (mess == null || mess.length < 2) {
               mess = _convertStorageFromOldStringToByteFormat(conn, uuid, tableName);
            }
            return mess;
         }
         return null;
      } finally {
         try {
            if (stmt != null)
               stmt.close();

            if (rs != null)
               rs.close();
         } catch (SQLException e) {
    	     sysLog.error(e);
         }
      }
   }

   /**
    * Writes the bytes, compressing them when compress is true, sets cmode to match and clears
    * objmess. Later fetches then read objmessb, provided it holds at least 2 bytes.
    */
   private void _updateStorageFromOldStringToByteFormat(Connection conn, String uuid, byte[] mess, String tableName, boolean compress) throws Exception
   {
      sysLog.info("_updateStorageFromOldStringToByteFormat:" + uuid + " t:" + tableName);

      String sql = new String("update " + tableName + " set objmessb = ? , cmode = ? , objmess = ? where uuid = ? ");
      sysLog.debug("CacheHanlder _updateStorageFromOldStringToByteFormat:" + sql);

      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (mess == null || mess.length == 0)
         throw new Exception("CacheHanlder: Key <mess> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      PreparedStatement stmt = null;
      try {
         stmt = conn.prepareStatement(sql);

         int cmode = CompressionModeNone;
         if (compress) {
            cmode = CompressionModeDeflate;
            stmt.setBytes(1, _compress(mess));
         } else
            stmt.setBytes(1, mess);

         stmt.setInt(2, cmode);
         // Nulling the legacy string column keeps a single source of the object's data per row.
         stmt.setString(3, null);
         stmt.setString(4, uuid);
         stmt.execute();
      } finally {
         try {
            if (stmt != null)
               stmt.close();
         } catch (SQLException e) {
    	     sysLog.error(e);
         }
      }
   }

   /**
    * Insert only, with no update of an existing row. Validation runs before prepareStatement, so
    * bad arguments throw before any database work.
    */
   private void _saveToStorage(Connection conn, String uuid, byte[] mess, String tableName, boolean compress) throws Exception
   {
      String sql = new String("insert into " + tableName + " (uuid, objmessb, cmode) values (?,?,?) ");
      sysLog.debug("CacheHanlder _insert:" + tableName);

      if (uuid == null || uuid.length() == 0)
         throw new Exception("CacheHanlder: Key <uuid> is null or zero length !");

      if (mess == null || mess.length == 0)
         throw new Exception("CacheHanlder: Key <mess> is null or zero length !");

      if (tableName == null || tableName.length() == 0)
         throw new Exception("CacheHanlder: Key <tableName> is null or zero length !");

      PreparedStatement stmt = null;
      try {
         stmt = conn.prepareStatement(sql);

         stmt.setString(1, uuid);

         int cmode = CompressionModeNone;
         if (compress) {
            cmode = CompressionModeDeflate;
            // _compress cannot return null here, because mess has already been checked to be
            // non-empty.
            stmt.setBytes(2, _compress(mess));
         } else
            stmt.setBytes(2, mess);

         stmt.setInt(3, cmode);
         stmt.execute();
      } finally {
         try {
            if (stmt != null)
               stmt.close();
         } catch (SQLException e) {
    	     sysLog.error(e);
         }
      }
   }

   /**
    * Returns null for null or empty input. Otherwise it returns the complete deflate output;
    * close() finishes the stream, and reading before it would give incomplete data.
    */
   private byte[] _compress(byte[] data) throws Exception 
   {
      if (data == null || data.length == 0)
         return null;

      double time = System.currentTimeMillis();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DeflaterOutputStream gzip = new DeflaterOutputStream(out);
      gzip.write(data);
      gzip.close();
      return out.toByteArray();
   }

   /**
    * Returns null for null or empty input, which sends the fetch methods into the legacy
    * conversion. Otherwise it inflates in 8 KB reads until end of stream, and closes the stream
    * even when reading fails.
    */
   private byte[] _decompress(byte[] data) throws Exception
   {
      if (data == null || data.length == 0)
         return null;

      double time = System.currentTimeMillis();
      InflaterInputStream gis = new InflaterInputStream(new ByteArrayInputStream(data));
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte cbuf[] = new byte[8192];
      int len = 0;
      try {
         while ((len = gis.read(cbuf)) != -1) {
            bout.write(cbuf, 0, len);
         }
      } finally {
         gis.close();
      }
      return bout.toByteArray();
   }

}

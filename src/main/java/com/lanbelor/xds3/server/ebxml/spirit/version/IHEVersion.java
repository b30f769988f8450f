/*
 * Handles versioning of registry documents (ExtrinsicObject rows) and folders (RegistryPackage
 * rows) for submissions that reuse an existing lid. A check method first compares the submitted
 * uniqueId with the stored one. It then reads the single PreviousVersion slot from the submitted
 * associations and checks it against the number of stored rows with that lid. It then writes the
 * next number into the object's VersionInfo. Unless an AssociationPropagation slot says 'no', it
 * copies folder and document associations to the new version by adding new Association objects to
 * the submitted list. Status changes and the deprecation chain are done with direct SQL updates.
 * All queries go through the registry database instance for the given IdentC.
 */
package com.lanbelor.xds3.server.ebxml.spirit.version;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.ebxml.uuid.Utility;
import com.lanbelor.xds3.server.registry.XDSRegistry;
import com.lanbelor.xds3.server.registry.XdsUtil;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.AssociationType1;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectListType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.oasis.ebxml.registry.bindings.rim.Slot;
import org.oasis.ebxml.registry.bindings.rim.Value;
import org.oasis.ebxml.registry.bindings.rim.ValueListType;
import org.oasis.ebxml.registry.bindings.rim.VersionInfoType;

/*  funktionen für die versionierung laut IHE standard
 */

public class IHEVersion {
    /**
     * Shared by every method; it holds no other state, so instances carry no fields of their own.
     */
    private static final SysOut log = SysOut.getInstance("XDS3");

    // doubles single quotes so a value can be embedded in an SQL string literal
    private static String sqlEscape(String value) {
        // Example: O'Brien becomes O''Brien, which keeps the quote inside the literal when
        // concatenated into the SQL text; null passes through unchanged and then appears in the
        // SQL text as the word null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes the same versionName to the object row and to every Classification and
     * ExternalIdentifier row hanging off that id, so the object and its children carry one
     * version; the three updates run one after another on the same connection with bound
     * parameters.
     */
    private void _updateVersionForExtrAndChilds(Connection dbconn, String exID, String newVersion) throws Exception {
        PreparedStatement stmt;
        String sql = "update ExtrinsicObject set versionName = ? where id = ? ";
        log.debug("handleVersionInsideEBXML:" + sql + " id:" + exID);
        stmt = dbconn.prepareStatement(sql);
        stmt.setString(1, newVersion);
        stmt.setString(2, exID);
        stmt.execute();

        sql = "update Classification set versionName = ? where classifiedObject = ? ";
        log.debug("handleVersionInsideEBXML:" + sql + " id:" + exID);
        stmt = dbconn.prepareStatement(sql);
        stmt.setString(1, newVersion);
        stmt.setString(2, exID);
        stmt.execute();

        sql = "update ExternalIdentifier set versionName = ? where registryObject = ? ";
        log.debug("handleVersionInsideEBXML:" + sql + " id:" + exID);
        stmt = dbconn.prepareStatement(sql);
        stmt.setString(1, newVersion);
        stmt.setString(2, exID);
        stmt.execute();
    }

    /**
     * Conditional status change: a row is updated only when its current status equals oldStatus,
     * so a row already in another state is left alone and the call still succeeds with an update
     * count of 0, which is only logged. All four arguments must be non-empty or an Exception is
     * thrown before any SQL runs. The table name is concatenated into the statement text, while
     * the status and id values are bound parameters.
     */
    public void setDBObjectStatus(Connection dbconn, String table, String id,
                                  String oldStatus, String newStatus) throws Exception {
        PreparedStatement upstmt = null;
        if ((id == null) || (id.length() == 0))
            throw new Exception("setDBObjectStatus: missing id !" + id);

        if ((newStatus == null) || (newStatus.length() == 0))
            throw new Exception("setDBObjectStatus: missing newStatus !" + id);

        if ((oldStatus == null) || (oldStatus.length() == 0))
            throw new Exception("setDBObjectStatus: missing oldStatus !" + id);

        if ((table == null) || (table.length() == 0))
            throw new Exception("setDBObjectStatus: missing table !" + id);

        String sql = "";
        try {
            // The "status = ?" condition in the where clause makes the change take effect only
            // from the expected old state.
            sql = "update " + table + " set status = ? where id = ? and status = ? ";
            log.debug("setDBObjectStatus:" + sql + " id:" + id + " newStatus:" + newStatus + " oldStatus1:" + oldStatus);
            upstmt = dbconn.prepareStatement(sql);
            upstmt.setString(1, newStatus);
            upstmt.setString(2, id);
            upstmt.setString(3, oldStatus);
            upstmt.execute();
            log.debug("upstmt.getUpdateCount():" + upstmt.getUpdateCount());

            // Closing and nulling here means the finally block finds nothing left to close on the
            // normal path; on failure the finally block closes the statement instead.
            if (upstmt != null)
                upstmt.close();
            upstmt = null;
        } catch (Exception e) {
            // Logs the SQL together with the id before rethrowing, so the caller still receives
            // the original exception.
            log.debug(sql + "; id=" + id);
            log.error(e);
            throw e;
        } finally {
            if (upstmt != null)
                upstmt.close();
            upstmt = null;
        }
    }

    /**
     * Moves approved documents to Deprecated and then follows XFRM and APND associations that
     * point at them, one level per call. Example: B transforms A and C appends to B. The first
     * call deprecates A and collects B, the next call deprecates B and collects C, and a third
     * call deprecates C, finds no sources and stops. The recursion runs only after the whole input
     * list is handled, with the collected ids as the next input list. Updates go through
     * modifyDBconn, lookups through selectDBconn.
     */
    public void setExtrinsicObjectDeprecatedAndChilds(String associationType, Connection selectDBconn, Connection modifyDBconn,
                                                      ArrayList registryObjectsIds) throws Exception {
        Statement stmt = null;
        ResultSet res = null;
        try {
            // create list for child doc search
            ArrayList xfrm_apnd_List = new ArrayList();

            // set status to all new association members deprecated and
            //      build list of APND and XFRM -> alle doc`s for status update
            Iterator it = registryObjectsIds.iterator();
            while (it.hasNext()) {
                String id = (String) it.next();
                log.debug("setExtrinsicObjectDeprecatedAndChilds id=" + id);
                // Uses the conditional update, so ids that are not currently Approved keep their
                // status but are still searched for sources below.
                setDBObjectStatus(modifyDBconn, "ExtrinsicObject", id,
                        "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved",
                        "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");

                // An association counts as live when its status is empty, null or Approved; the
                // same rule appears in every association query in this class.
                String sql = "select sourceObject from Association WHERE targetObject = '" + sqlEscape(id) + "' " +
                        " and associationType in ('urn:ihe:iti:2007:AssociationType:XFRM','urn:ihe:iti:2007:AssociationType:APND') and" +
                        " (status = '' or status is null or status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "') ";

                // A new statement is created per id and closed at the end of each pass, so the
                // finally block only has to release the one left open by a failure.
                stmt = selectDBconn.createStatement();
                log.debug("_setExtrinsicObjectDeprecated:" + sql);
                res = stmt.executeQuery(sql);

                while (res.next()) {
                    String extrinsiobj_id = res.getString(1);
                    xfrm_apnd_List.add(extrinsiobj_id);
                }

                if (stmt != null)
                    stmt.close();
                stmt = null;

                if (res != null)
                    res.close();
                res = null;
            }

            // after all status updates and building list of all xfrm and apnd
            //    do recurse call for all new found doc`s ->  update ExtrinsicObject and childs
            if (xfrm_apnd_List.size() > 0)
                setExtrinsicObjectDeprecatedAndChilds(null, selectDBconn, modifyDBconn, xfrm_apnd_List);
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            if (stmt != null)
                stmt.close();
            stmt = null;

            if (res != null)
                res.close();
            res = null;
        }
    }

    /**
     * Returns the ids of every ExtrinsicObject sharing the lid of the given id, the given id
     * included. If the id is unknown, the subquery yields no lid and the result is empty.
     */
    private Vector<String> _getExtrinsicObjectIDsWithChildIDByLid(String idNotLID, IdentC ident)
            throws Exception {
        String sql = "select id from extrinsicObject where lid = (select lid  from extrinsicObject where id = '" + sqlEscape(idNotLID) + "')";
        // executeSQLQuery returns one HashMap per row keyed by the requested column names, which
        // is why each row is read with get("id") below.
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"id"});

        Vector<String> idsV = new Vector<String>();
        for (Enumeration en = v.elements(); en.hasMoreElements(); ) {
            HashMap res = (HashMap) en.nextElement();
            String id = (String) res.get("id");
            idsV.addElement(id);
        }
        return idsV;
    }

    /**
     * Looks up the status of one ExtrinsicObject and requires exactly one row: zero rows and more
     * than one row each raise an XDSRegistryMetadataError.
     */
    private String _getExtrinsicObjectStatusWithID(String id, IdentC ident)
            throws Exception {
        String sql = "select status from ExtrinsicObject where id = '" + sqlEscape(id) + "'";

        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"status"});
        if ((v == null) || (v.size() == 0))
            throw new XDSException("Can't find ExtrinsicObject with id:" + id, "XDSRegistryMetadataError");

        if (v.size() != 1)
            throw new XDSException("Found more than one ExtrinsicObject with id:" + id, "XDSRegistryMetadataError");

        HashMap res = (HashMap) v.elementAt(0);
        String value = (String) res.get("status");

        return value;
    }

    /**
     * Returns false without touching anything when the lid is empty or equals the id, because only
     * a submission that reuses another object's lid is treated as a new version. Otherwise the
     * order is fixed: uniqueId check, PreviousVersion check, version assignment, then optional
     * propagation. Any failure throws before the VersionInfo is changed. It returns true once the
     * new version is set.
     */
    public boolean checkExtrinsicObjectVersion(ExtrinsicObject exObj, List al, RegistryObjectListType objs, IdentC ident)
            throws Exception {
        String id = exObj.getId();
        String lid = exObj.getLid();
        if (lid == null || lid.length() == 0 || id.equals(lid))
            return false;

        // test if same lid -> verify uniqueID
        _checkDocUniqueID(exObj, ident);

        // Throws unless exactly one association in al targets this document and carries a
        // one-valued PreviousVersion slot.
        String slotPreviousVersion = _getSlotPreviousVersion(al, id);
        // Example: two stored rows share the lid and the slot says "2"; the result is "3". A slot
        // of "1" would throw a version error.
        String newVersion = _calculateDocVersion(lid, slotPreviousVersion, ident);

        // Reuses an existing VersionInfo or creates one. The comment is cleared so that only the
        // computed name is carried.
        VersionInfoType versioninfotype = exObj.getVersionInfo();
        BindingUtility bu = BindingUtility.getInstance();
        if (versioninfotype == null)
            versioninfotype = bu.rimFac.createVersionInfoType();

        versioninfotype.setComment(null);
        versioninfotype.setVersionName(newVersion);
        exObj.setVersionInfo(versioninfotype);

        // Propagation runs by default; only an AssociationPropagation slot with the value 'no' on
        // the targeting association skips it.
        if (_isAssocPropagation(al, id)) {
            //  Folders which refer to the old document should be associated with the new document
            handlFolderToUpdateDoc(lid, id, ident, objs);

            // 		trace assoc relationship of document
            handlAssocsToFromOldDoc(lid, id, ident, objs);
        }

        return true;
    }

    /**
     * Scans the submitted associations that target searchTargetid for an AssociationPropagation
     * slot. At most one such slot may exist across all of them, and it must hold exactly one
     * non-blank value. The result is true when no slot is found or the trimmed value is 'yes' in
     * any case, and false for 'no'. Any other value throws.
     */
    private boolean _isAssocPropagation(List al, String searchTargetid) throws Exception {
        String slotAssocPropagation = null;
        XdsUtil xdsutil = new XdsUtil();
        // The associations are taken from the submitted object list, not from the database, so
        // only associations in the same submission count.
        Vector<Association> assocV = xdsutil.getAssociation(al);

        for (Iterator<Association> iterator = assocV.iterator(); iterator.hasNext(); ) {
            Association obj = iterator.next();
            String targetid = obj.getTargetObject();
            // Every association is checked for a target, not just the matching ones, so one
            // association without a target fails the whole check.
            if (targetid == null || targetid.length() == 0) {
                throw new Exception("Missing TargetID for Assoc:" + obj.getId());
            }

            if (targetid.equals(searchTargetid)) {
                List l = obj.getSlot();
                if (l == null)
                    continue;
                for (Iterator it = l.iterator(); it.hasNext(); ) {
                    Slot sl = (Slot) it.next();
                    String name = sl.getName();
                    if ((!"AssociationPropagation".equals(name)))
                        continue;

                    ValueListType vlist = sl.getValueList();
                    List valueList = vlist.getValue();
                    int vcnt = valueList.size();
                    // A slot with zero values or several values is rejected before its value is
                    // read.
                    if (vcnt != 1)
                        throw new Exception("_isAssocPropagation: Found " + name + "-Slot with no or more than one value !(associd:" +
                                obj.getId() + ")");

                    for (int ii = 0; ii < vcnt; ii++) {
                        Value vValueListTypeItem = (Value) valueList.get(ii);
                        String status = vValueListTypeItem.getValue();

                        // A second matching slot, whether on the same association or another one,
                        // is rejected rather than overriding the first.
                        if (slotAssocPropagation != null)
                            throw new Exception("_isAssocPropagation: Assoc containing Slot 'AssociationPropagation' already found for Target (id:" +
                                    searchTargetid + ")");

                        if (status == null || status.trim().length() == 0)
                            throw new Exception("_isAssocPropagation: found Assoc containing Slot 'AssociationPropagation' without any Value (value:" +
                                    status + ", target:" + searchTargetid + ")");

                        slotAssocPropagation = status.trim();
                    }
                }
            }
        }

        // Example: " YES " trims to "YES" and returns true; "maybe" throws; no slot at all skips
        // this block and returns true.
        if (((slotAssocPropagation != null) && (slotAssocPropagation.length() != 0))) {
            // mandatory value of slot must be 'yes' or 'no'
            if (!"no".equalsIgnoreCase(slotAssocPropagation) &&
                    !"yes".equalsIgnoreCase(slotAssocPropagation))
                throw new Exception("AssociationPropagation must have an 'yes' or 'no' value!");

            if ("no".equalsIgnoreCase(slotAssocPropagation)) {
                return false;
            } else if ("yes".equalsIgnoreCase(slotAssocPropagation))
                return true;
            else return true;
        }

        return true;
    }

    /**
     * Same scan as _isAssocPropagation but for the PreviousVersion slot, with the same one-slot
     * and one-value rules. The difference is that a missing slot is an error here: the trimmed
     * value is returned, or an Exception is thrown when no association supplies it.
     */
    private String _getSlotPreviousVersion(List al, String searchTargetid) throws Exception {
        String slotPreviousVersion = null;
        XdsUtil xdsutil = new XdsUtil();
        Vector<Association> assocV = xdsutil.getAssociation(al);

        for (Iterator<Association> iterator = assocV.iterator(); iterator.hasNext(); ) {
            Association obj = iterator.next();
            String targetid = obj.getTargetObject();
            if (targetid == null || targetid.length() == 0) {
                throw new Exception("Missing TargetID for Assoc:" + obj.getId());
            }

            if (targetid.equals(searchTargetid)) {
                List l = obj.getSlot();
                if (l == null)
                    continue;
                for (Iterator it = l.iterator(); it.hasNext(); ) {
                    Slot sl = (Slot) it.next();
                    String name = sl.getName();
                    if ((!"PreviousVersion".equals(name)))
                        continue;

                    ValueListType vlist = sl.getValueList();
                    List valueList = vlist.getValue();
                    int vcnt = valueList.size();
                    if (vcnt != 1)
                        throw new Exception("_getSlotPreviousVersion: Found " + name + "-Slot with no or more than one value !(associd:" +
                                obj.getId() + ")");

                    for (int ii = 0; ii < vcnt; ii++) {
                        Value vValueListTypeItem = (Value) valueList.get(ii);
                        String status = vValueListTypeItem.getValue();

                        if (slotPreviousVersion != null)
                            throw new Exception("Assoc containing Slot 'PreviousVersion' already found for Target (id:" +
                                    searchTargetid + ")");

                        if (status == null || status.trim().length() == 0)
                            throw new Exception("found Assoc containing Slot 'PreviousVersion' without any Value (value:" +
                                    status + ", target:" + searchTargetid + ")");

                        slotPreviousVersion = status.trim();
                    }
                }
            }
        }

        // Whitespace-only values were already rejected above, so a non-null result here always
        // holds visible characters.
        if (slotPreviousVersion != null && slotPreviousVersion.length() != 0)
            return slotPreviousVersion;

        throw new Exception("_getSlotPreviousVersion: Missing Assoc containing Slot 'PreviousVersion' !");
    }

    /**
     * Folder counterpart of checkExtrinsicObjectVersion, with the same early false return for an
     * empty lid or id equal to lid. It uses the same uniqueId, PreviousVersion and version-number
     * steps, here counted over RegistryPackage rows. When propagation is allowed, it copies the
     * old folder's document memberships to the new folder instead of copying the document's folder
     * links.
     */
    public boolean checkFolderVersion(RegistryPackage rpObj, List al, RegistryObjectListType objs, IdentC ident)
            throws Exception {
        String id = rpObj.getId();
        String lid = rpObj.getLid();
        if (lid == null || lid.length() == 0 || id.equals(lid))
            return false;

        // test if same lid -> verify uniqueID
        _checkFolderUniqueIDwithLID(rpObj, ident);

        String slotPreviousVersion = _getSlotPreviousVersion(al, id);
        String newVersion = _calculateFolderVersion(lid, slotPreviousVersion, ident);

        VersionInfoType versioninfotype = rpObj.getVersionInfo();
        BindingUtility bu = BindingUtility.getInstance();
        if (versioninfotype == null)
            versioninfotype = bu.rimFac.createVersionInfoType();

        versioninfotype.setComment(null);
        versioninfotype.setVersionName(newVersion);
        rpObj.setVersionInfo(versioninfotype);

        // The patient id is read from the package using the fixed identification scheme passed
        // here, and only documents whose stored identifier matches that value are linked to the
        // new folder.
        if (_isAssocPropagation(al, id)) {
            //When submitting a new version of a folder, the old folder association to its
            //   documents should be copied to the new folder
            String folderPatID = new XdsUtil().getPatientID(rpObj, "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a");
            handlDocsToUpdateFolder(lid, id, ident, objs, folderPatID);
        }

        return true;
    }

    /**
     * Returns the first value of the last slot named "status", matched case-insensitively, or null
     * when there is no such slot or the slot has no values; later matching slots overwrite earlier
     * ones.
     */
    private String _getAssocSlotStatus(AssociationType1 assoc) throws Exception {
        String oldStatus = null;
        List slots = assoc.getSlot();
        for (int i = 0; i < slots.size(); i++) {
            Slot sl = (Slot) slots.get(i);
            String name = sl.getName();
            if ("status".equalsIgnoreCase(name)) {
                ValueListType vlist = sl.getValueList();
                List valueList = vlist.getValue();
                int vcnt = valueList.size();
                // only the first value is taken
                if (vcnt > 0) {
                    Value vValueListTypeItem = (Value) valueList.get(0);
                    oldStatus = vValueListTypeItem.getValue();
                }
            }
        }
        return oldStatus;
    }

    /**
     * Compares the submitted document's patient id with the first identifier value stored on the
     * row whose id equals the lid, under any of the three listed schemes. A differing value
     * throws, and so does having no stored value at all.
     */
    private void _checkSamePatientID(ExtrinsicObject exObj, IdentC ident) throws Exception {
        String patid = new XdsUtil().getPatientID(exObj);
        String lid = exObj.getLid();

        String sql = "select value from ExternalIdentifier where registryObject = '" + sqlEscape(lid) + "' and " +
                "(identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' or " +
                "identificationScheme = 'urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' or " +
                "identificationScheme = 'urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' )";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "ExternalIdentifier", new String[]{"value"});

        // Only the first returned row is compared; the order of rows across the three schemes is
        // left to the database.
        if ((v != null) && (v.size() != 0)) {
            HashMap res = (HashMap) v.elementAt(0);
            String oldPatId = (String) res.get("value");
            if (!oldPatId.equals(patid))
                throw new XDSException("It's not allowed to update ExtrinsicObject.PatientID, (ex.id=" + lid + ")",
                        "XDSRegistryMetadataError");
        } else
            throw new XDSException("Can't find old ExtrinsicObject.PatientID:" + lid,
                    "XDSRegistryMetadataError");
    }

    /**
     * Requires the submitted uniqueId to equal the one stored on the object whose id is the
     * submitted lid, so a new version cannot change the uniqueId. A missing value on either side
     * is rejected with the same XDSMetadataUpdateError code as a mismatch.
     */
    private void _checkDocUniqueID(ExtrinsicObject exObj, IdentC ident) throws Exception {
        String exdocuniqueid = null;
        String docuniqueid = new XdsUtil().getUniqueID(exObj);
        String lid = exObj.getLid();

        String sql = "select value from ExternalIdentifier where registryObject = '" + sqlEscape(lid) + "' and " +
                "identificationScheme = 'urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "ExternalIdentifier", new String[]{"value"});

        // When several stored identifiers match, only the first row is used.
        if (v.size() > 0) {
            HashMap res = (HashMap) v.elementAt(0);
            exdocuniqueid = (String) res.get("value");
        }

        if (docuniqueid == null || docuniqueid.length() == 0)
            throw new XDSException("Missing uniqueId for ExtrinsicObject (" + exObj.getId() + ") !",
                    "XDSMetadataUpdateError");
        if (exdocuniqueid == null || exdocuniqueid.length() == 0)
            throw new XDSException("Can't find uniqueId for existing ExtrinsicObject (" + lid + ")!",
                    "XDSMetadataUpdateError");
        if (!docuniqueid.equals(exdocuniqueid))
            throw new XDSException("UniqueId missmatch: ExtrinsicObject.UniqueId (" + docuniqueid +
                    ") <> existing ExtrinsicObject.UniqueId (" + exdocuniqueid + ")!",
                    "XDSMetadataUpdateError");
    }

    /**
     * Rejects a folder whose uniqueId already exists on any stored object under the fixed scheme,
     * whatever its lid; any matching row at all is enough to throw XDSDuplicateUniqueIdInRegistry.
     */
    public void checkFolderUniqueIDExists(RegistryPackage rpObj, IdentC ident) throws Exception {
        // prüfe ob es bereits einen anderen folder mit der selben uniqueid gibt
        String folduniqueid = new XdsUtil().getFolderUniqueID(rpObj);

        String sql = "select ExternalIdentifier.value from ExternalIdentifier where " +
                "ExternalIdentifier.identificationScheme = 'urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a' and " +
                "ExternalIdentifier.value = '" + sqlEscape(folduniqueid) + "' ";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "ExternalIdentifier", new String[]{"value"});
        if (v.size() > 0) {
            throw new XDSException("Duplicate XDSFolder.uniqueId found !(" + folduniqueid + ")",
                    "XDSDuplicateUniqueIdInRegistry");
        }
    }

    /**
     * Folder counterpart of _checkDocUniqueID: the stored uniqueId is read from the object whose
     * id is the lid, and the submitted one must equal it. The errors here use
     * XDSRegistryMetadataError.
     */
    private void _checkFolderUniqueIDwithLID(RegistryPackage rpObj, IdentC ident) throws Exception {
        String exfolduniqueid = null;
        String folduniqueid = new XdsUtil().getFolderUniqueID(rpObj);
        String lid = rpObj.getLid();

        String sql = "select value from ExternalIdentifier where registryObject = '" + sqlEscape(lid) + "' and " +
                "identificationScheme = 'urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "ExternalIdentifier", new String[]{"value"});

        if (v.size() > 0) {
            HashMap res = (HashMap) v.elementAt(0);
            exfolduniqueid = (String) res.get("value");
        }

        if (folduniqueid == null || folduniqueid.length() == 0)
            throw new XDSException("Missing uniqueId for Folder (" + rpObj.getId() + ") !",
                    "XDSRegistryMetadataError");
        if (exfolduniqueid == null || exfolduniqueid.length() == 0)
            throw new XDSException("Can't find uniqueId for existing Folder (" + lid + ")!",
                    "XDSRegistryMetadataError");
        if (!exfolduniqueid.equals(folduniqueid))
            throw new XDSException("UniqueId missmatch: Folder.UniqueId (" + folduniqueid +
                    ") <> existing Folder.UniqueId (" + exfolduniqueid + ")!",
                    "XDSRegistryMetadataError");
    }

    /**
     * Returns whether the submission set's patient id equals the identifier stored under the fixed
     * scheme on docid. It throws rather than returning false when the object is not a
     * RegistryPackage, when the submission set has no patient id, or when docid has no stored
     * identifier.
     */
    private boolean _equalsSubPatidAgainstDocPatid(Object o, String docid, IdentC ident) throws Exception {
        if (!(o instanceof RegistryPackage))
            throw new XDSException("UpdateReason Association sourceObject is not an RegistryPackage.",
                    "XDSRegistryMetadataError");
        RegistryPackage rp = (RegistryPackage) o;
        // The null scheme argument is passed through to XdsUtil as given.
        String subPatID = new XdsUtil().getPatientID(rp, null);
        String docpatid = null;

        String sql = "select value from ExternalIdentifier where registryObject = '" + sqlEscape(docid) + "' and " +
                "identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "ExternalIdentifier", new String[]{"value"});

        if (v.size() > 0) {
            HashMap res = (HashMap) v.elementAt(0);
            docpatid = (String) res.get("value");
        }

        if (subPatID == null || subPatID.length() == 0)
            throw new XDSException("Missing PatientID for SubmissionSet (" + rp.getId() +
                    ") !", "XDSRegistryMetadataError");
        if (docpatid == null || docpatid.length() == 0)
            throw new XDSException("Can't find PatientID for existing ExtrinsicObject (" + docid + ")!",
                    "XDSRegistryMetadataError");
        log.debug("subPatID:" + subPatID + " docpatid:" + docpatid);
        if (!subPatID.equals(docpatid))
            return false;
        return true;
    }

    /**
     * Passes the stored versionname as the "previous version", so the call succeeds only when that
     * name equals the count of rows sharing the lid. Example: with three rows, versionname "3"
     * passes and "2" throws XDSMetadataVersionError. The computed next version is discarded; only
     * the exception matters.
     */
    public void checkIfHighestVersionedRegistryPackage(String id, IdentC ident) throws Exception {
        // ----------- search in DB-----------------------
        String sql = "select lid,versionname from RegistryPackage where id = '" + sqlEscape(id) + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "RegistryPackage", new String[]{"lid", "versionname"});
        String lid = null;
        String version = null;
        // If several rows came back, the last row's values would be used.
        Enumeration<HashMap> en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            lid = (String) res.get("lid");
            version = (String) res.get("versionname");
        }

        _calculateFolderVersion(lid, version, ident);
    }

    /**
     * Document counterpart of checkIfHighestVersionedRegistryPackage. It throws unless the stored
     * versionname of this id equals the number of ExtrinsicObject rows with its lid.
     */
    public void checkIfHighestVersionedDocument(String id, IdentC ident) throws Exception {
        // ----------- search in DB-----------------------
        String sql = "select lid,versionname from ExtrinsicObject where id = '" + sqlEscape(id) + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"lid", "versionname"});
        String lid = null;
        String version = null;
        Enumeration<HashMap> en = v.elements();

        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            lid = (String) res.get("lid");
            version = (String) res.get("versionname");
        }
        _calculateDocVersion(lid, version, ident);
    }

    /**
     * The current version is taken to be the number of stored rows with this lid, and the slot
     * must name exactly that number. The method returns that count plus one as a string. An
     * unknown lid (zero rows) throws XDSRegistryMetadataError before the comparison.
     */
    private String _calculateDocVersion(String lid, String slotPreviousVersion, IdentC ident) throws Exception {
        String sql = "select id from ExtrinsicObject where lid = '" + sqlEscape(lid) + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"id"});
        if ((v == null) || (v.size() == 0))
            throw new XDSException("VersionError: Can't find ExtrinsicObject with Lid (" + lid + ")",
                    "XDSRegistryMetadataError");

        String newVersion = "" + (v.size() + 1);
        // This is a plain string comparison, so "02" or "2.0" do not match a count of 2.
        if (!slotPreviousVersion.equals("" + v.size()))
            throw new XDSException("PreviousVersion missmatch ! DocumentLId:" + lid + " slotPreviousVersion:" + slotPreviousVersion + " act.Version:" + v.size(),
                    "XDSMetadataVersionError");

        return newVersion;
    }

    /**
     * Same counting rule as _calculateDocVersion, applied to RegistryPackage rows.
     */
    private String _calculateFolderVersion(String lid, String slotPreviousVersion, IdentC ident) throws Exception {
        String sql = "select id from RegistryPackage where lid = '" + sqlEscape(lid) + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql, "RegistryPackage", new String[]{"id"});
        if ((v == null) || (v.size() == 0))
            throw new XDSException("VersionError: Can't find RegistryPackage with Lid (" + lid + ")",
                    "XDSRegistryMetadataError");

        String newVersion = "" + (v.size() + 1);
        if (!slotPreviousVersion.equals("" + v.size()))
            throw new XDSException("PreviousVersion missmatch ! FolderLId:" + lid + " slotPreviousVersion:" + slotPreviousVersion + " act.Version:" + v.size(),
                    "XDSMetadataVersionError");

        return newVersion;
    }

    /** when submitting a new version of an existing folder (same lid), then the
     * approved documents of the old folder version are associated with the new folder
     */
    public void handlDocsToUpdateFolder(String folderlid, String newFolderID, IdentC ident, RegistryObjectListType objs,
                                        String folderPatID) throws Exception {
        // Step 1 of 3: finds the approved stored versions of this folder lid that carry the fixed
        // classification node.
        String sql = "select rp.id from RegistryPackage rp, Classification cla where rp.lid = '" + sqlEscape(folderlid) + "' " + " and ( rp.status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "') " +
                " and cla.classifiedObject = rp.id and cla.classificationNode = 'urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery
                (ident, sql, "RegistryPackage", new String[]{"id"});

        // Each step returns early on an empty result, so no associations are added when there is
        // nothing to copy.
        if (v.size() == 0)
            return;

        // Builds an OR chain of conditions. Example: ids A and B give " sourceObject = 'A'  or
        // sourceObject = 'B' ", which is then wrapped in parentheses so it binds before the status
        // condition.
        StringBuffer sb = new StringBuffer();
        Enumeration<HashMap> en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String fid = (String) res.get("id");
            sb.append(" sourceObject = '" + sqlEscape(fid) + "' ");
            if (en.hasMoreElements())
                sb.append(" or ");
        }

        // von Folder auf die Docs die noch gültig sind
        sql = "Select targetObject from Association where (" + sb.toString() + ") and " +
                " (status = '' or status is null or status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "') ";
        // Step 2: collects the targets of every live association from those folders, of any
        // association type.
        v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executeSQLQuery(ident, sql, "Association", new String[]{"targetObject"});

        if (v.size() == 0)
            return;

        // Same OR-chain construction for the target ids, here on doc.id.
        StringBuffer sbid = new StringBuffer();
        en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String fid = (String) res.get("targetObject");
            sbid.append(" doc.id = '" + sqlEscape(fid) + "' ");
            if (en.hasMoreElements())
                sbid.append ("or");
        }

        // The join keeps only approved documents that have an identifier with this scheme whose
        // value is the folder's patient id. A
        // document with several such identifiers appears once per identifier.
        sql = "select doc.id from ExtrinsicObject doc,  externalidentifier exiden where (" + sbid.toString() + ") and " +
                " doc.status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "' and" +
                " doc.id = exiden.registryobject and " +
                " exiden.identificationscheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' and " +
                " exiden.value = ?";

        // Step 3: the folder patient id is bound as the single prepared parameter for the trailing
        // "?".
        v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident)
                .executePreparedSelectSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"id"}, new String[]{folderPatID});

        if (v.size() == 0)
            return;

        // get SubmissionSet from transfer list
        RegistryPackage submission = null;
        // The submission set is located in the submitted list, and exactly one must be present,
        // because the new associations are recorded as its members.
        List al = BindingUtility.getInstance().getRegistryObjectList(objs);
        int size = al.size();
        for (int i = 0; i < size; i++) {
            Object o = al.get(i);
            if (o instanceof RegistryPackage) {
                RegistryPackage rp = (RegistryPackage) o;

                // get object type
                rp.getObjectType();

                // A second submission set aborts with an error instead of choosing one.
                if ((new XdsUtil()).isSubmissionSet(rp)) {
                    if (submission != null)
                        throw new XDSException("Found more than one SubmissionSet for one submit !",
                                "XDSRegistryMetadataError");
                    submission = rp;
                }
            }
        }

        if (submission == null)
            throw new XDSException("Can't find SubmissionSet for creating new assoc !",
                    "XDSRegistryMetadataError");

        BindingUtility bu = BindingUtility.getInstance();
        Utility util = Utility.getInstance();
        Association ass;

        en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String docid = (String) res.get("id");

            log.debug("Create new Folder/Doc Association for docID:" + docid);
            // For each document, the first association links the new folder to the document.
            ass = bu.rimFac.createAssociation();
            String assid = util.createId();
            ass.setId(assid);

            ass.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
            ass.setSourceObject(newFolderID);
            ass.setTargetObject(docid);
            ass.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
            // The new association takes its home from the submission set.
            ass.setHome(submission.getHome());
            objs.getIdentifiable().add(ass);

            log.debug("Create new Association with new sub:" + submission.getId() + " and new assoc:" + assid);
            // The second association makes the submission set a member-holder of the folder link
            // just created; it targets assid, so it must be built after the first.
            Association ass1 = bu.rimFac.createAssociation();
            String assid1 = util.createId();
            ass1.setId(assid1);

            ass1.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
            ass1.setSourceObject(submission.getId());
            ass1.setTargetObject(assid);
            ass1.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
            ass1.setHome(submission.getHome());
            objs.getIdentifiable().add(ass1);
        }
    }

    /** when a RPLC update entry is made, then document should be associated with
     * the folders which are associated with the document version being replaced
     */
    public void handlFolderToReplacedDoc(String oldDocID, String newDocID, IdentC ident, RegistryObjectListType objs)
            throws Exception {
        // Delegates directly, with oldDocID used as the document whose folder memberships are
        // copied to newDocID.
        _handlFolderToOldDocAssoc(oldDocID, newDocID, ident, objs);
    }

    /**
     * Finds the approved stored version of this lid and copies its folder memberships to newDocID.
     * Nothing happens when no approved version exists. When several are approved, only the first
     * row returned is used.
     */
    public void handlFolderToUpdateDoc(String lid, String newDocID, IdentC ident, RegistryObjectListType objs)
            throws Exception {
        String sql = "select id from ExtrinsicObject where lid = '" + sqlEscape(lid) + "' and " +
                " status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"id"});

        if (v.size() == 0)
            return;
        HashMap res = (HashMap) v.elementAt(0);
        String oldDocID = (String) res.get("id");
        _handlFolderToOldDocAssoc(oldDocID, newDocID, ident, objs);
    }

    /**
     * Same lookup of the approved old version as handlFolderToUpdateDoc, but it recreates the old
     * document's XFRM, APND, XFRM_RPLC and RPLC associations for newDocID.
     */
    public void handlAssocsToFromOldDoc(String lid, String newDocID, IdentC ident, RegistryObjectListType objs)
            throws Exception {
        String sql = "select id from ExtrinsicObject where lid = '" + sqlEscape(lid) + "' and " +
                " status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "'";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "ExtrinsicObject", new String[]{"id"});

        if (v.size() == 0)
            return;
        HashMap res = (HashMap) v.elementAt(0);
        String oldDocID = (String) res.get("id");
        _handlAssocsToFromOldDoc(oldDocID, newDocID, ident, objs);
    }

    /**
     * Takes the distinct sources of live associations to the old document and keeps those that are
     * approved RegistryPackages carrying the fixed classification node. For each one it adds a
     * HasMember association to newDocID plus a submission-set membership of that association, then
     * updates the folder's last update time.
     */
    private void _handlFolderToOldDocAssoc(String oldDocID, String newDocID, IdentC ident, RegistryObjectListType objs)
            throws Exception {
        String sql = "Select distinct(sourceObject) from Association where targetObject = '" + sqlEscape(oldDocID) + "' and " +
                " (status = '' or status is null or status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "') ";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "Association", new String[]{"sourceObject"});

        if (v.size() == 0)
            return;

        // OR chain over rp.id, parenthesised in the query below so the classification and status
        // conditions apply to every alternative.
        StringBuffer sb = new StringBuffer();
        Enumeration<HashMap> en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String fid = (String) res.get("sourceObject");
            sb.append(" rp.id = '" + sqlEscape(fid) + "' ");
            if (en.hasMoreElements())
                sb.append ("or");
        }

        // This filter drops association sources that are not such packages, for example other
        // documents linked by XFRM or APND.
        sql = "select rp.id from RegistryPackage rp, Classification cla where (" + sb.toString() + ") " +
                " and cla.classifiedObject = rp.id and cla.classificationNode = 'urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2'  and " +
                " rp.status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "'";
        v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "RegistryPackage", new String[]{"id"});

        if (v.size() == 0)
            return;

        // get SubmissionSet from transfer list
        RegistryPackage submission = null;
        // Identical submission-set lookup to handlDocsToUpdateFolder, with the same rules for zero
        // or several sets.
        List al = BindingUtility.getInstance().getRegistryObjectList(objs);
        int size = al.size();
        for (int i = 0; i < size; i++) {
            Object o = al.get(i);
            if (o instanceof RegistryPackage) {
                RegistryPackage rp = (RegistryPackage) o;

                // get object type
                rp.getObjectType();

                if ((new XdsUtil()).isSubmissionSet(rp)) {
                    if (submission != null)
                        throw new XDSException("Found more than one SubmissionSet for one submit !",
                                "XDSRegistryMetadataError");
                    submission = rp;
                }
            }
        }

        if (submission == null)
            throw new XDSException("Can't find SubmissionSet for creating new assoc !",
                    "XDSRegistryMetadataError");

        BindingUtility bu = BindingUtility.getInstance();
        Utility util = Utility.getInstance();
        Association ass;

        en = v.elements();
        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String fid = (String) res.get("id");

            // The folder update-time call after the two associations runs once per folder that
            // gained the new document.
            log.debug("Create new Folder Association with folderID:" + fid);
            ass = bu.rimFac.createAssociation();
            String assid = util.createId();
            ass.setId(assid);

            ass.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
            ass.setSourceObject(fid);
            ass.setTargetObject(newDocID);
            ass.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");

            ass.setHome(submission.getHome());
            objs.getIdentifiable().add(ass);

            log.debug("Create new Association with new sub:" + submission.getId() + " and new assoc:" + assid);
            Association ass1 = bu.rimFac.createAssociation();
            String assid1 = util.createId();
            ass1.setId(assid1);

            ass1.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
            ass1.setSourceObject(submission.getId());
            ass1.setTargetObject(assid);
            ass1.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");

            ass1.setHome(submission.getHome());
            objs.getIdentifiable().add(ass1);

            // new folder association submitted -> update the folder's last update time
            (new XDSRegistry()).updateFolderLastUpdateTime(fid, ident);
        }
    }

    /**
     * Finds live associations of the four listed types with the old document at either end and
     * adds a copy of each to objs with the old end replaced by newDocID. Before copying, it
     * requires the submission set's patient id to match the stored identifier of the other end; a
     * mismatch throws XDSPatientIDReconciliationError.
     */
    private void _handlAssocsToFromOldDoc(String oldDocID, String newDocID, IdentC ident, RegistryObjectListType objs)
            throws Exception {
        //alle XFRM/APND/RPLC associations zum alten doc neu erzeugen
        String sql = "Select sourceObject, targetObject,associationType from Association where  (targetObject = '" + sqlEscape(oldDocID) + "' or sourceObject = '" + sqlEscape(oldDocID) + "' ) and " +
                " (status = '' or status is null or status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "') and " +
                " associationType in ('urn:ihe:iti:2007:AssociationType:XFRM','urn:ihe:iti:2007:AssociationType:APND', 'urn:ihe:iti:2007:AssociationType:XFRM_RPLC', 'urn:ihe:iti:2007:AssociationType:RPLC')";
        // One row per association; an association whose source and target are both the old
        // document is handled by the source branch only.
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).
                executeSQLQuery(ident, sql, "Association", new String[]{"sourceObject", "targetObject", "associationType"});

        if (v.size() == 0)
            return;

        // get SubmissionSet from transfer list
        RegistryPackage submission = null;
        List al = BindingUtility.getInstance().getRegistryObjectList(objs);
        int size = al.size();
        for (int i = 0; i < size; i++) {
            Object o = al.get(i);
            if (o instanceof RegistryPackage) {
                RegistryPackage rp = (RegistryPackage) o;

                // get object type
                rp.getObjectType();

                if ((new XdsUtil()).isSubmissionSet(rp)) {
                    if (submission != null)
                        throw new XDSException("Found more than one SubmissionSet for one submit !",
                                "XDSRegistryMetadataError");
                    submission = rp;
                }
            }
        }

        if (submission == null)
            throw new XDSException("Can't find SubmissionSet for creating new assoc !",
                    "XDSRegistryMetadataError");

        BindingUtility bu = BindingUtility.getInstance();
        Utility util = Utility.getInstance();
        Association ass;
        // The assoc map and sb buffer are created but not used by the loop below.
        HashMap assoc = new HashMap();
        StringBuffer sb = new StringBuffer();
        Enumeration<HashMap> en = v.elements();

        while (en.hasMoreElements()) {
            HashMap res = en.nextElement();
            String sid = (String) res.get("sourceObject");
            String tid = (String) res.get("targetObject");
            String type = (String) res.get("associationType");

            // Example: a stored APND with source old and target X becomes source newDocID and
            // target X, after X's identifier is checked against the submission set.
            if (oldDocID.equals(sid)) {
                sid = newDocID;
                if (!_equalsSubPatidAgainstDocPatid(submission, tid, ident))
                    throw new XDSException("1) Set AssociationPropagation to  'NO' -> reason is PatientID missmatch: Can't recreate Assoc (s:" +
                            sid + " t:" + tid + " type:" + type + ").",
                            "XDSPatientIDReconciliationError");
            } else if (oldDocID.equals(tid)) {
                // The target branch mirrors the source branch: the old target becomes newDocID,
                // and the unchanged source is the one checked for a patient id match.
                tid = newDocID;
                if (!_equalsSubPatidAgainstDocPatid(submission, sid, ident))
                    throw new XDSException("2) Set AssociationPropagation to  'NO' -> reason is PatientID missmatch: Can't recreate Assoc (s:" +
                            sid + " t:" + tid + " type:" + type + ").",
                            "XDSPatientIDReconciliationError");
            }

            // ass = new association
            ass = bu.rimFac.createAssociation();
            // Each copy gets a fresh id and Approved status and keeps the original association
            // type. Unlike the folder copies, it gets no submission-set membership association.
            String assid = util.createId();
            ass.setId(assid);

            ass.setAssociationType(type);
            ass.setSourceObject(sid);
            ass.setTargetObject(tid);
            ass.setStatus("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
            ass.setHome(submission.getHome());
            objs.getIdentifiable().add(ass);
        }
    }
}

package com.lanbelor.xds3.server.ebxml.spirit.version;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.registry.XDSRegistry;
import com.lanbelor.xds3.server.registry.XdsUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.oasis.ebxml.registry.bindings.lcm.SubmitObjectsRequest;
import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;

/*  IHE ITI-57 Update Document Set: the changes a metadata update makes to stored objects
 */

public class UpdateMetadataUtil {
    private static final SysOut log = SysOut.getInstance("XDS3");
    private static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
    private static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";

    public UpdateMetadataUtil() {
    }

    /**
     * For an UpdateDocumentSet request this applies, through the registry modify connection:
     * the status changes of UpdateAvailabilityStatus associations to their targets, the
     * elgaFlag/elgaHash slot values of NonVersioningUpdate associations to their target documents
     * (DB and cache), and the deprecation of the approved previous versions of every submitted
     * document and folder version (lid other than id). The associations were checked before
     * (XDSRegistry.handlePatientIdAndAssocs). Returns whether it was an UpdateDocumentSet request.
     */
    public boolean isUpdateMetadataRequest(String reqAction, Object message, IdentC ident) throws Exception {
        if (!"urn:ihe:iti:2010:UpdateDocumentSet".equals(reqAction) || !(message instanceof SubmitObjectsRequest))
            return false;

        List al = BindingUtility.getInstance().getRegistryObjectList(((SubmitObjectsRequest) message).getRegistryObjectList());
        XdsUtil xdsutil = new XdsUtil();
        XDSRegistry reg = new XDSRegistry();
        IHEVersion ihe = new IHEVersion();
        Connection conn = ident.getRegistryModifyDBConnection();

        Vector<Association> assocV = xdsutil.getAssociation(al);
        for (Iterator<Association> it = assocV.iterator(); it.hasNext(); ) {
            Association ass = it.next();
            String target = ass.getTargetObject();

            // {newStatus, origStatus}; the row changes only while it still has origStatus
            String[] stat = reg.getUpdateAvailabilityStatus(ass);
            if (stat != null) {
                log.debug("UpdateAvailabilityStatus " + target + ": " + stat[1] + " -> " + stat[0]);
                // the target is a document or a folder; the table without that id changes nothing
                ihe.setDBObjectStatus(conn, "ExtrinsicObject", target, stat[1], stat[0]);
                ihe.setDBObjectStatus(conn, "RegistryPackage", target, stat[1], stat[0]);
            }

            if ("urn:elga-bes:AssociationType:NonVersioningUpdate".equals(ass.getAssociationType())) {
                String[] elga = reg.getNonVersioningUpdate(ass, true);
                _updateDocSlot(reg, conn, ident, target, "urn:elga-bes:elgaFlag", elga[0]);
                _updateDocSlot(reg, conn, ident, target, "urn:elga-bes:elgaHash", elga[1]);
            }
        }

        Vector<ExtrinsicObject> exV = xdsutil.getExtrinsicObject(al);
        for (Iterator<ExtrinsicObject> it = exV.iterator(); it.hasNext(); )
            _deprecatePreviousVersions(ihe, conn, ident, "ExtrinsicObject", it.next());
        Vector<RegistryPackage> foldV = xdsutil.getFolder(al);
        for (Iterator<RegistryPackage> it = foldV.iterator(); it.hasNext(); )
            _deprecatePreviousVersions(ihe, conn, ident, "RegistryPackage", it.next());
        return true;
    }

    /**
     * Sets the existing slot of a stored document in the Slot table and in its cached copy.
     */
    private void _updateDocSlot(XDSRegistry reg, Connection conn, IdentC ident, String docID, String slotName,
                                String value) throws Exception {
        log.debug("NonVersioningUpdate " + docID + ": " + slotName + " = " + value);
        reg.updateSlotValue(docID, slotName, value, conn);

        CacheHanlder cache = new CacheHanlder(conn, ident);
        ExtrinsicObject doc = cache.fetchExtrinsicObject(docID);
        if (doc != null) {
            cache.deleteExtrinsicObjectFromStore(docID);
            cache.updateExtrinsicObjectSlots(doc, slotName, value);
            cache.storeExtrinsicObject(doc);
        }
    }

    /**
     * A new version (lid given and other than the id) replaces the approved rows with that lid.
     */
    private void _deprecatePreviousVersions(IHEVersion ihe, Connection conn, IdentC ident, String table,
                                            RegistryObjectType obj) throws Exception {
        String lid = obj.getLid();
        if (lid == null || lid.length() == 0 || lid.equals(obj.getId()))
            return;
        String sql = "select id from " + table + " where lid = ? and status = ?";
        Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident, sql, table,
                new String[]{"id"}, new String[]{lid, APPROVED});
        for (int i = 0; i < v.size(); i++) {
            String id = (String) ((HashMap) v.elementAt(i)).get("id");
            log.debug("deprecate previous version " + id + " of lid " + lid);
            ihe.setDBObjectStatus(conn, table, id, APPROVED, DEPRECATED);
        }
    }
}

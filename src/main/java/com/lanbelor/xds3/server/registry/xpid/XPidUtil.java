/*
 * Re-files registry documents under a new patient identifier by building an ebXML
 * SubmitObjectsRequest that carries relabelled copies of the documents, their submission set,
 * folders and associations, then posting it over SOAP. Lookups run either through the registry
 * persistence manager or through plain JDBC on the connection given to the constructor. The copies
 * are the loaded objects themselves, changed in place and given "doc_", "sub_", "fold_", "ass_" or
 * "id_" ids in place of their "urn:uuid:" ids. createMU loads the documents, derives the new
 * submission set, opens the request in a caller-owned StringBuffer and returns that set, which
 * appendMUFolder needs to link folders to it. Neither method writes the closing tags, so a
 * createXML call with createFooter set must end the request before sendSubmit posts it and checks
 * the RegistryResponse status.
 */
package com.lanbelor.xds3.server.registry.xpid;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;
import com.lanbelor.xds3.server.ebxml.request.ServerRequestContext;
import com.lanbelor.xds3.server.ebxml.uuid.Utility;
import com.lanbelor.xds3.server.registry.XdsUtil;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;
import com.lanbelor.xds3.server.util.OIDFactory;
import com.lanbelor.xds3.server.util.Utilities;
import com.lanbelor.xds3.srv.base.exception.XDSException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

import org.oasis.ebxml.registry.bindings.query.ResponseOption;
import org.oasis.ebxml.registry.bindings.query.ReturnType;
import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.Classification;
import org.oasis.ebxml.registry.bindings.rim.ExternalIdentifier;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPidUtil {
		/**
		 * Logger for the "XDS3" channel; every query, the outgoing message and the target URL are
		 * logged at debug level.
		 */
		private static final SysOut log = SysOut.getInstance("XDS3");
		/**
		 * Built in the constructor from the same connection and ident.
		 */
		private CacheHanlder cache = null;
		/**
		 * Helper that edits patient id, slots, classifications and unique ids on the registry
		 * objects being copied.
		 */
		private XdsUtil util = new XdsUtil ();
		/**
		 * Connection used directly by the plain JDBC lookups in fetchSubmissionID and
		 * getDocumentID. The other queries run through the registry persistence manager and a
		 * ServerRequestContext whose select connection is closed afterwards.
		 */
		private Connection dbconn = null;
		/**
		 * Identity passed to the persistence manager, to each request context and to the SOAP
		 * sender.
		 */
		private IdentC ident = null;
		/**
		 * Turns registry objects into XML text for print.
		 */
		private MarshalUnmarshalUtil marshalutil = null;
		
		public XPidUtil (Connection conn, IdentC ident ) throws Exception
		{
			// Only the reference is kept, so the connection must stay open for the life of this
			// helper; nothing here closes it.
			this.dbconn = conn;
			marshalutil = new MarshalUnmarshalUtil();
			this.ident = ident;
			this.cache = new CacheHanlder(conn, ident );
		}

        // doubles single quotes so a value cannot break out of an SQL string literal
        private static String escapeSql(String value)
        {
                return value == null ? null : value.replace("'", "''");
        }

		/**
		 * Loads the stored ExtrinsicObject with exactly this id. No match, or more than one match,
		 * raises an exception, so callers never get null.
		 */
		public ExtrinsicObject getDocs(String docID) throws Exception
        {
                String sql = "select doc.* from ExtrinsicObject doc where doc.id = '"+ escapeSql(docID) + "'";
                log.debug("getDocs:" + sql);
                SQLPersistenceManagerImpl sqlimpl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
                // Each lookup gets its own request context, and the finally block closes its
                // select connection even when the query or the count check throws.
                ServerRequestContext context = new ServerRequestContext("Request.XPID", null, ident );
                ResponseOption responseOption = BindingUtility.getInstance().queryFac.createResponseOption();
                // LEAF_CLASS with composed objects returns the full object with its slots,
                // classifications and external identifiers, which the copy steps later rewrite.
                responseOption.setReturnType(ReturnType.LEAF_CLASS);
                responseOption.setReturnComposedObjects(true);
                List l;
                try {
                        l = sqlimpl.executeSQLQuery(context, sql, null, responseOption, "ExtrinsicObject", null);
                        if (l==null || l.size() != 1)
                                throw new Exception("Can't find ExtrinsicObject with id:" + docID + "l:" +l );
                } finally {
                        context.closeSelectDBConnect();
                }
                // Reached only when exactly one row came back, so the cast reads the single
                // result.
                return (ExtrinsicObject)l.get(0);
        }
        /**
         * Finds the id of the registry package that holds this document through a HasMember
         * association. The association target may match either the document's id or its lid, and
         * the package must carry an external identifier under the fixed scheme. If several rows
         * match, the loop keeps the last one; with none it returns null, which createMU treats as
         * an error.
         */
        public String fetchSubmissionID(ExtrinsicObject exobj) throws Exception
        {
                if (exobj==null)
                        throw new Exception("getSubmissionID: Missing parameter ExtrinsicObject!");
                String id = exobj.getId();
                String lid = exobj.getLid();
                String sql = "select rp.id from association ass, registrypackage rp, ExternalIdentifier pat  where (ass.targetobject = '" +
                             escapeSql(id) + "' or ass.targetobject = '" + escapeSql(lid) + "') and " +
                             " ass.associationtype = 'urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' " +
                             " and ass.sourceobject = rp.id and pat.registryObject = rp.id and  " +
                             " pat.identificationScheme = 'urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446'";

                Statement stmt = null;
                ResultSet rs = null;
                String subid = null;
                // Statement and result set are closed on success, and also on failure before the
                // exception is rethrown; the shared connection stays open.
                try {
						stmt = dbconn.createStatement();
						log.debug("SQL:"+sql);
						rs = stmt.executeQuery(sql);
						while ( rs.next() ) {
							subid = rs.getString(1);
						}
						if (stmt != null) {stmt.close(); stmt=null;}
						if (rs != null) {rs.close(); rs=null;}
				} catch (Exception e)
				{
                        if (stmt != null) {stmt.close();}
                        if (rs != null) {rs.close();}
						throw e;
				}
                return subid;
        }

		/**
		 * Same pattern as getDocs for a RegistryPackage: it returns exactly one package with this
		 * id, or throws.
		 */
		public RegistryPackage getSubset(String subID) throws Exception
		{
                String sql = "select rp.* from registrypackage rp where rp.id = '"+ escapeSql(subID) + "'";
                log.debug("getSubset:" + sql);
                SQLPersistenceManagerImpl sqlimpl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
                ServerRequestContext context = new ServerRequestContext("Request.XPID", null, ident );
                ResponseOption responseOption = BindingUtility.getInstance().queryFac.createResponseOption();
                responseOption.setReturnType(ReturnType.LEAF_CLASS);
                responseOption.setReturnComposedObjects(true);
                List l;
                try {
                        l = sqlimpl.executeSQLQuery(context, sql, null, responseOption, "RegistryPackage", null);
                        if (l==null || l.size() !=1)
                                throw new Exception("Can't find Submission with id:" + subID + "l:" +l );
                } finally {
                        context.closeSelectDBConnect();
                }
                return (RegistryPackage)l.get(0);
		}


        /**
         * Turns a stored folder into its relabelled copy. The patient id is replaced, and the id
         * becomes "fold_" plus the old id without "urn:uuid:", so "urn:uuid:12ab" gives
         * "fold_12ab". getFolderDocAssocs builds association sources the same way, which ties
         * those associations to this copy.
         */
        public void createNewFolderVersion( RegistryPackage exobj, String newPatID, String newSourcePatientID) throws Exception
        {
                if (exobj==null)
                        throw new Exception("createNewFolderVersion: Missing parameter RegistryPackage!");
                if (newPatID==null || newPatID.length()==0)
                        throw new Exception("createNewFolderVersion: Missing parameter PatientID!");
                String oldid = exobj.getId(); String oldlid = exobj.getLid();

                util.setPatientID(exobj, newPatID);
                // The new id is set before _removeIDsAndLid, which reads it as the parent of the
                // child objects; in the other order they would point at the old id.
                exobj.setId("fold_" + oldid.replaceAll("urn:uuid:", ""));
                _removeIDsAndLid(exobj);
                return;
        }

        /**
         * Relabels a document the same way. The patient id is replaced, the sourcePatientId slot
         * is set to the new source patient id, and the id becomes "doc_" plus the old id stripped
         * of "urn:uuid:". These are the targets that getFolderDocAssocs and selectAssocs produce.
         */
        private void _createNewDocVersion( ExtrinsicObject exobj, String newPatID, String newSourcePatientID) throws Exception
        {
           
                if (exobj==null)
                        throw new Exception("createNewDocVersion: Missing parameter ExtrinsicObject!");
                if (newPatID==null || newPatID.length()==0)
                        throw new Exception("createNewDocVersion: Missing parameter PatientID!");

                String oldid = exobj.getId(); String oldlid = exobj.getLid();
                util.setPatientID(exobj, newPatID);
                log.debug("set sourcePatientId:" + newSourcePatientID + "  XADPID:" + newPatID);

                util.setSlot(exobj, "sourcePatientId", newSourcePatientID);
                // Must come before _removeIDsAndLid, so classifications and identifiers are
                // re-parented to the "doc_" id.
                exobj.setId("doc_" + oldid.replaceAll("urn:uuid:", ""));
                _removeIDsAndLid(exobj);
                return;
        }
        
        /**
         * Gives every external identifier and classification of obj a new id ("id_" plus the old
         * id without "urn:uuid:"), clears its lid and points it at obj's current id. obj must
         * already carry its new id. A child whose id lacks the prefix gets "id_" in front of the
         * whole id.
         */
        private void _removeIDsAndLid(RegistryObjectType obj)
        {
                String rootid = obj.getId();

                List list = obj.getExternalIdentifier();
                // The null check lets an object without such a list pass untouched.
                for(int i=0; list!=null && i<list.size(); i++) {
                        ExternalIdentifier ext = (ExternalIdentifier)list.get(i);
                        String id = ext.getId();
                        ext.setId("id_" + id.replaceAll("urn:uuid:", ""));
                        ext.setLid(null);
                        ext.setRegistryObject(rootid);
                }
                list = obj.getClassification();
                for(int i=0; list!=null && i<list.size(); i++) {
                        Classification ext = (Classification)list.get(i);
                        String id = ext.getId();
                        ext.setId("id_" + id.replaceAll("urn:uuid:", ""));
                        ext.setLid(null);
                        ext.setClassifiedObject(rootid);
                }
        }


        /**
         * Turns the stored submission set into the one for this resubmission. It gets the new
         * patient id, a "sub_" id, no lid, a current submission time and the given sourceId. It
         * also loses its intendedRecipient slot, gains a classification under the fixed scheme
         * built from the three contentTypeCode arguments, and receives a newly generated unique
         * id.
         */
        public void createNewSub(RegistryPackage rp, String newPatID, String sourceID, String contentTypeCode, String contentTypeCodeingScheme, String contentTypeCodeDisplay) throws Exception
        {
                String oldid = rp.getId();
                util.setPatientID(rp, newPatID);
                rp.setId("sub_" + oldid.replaceAll("urn:uuid:", ""));
                rp.setLid(null);
                // Submission time is written in UTC as 14 digits, year through second, with no
                // separators.
                SimpleDateFormat  sdf = new SimpleDateFormat( "yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date_time = sdf.format(Calendar.getInstance().getTime());
                util.setSlot(rp, "submissionTime", date_time);
                util.setSlot(rp, "sourceId",  sourceID);

                util.removeSlot(rp, "intendedRecipient");

                util.setClassification(rp, "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", contentTypeCode, contentTypeCodeingScheme, contentTypeCodeDisplay);

                // If the OID factory fails, the error is logged and an OID derived from a UUID is
                // used instead, so a factory failure does not stop the submission.
                String suid = "";
                try {
                        suid = OIDFactory.getInstance().newOID();
                } catch (Exception e) {
                        log.error(e);
                        suid = Utilities.createOIDFromUUID();
                }
                util.setSubmissionSetUniqueID(rp, suid);
                // Runs last so that the children point at the "sub_" id set above.
                _removeIDsAndLid(rp);
        }

        /**
         * Builds a new HasMember association from the submission set to a folder copy, with a
         * fresh id ("ass_" plus a generated UUID without its prefix). Both arguments should
         * already be relabelled, since source and target are read from their current ids.
         * PreviousVersion is the folder's stored version name, so its version info must be
         * present; propagation is fixed to "NO".
         */
        public Association createSubFoldAssoc(RegistryPackage rp, RegistryPackage fold) throws Exception
        {
                BindingUtility bu = BindingUtility.getInstance();
                Association ass = bu.rimFac.createAssociation();
                String assid = Utility.getInstance().createId();
                ass.setId("ass_" + assid.replaceAll("urn:uuid:", ""));
                ass.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
                ass.setSourceObject(rp.getId());
                ass.setTargetObject(fold.getId());
                ass.getSlot().add(util.createSlot("SubmissionSetStatus","Original"));
                String currentVersion = fold.getVersionInfo().getVersionName();
                ass.getSlot().add(util.createSlot("PreviousVersion",currentVersion) );
                ass.getSlot().add(util.createSlot("AssociationPropagation","NO"));
                return ass;
        }

        /**
         * Builds the same association for a document. PreviousVersion comes from the document's
         * version info, and AssociationPropagation is "yes" or "no" depending on assocprop.
         */
        private Association _createSubDocAssoc(RegistryPackage rp, ExtrinsicObject exobj, boolean assocprop) throws Exception
        {
                BindingUtility bu = BindingUtility.getInstance();
                Association ass = bu.rimFac.createAssociation();
                String assid = Utility.getInstance().createId();
                ass.setId("ass_" + assid.replaceAll("urn:uuid:", ""));
                ass.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
                ass.setSourceObject(rp.getId());
                ass.setTargetObject(exobj.getId());
                ass.getSlot().add(util.createSlot("SubmissionSetStatus","Original"));
                String currentVersion = exobj.getVersionInfo().getVersionName();
                ass.getSlot().add(util.createSlot("PreviousVersion",currentVersion) );
                if (assocprop)
						ass.getSlot().add(util.createSlot("AssociationPropagation","yes"));
				else
						ass.getSlot().add(util.createSlot("AssociationPropagation","no"));
                return ass;
        }
        /**
         * Appends parts of a SubmitObjectsRequest to sb in a fixed order. First come the optional
         * opening tags with comment as an attribute. Then come the document, the submission set
         * and the association, each only when non-null, and last the optional closing tags. Header
         * and footer are separate flags, so a request built over several calls needs exactly one
         * call with each flag set.
         */
        public void createXML(boolean createHeader, boolean createFooter,
                              StringBuffer sb, String comment, RegistryPackage sub, ExtrinsicObject doc, Association assoc)
                throws Exception
        {
                if (createHeader)
                        sb.append ("<ns3:SubmitObjectsRequest xmlns:ns3='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' comment='" +
                                    comment +"'> " +
                                   "\n   <RegistryObjectList xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'> ");
                if (doc != null)
                        sb.append(print(doc, true));
                if (sub!=null)
                        sb.append(print(sub, true));
                if (assoc!= null)
                        sb.append(print(assoc, true));
                if (createFooter)
                        sb.append("\n   </RegistryObjectList>\n  </ns3:SubmitObjectsRequest>");
        }

        /**
         * Logs the message and the target URL, and stops there when dontSendJustPrintMessage is
         * set. Otherwise it posts the text as a SOAP message with the UpdateDocumentSet action and
         * throws unless the RegistryResponse reports success.
         */
        public void sendSubmit(String message, String url, boolean dontSendJustPrintMessage ) throws Exception
        {
           log.debug(message);
           log.debug(url);
           if (dontSendJustPrintMessage)
                return;
           SOAPMessage response = new Tool().sendSOAPMessage(ident, new StringBuffer(message), true, url,
                                "urn:ihe:iti:2010:UpdateDocumentSet", null, false, null);
           if (!_isRegistryResponseSuccess(response))
                throw new Exception("XADPid link failed  !!");
        }

        /**
         * Finds the first RegistryResponse in the SOAP body: first by its rs:3.0 namespace, then
         * by plain tag name for responses without that namespace. Success means the status
         * attribute contains "Success", as a status ending in "ResponseStatusType:Success" does. A
         * missing status attribute yields an empty string and so false. A body without the element
         * is printed to standard output and then raises an exception; a null message or body
         * raises an XDSException with a metadata error code.
         */
        private boolean _isRegistryResponseSuccess(SOAPMessage mess) throws Exception
        {
                String nsp = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
                if (mess!= null && mess.getSOAPBody()!=null) {
					NodeList nl = mess.getSOAPBody().getElementsByTagNameNS(nsp, "RegistryResponse");
					if (nl==null || nl.getLength()==0) {
						nl = mess.getSOAPBody().getElementsByTagName("RegistryResponse");
					}
					if (nl != null && nl.getLength() != 0) {
							Element el = (Element) nl.item(0);
							String stat = el.getAttribute("status");
							return (stat.indexOf("Success") != -1);
					}
					mess.writeTo(System.out);
					throw new Exception("Can't find Element RegistryResponse!");
				}
				throw new XDSException ("Can't find Element RegistryResponse!", "XDSRepositoryMetadataError" );			
        }
        /**
         * Marshals a registry object. If the text starts with an XML declaration, it cuts
         * everything up to and including the first "?>"; any other text passes through unchanged.
         */
        private String print(RegistryObjectType o, boolean removeXMLHeader) throws Exception
        {
            String tmp = marshalutil.marshall(o);
            if (tmp.startsWith("<?xml") ) {
                int index = tmp.indexOf("?>");
                return tmp.substring(index+2);
            }
            return tmp;
        }


        /**
         * Returns the ids of approved documents whose sourcePatientId slot equals oldsourcePatID
         * and that have an external identifier under the fixed scheme equal to oldXADPid. Both
         * conditions must hold on the same document. The result can be empty but is never null.
         */
        public Vector<String> getDocumentID (String oldXADPid, String oldsourcePatID) throws Exception
        {
                String sql = "select extrinsicobject.id from extrinsicobject, externalidentifier, slot where " +

                " slot.name_ = 'sourcePatientId' and slot.value = '" + escapeSql(oldsourcePatID) + "'" +
                " and extrinsicobject.status = '" + "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" + "' " +
                " and slot.parent = extrinsicobject.id and " +
                " externalidentifier.registryobject = extrinsicobject.id and " +
                " externalidentifier.identificationscheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' and " +
                " externalidentifier.value = '" + escapeSql(oldXADPid) + "' ";
                Statement stmt = null;
                ResultSet rs = null;
                String docid = null;
                Vector<String> v = new Vector<String>();
                log.debug("SQL:"+sql);
                try {
						stmt = dbconn.createStatement();
						rs = stmt.executeQuery(sql);
						// Each row adds one id in query order; nothing is deduplicated here.
						while ( rs.next() ) {
							docid = rs.getString(1);
							v.addElement(docid);
						}
						if (stmt != null) {stmt.close(); stmt=null;}
						if (rs != null) {rs.close(); rs=null;}
                } catch (Exception e)
                {
                        if (stmt != null) {stmt.close();}
                        if (rs != null) {rs.close();}
                        throw e;
                }

                log.debug("Link docids:" + v);
                return v;
        }

        /**
         * Loads the folders that hold any of the given documents and are approved or have no
         * status. A folder here is a package classified with the folder node that is the source of
         * an association targeting one of the ids. docIDV must not be empty, because the IN list
         * would then be "()"; appendMUFolder checks this first.
         */
        public Vector<RegistryPackage> getFolder(Vector<String> docIDV, String newXADPid) throws Exception
        {
                StringBuffer sb = new StringBuffer();
                // Builds a quoted, comma-separated list, so ids a and b give 'a','b'.
                for(Iterator i= docIDV.iterator(); i.hasNext(); ) {
                        String docid = (String)i.next();
                        sb.append("'"+ escapeSql(docid) + "'");
                        if (i.hasNext()) sb.append(",");
                }
                String sql = "select rp.* from registrypackage rp, association ass,  classification cl where ass.targetobject in (" +
                             sb.toString()+") and ass.sourceObject = rp.id and cl.classifiedObject = rp.id and " +
                            " cl.classificationNode='urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2' and "+ // Folder

                            " ( rp.status = '"+ "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" +
                             "' or " + " rp.status IS NULL or rp.status = '')";

                SQLPersistenceManagerImpl sqlimpl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
                ServerRequestContext context = new ServerRequestContext("Request.XPID", null, ident );
                ResponseOption responseOption = BindingUtility.getInstance().queryFac.createResponseOption();
                responseOption.setReturnType(ReturnType.LEAF_CLASS);
                responseOption.setReturnComposedObjects(true);
                List l = sqlimpl.executeSQLQuery(context, sql, null, responseOption, "RegistryPackage", null);
                Vector<String> regpidsv = new Vector<String>();
                Vector<RegistryPackage> regpv = new Vector<RegistryPackage>();

                // The joins return a package once per matching association and classification, so
                // a folder holding two of the documents comes back twice. Keeping only the first
                // of each id leaves one entry per folder.
                for(Iterator i=l.iterator(); i.hasNext(); ){
                        RegistryPackage regp = (RegistryPackage)i.next();
                        String id = regp.getId();
                        if (regpidsv.contains(id))
                                continue;
                        regpv.addElement(regp);
                        regpidsv.addElement(id);
                }
                context.closeSelectDBConnect();
                return regpv;
        }

        /**
         * Uses the same joins as getFolder but returns the associations from those folders to the
         * documents, one per id. Each is rewritten to link the relabelled copies: the id gets
         * "ass_", the source "fold_" and the target "doc_", each plus the stored id without
         * "urn:uuid:". A stored folder "urn:uuid:f1" and document "urn:uuid:d1" thus become
         * "fold_f1" and "doc_d1", the ids that createNewFolderVersion and _createNewDocVersion
         * give.
         */
        public Vector<Association> getFolderDocAssocs(Vector<String> docIDV, String newXADPid) throws Exception
        {
                StringBuffer sb = new StringBuffer();
                for(Iterator i= docIDV.iterator(); i.hasNext(); ) {
                        String docid = (String)i.next();
                        sb.append("'"+ escapeSql(docid) + "'");
                        if (i.hasNext()) sb.append(",");
                }

                String sql = "select ass.* from registrypackage rp, association ass,  classification cl where ass.targetobject in (" +
                             sb.toString()+") and ass.sourceObject = rp.id and cl.classifiedObject = rp.id and " +
                            " cl.classificationNode='urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2' and "+ // Folder

                            " ( rp.status = '"+ "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" +
                                                "' or " + " rp.status IS NULL or rp.status = '')";

                SQLPersistenceManagerImpl sqlimpl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
                ServerRequestContext context = new ServerRequestContext("Request.XPID", null, ident );
                ResponseOption responseOption = BindingUtility.getInstance().queryFac.createResponseOption();
                responseOption.setReturnType(ReturnType.LEAF_CLASS);
                responseOption.setReturnComposedObjects(true);
                List l = sqlimpl.executeSQLQuery(context, sql, null, responseOption, "Association", null);

                Vector<String> associdsv = new Vector<String>();
                Vector<Association> assocv = new Vector<Association>();
                for(Iterator i=l.iterator(); i.hasNext(); ){
                        Association assoc = (Association)i.next();
                        if (associdsv.contains(assoc.getId()))
                                continue;
                        assocv.addElement(assoc);
                        associdsv.addElement(assoc.getId());
                }
                // Rewriting happens after deduplication, so each association object is changed
                // once.
                for(Iterator i=assocv.iterator(); i.hasNext(); ) {
                        Association assoc = (Association)i.next();
                        String id = assoc.getId();
                        assoc.setId("ass_" +  id.replaceAll("urn:uuid:", ""));
                        String source = assoc.getSourceObject();
                        String target = assoc.getTargetObject();
                        assoc.setSourceObject("fold_" +  source.replaceAll("urn:uuid:", ""));
                        assoc.setTargetObject("doc_" +  target.replaceAll("urn:uuid:", ""));
                        assoc.setLid(null);
                }
                context.closeSelectDBConnect();
                log.debug("getFolderDocAssocs:" + assocv);
                return assocv;
        }

        /**
         * Finds the associations that join two of the given documents and are approved or have no
         * status, leaving out types ending in "RPLC". It relabels them to run between the "doc_"
         * copies with an "ass_" id. docIDV must not be empty; createMU only calls this after
         * loading at least one document.
         */
        public Vector<Association> selectAssocs(Vector<String> docIDV) throws Exception
        {
                String sql = "select * from association where ";
                StringBuffer sourS = new StringBuffer("    ");
                StringBuffer targS = new StringBuffer("    ");
                // Every clause ends in " or", and cutting the last three characters later removes
                // the trailing one. Ids a and b thus give "targetObject = 'a' or targetObject =
                // 'b'" after the leading spaces.
                for(Iterator i=docIDV.iterator(); i.hasNext(); ) {
                        String id = (String)i.next();
                        targS.append( " targetObject = '"+escapeSql(id)+"' or");
                        sourS.append(" sourceObject = '"+escapeSql(id)+"' or");
                }

                String mysql = "SELECT * FROM Association WHERE ";
                mysql = mysql.concat(" (( "+ targS.substring(0, targS.length()-3) +") OR (" +
                                                sourS.substring(0, sourS.length()-3) +")) AND " +
                                                " (status IS NULL or status = '' or status = '"+ "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"+ "') ");

                SQLPersistenceManagerImpl sqlimpl = SQLPersistenceManagerImpl.getRegistryDBInstance(ident);
                ServerRequestContext context = new ServerRequestContext("Request.XPID", null, ident );
                ResponseOption responseOption = BindingUtility.getInstance().queryFac.createResponseOption();
                responseOption.setReturnType(ReturnType.LEAF_CLASS);
                responseOption.setReturnComposedObjects(true);
                List l = sqlimpl.executeSQLQuery(context, mysql, null, responseOption, "Association", null);

                Vector<String> associdsv = new Vector<String>();
                Vector<Association> assocv = new Vector<Association>();
                for(Iterator i=l.iterator(); i.hasNext(); ){
                        Association assoc = (Association)i.next();
                        String source = assoc.getSourceObject();
                        String target = assoc.getTargetObject();
                        // The query matches associations with either end in the list; this check
                        // keeps only those with both ends there and skips an id already seen.
                        if (docIDV.contains(source) && docIDV.contains(target) && ! associdsv.contains(assoc.getId())) {
                                String type = assoc.getAssociationType();
                                if (type != null && type.endsWith("RPLC"))  {
                                        log.debug("Don't create this assoc it's an RPLC:" +type + " id:" + assoc.getId());
                                } else {
                                        assocv.addElement(assoc);
                                }
                        }
                        // Every id is recorded, including skipped ones, so a repeated row is never
                        // added later.
                        associdsv.addElement(assoc.getId());
                }
                for(Iterator i=assocv.iterator(); i.hasNext(); ) {
                        Association assoc = (Association)i.next();
                        String id = assoc.getId();
                        assoc.setId("ass_" +  id.replaceAll("urn:uuid:", ""));
                        String source = assoc.getSourceObject();
                        String target = assoc.getTargetObject();
                        assoc.setSourceObject("doc_" +  source.replaceAll("urn:uuid:", ""));
                        assoc.setTargetObject("doc_" +  target.replaceAll("urn:uuid:", ""));
                        assoc.setLid(null);
                }
                context.closeSelectDBConnect();
                return assocv;

        }

        /**
         * Adds the folders of the given documents to a request already opened in sb, for example
         * by createMU, and sub must be the relabelled submission set. Folders and
         * folder-to-document associations are loaded before any copy is changed, because the
         * queries use the stored ids. Nothing is written when docIDV is empty.
         */
        public void appendMUFolder(StringBuffer sb, RegistryPackage sub, IdentC ident, Vector<String> docIDV, String newPatID, String newSourcePatientID) throws Exception
        {
                if (docIDV.size()==0)
                        return;
                Vector<RegistryPackage> foldv = getFolder(docIDV, newPatID);
                Vector<Association> assocDocFoldv = getFolderDocAssocs(docIDV, newPatID);

                boolean createHeader = true, createFooter = false;

                // Each folder is relabelled and written together with a new HasMember association
                // from the submission set to it.
                for(Iterator i=foldv.iterator(); i.hasNext(); ) {
                        RegistryPackage fold = (RegistryPackage)i.next();
                        createNewFolderVersion(fold, newPatID, newSourcePatientID);
                        Association assoc = createSubFoldAssoc(sub, fold);
                        createXML(false, false, sb, "XPID", fold, null, assoc);
                }
                // This loop must run before the next one, which changes these same association
                // objects after they have been written.
                for(Iterator i=assocDocFoldv.iterator(); i.hasNext(); ) {
                        Association docfoldassoc = (Association)i.next();
                        createXML(false, false, sb, "XPID", null, null, docfoldassoc);
                }
                // Each folder-to-document association is then reused as a link from the submission
                // set to that association. Its target becomes its own "ass_" id, and its id
                // becomes, for "ass_x", "assoc2_ass_x_assoc2". Removing "urn:uuid:" has no effect
                // on ids that are already relabelled.
                for(Iterator i=assocDocFoldv.iterator(); i.hasNext(); ) {
                        Association docfoldassoc = (Association)i.next();
                        String id = docfoldassoc.getId();
                        docfoldassoc.setSourceObject(sub.getId().replaceAll("urn:uuid:", ""));
                        docfoldassoc.setTargetObject(id.replaceAll("urn:uuid:", ""));
                        docfoldassoc.setId("assoc2_" + id.replaceAll("urn:uuid:", "") + "_assoc2");
                        createXML(false, false, sb, "XPID", null, null, docfoldassoc);
                }
        }


        /**
         * Builds the opening of the request. It loads each document by id (getDocs throws on any
         * miss) and takes the submission set of the first document. It relabels that set with
         * fixed source and content type values, then writes each relabelled document with a
         * HasMember association from the set. It returns the relabelled set for appendMUFolder and
         * writes no closing tags.
         */
        public RegistryPackage createMU(StringBuffer sb, IdentC ident, Vector<String> docIDV, String newPatID, boolean assocprop, String newSourcePatientID) throws Exception
        {
                Vector<ExtrinsicObject> v = new Vector<ExtrinsicObject>();
                for(Iterator i=docIDV.iterator(); i.hasNext(); ) {
                        String docid = (String)i.next();
                        ExtrinsicObject doc = getDocs(docid);
                        v.addElement(doc);
                }
                // Reached only when docIDV is empty, since a missing document already throws in
                // getDocs.
                if (v.size()==0)
                        throw new Exception("XADPid: no Docs found  for docids:" + docIDV);
                String subid = fetchSubmissionID(v.elementAt(0));
                if (subid==null || subid.length()==0)
                        throw new Exception("XADPid: no subset for Document found:" + v.elementAt(0));
                RegistryPackage sub = getSubset(subid);
                if (sub == null)
                        throw new Exception("XADPid: no subset for Document found:" + v.elementAt(0));

                createNewSub(sub, newPatID, "XPID-SourceID", "XPID", "SCHEME", "XPID-SUBMIT");

                boolean createHeader = true;

                for(Iterator i=v.iterator(); i.hasNext(); ) {
                        ExtrinsicObject doc = (ExtrinsicObject)i.next();
                        _createNewDocVersion(doc, newPatID, newSourcePatientID);
                        Association assoc = _createSubDocAssoc(sub, doc, assocprop);
                        // Only the first pass writes the header and the submission set, so the set
                        // appears once, between the first document and its association.
                        createXML(createHeader, false, sb, "XPID", (createHeader?sub:null), doc, assoc);
                        createHeader = false;
                }
                // With assocprop set, associations between the documents themselves are not
                // carried over; otherwise selectAssocs copies those that join two of them.
                if (assocprop) { // do not create association to approved associations document  folders, only propagation
						;
				}
				else
				{
					Vector<Association> assocV = selectAssocs(docIDV);
					for(Iterator i=assocV.iterator(); i.hasNext(); ) {
							Association assoc = (Association)i.next();
							createXML(false, false, sb, "XPID", null, null, assoc);
					}
				}
                return sub;
        }
		/**
		 * Writes mess as the text/xml response body. The writer is flushed and closed on success,
		 * and closed on failure.
		 */
		public static void sendHTTPResponse(HttpServletResponse resp, StringBuffer mess) throws Exception {
			resp.setContentType("text/xml");
			PrintWriter out = null;
			int stat = 0;
			try {
					out = resp.getWriter();
					out.write(mess.toString());
					out.flush();
					if (out!=null) {out.close(); out=null;}
			} catch (Exception e) {
					if (out!=null) {out.close();}
			}
		}
		
		/**
		 * Records one change in the xpid table: the affected id, its numeric type, and the new and
		 * old patient and source patient ids. A null newSourcePatientID is stored as an empty
		 * string, string values have their quotes doubled, and type is written as a bare number.
		 * It uses the connection passed in, not the one from the constructor, and the statement is
		 * closed even if the insert fails.
		 */
		public void insertXpidLogTable(Connection conn, String id, int type, String newXADPid, String newSourcePatientID, String oldXADPid, String oldSourcePatientID) throws Exception
		{
			if (newSourcePatientID==null) newSourcePatientID = "";
			String sql = "insert into xpid (id,idtype,newxad,newsource,oldxad,oldsource) values ('"+escapeSql(id)+"'," +
															 type+",'"+escapeSql(newXADPid)+"','"+escapeSql(newSourcePatientID)+"','"+escapeSql(oldXADPid)+"','"+escapeSql(oldSourcePatientID)+"')";
			log.debug("xpid sql:" + sql);
			Statement stmt = conn.createStatement();
			try {
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
		}
}

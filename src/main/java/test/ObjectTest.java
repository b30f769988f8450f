/*
 * Builds an updated copy of one registry document entry and its submission set, and submits both
 * to a registry. main shows the required order. getDocs loads the entry, then fetchSubmissionID
 * finds its set with SQL while the entry still has its stored id, and getSubset loads that set.
 * createNewDocVersion and createNewSub then rewrite both objects in place, createSubDocAssoc links
 * them by their new ids, createXML marshals all three into one request, and send posts it. Running
 * a rewrite earlier would make the query or the link use the wrong id.
 */
package test;

import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.binding.BindingUtility;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.server.ebxml.uuid.Utility;
import com.lanbelor.xds3.server.registry.XdsUtil;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryObjectType;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;

public class ObjectTest {

    /**
     * Loads registry objects through the connection and ident given to the constructor;
     * fetchSubmissionID uses dbconn directly.
     */
    private CacheHanlder cache = null;
    private XdsUtil util = new XdsUtil();
    private Connection dbconn = null;
    private IdentC ident = null;
    private MarshalUnmarshalUtil marshalutil = null;

    public ObjectTest(Connection conn, IdentC ident) throws Exception {
        this.dbconn = conn;
        this.marshalutil = new MarshalUnmarshalUtil();
        this.ident = ident;
        this.cache = new CacheHanlder(conn, ident);
    }


    public ExtrinsicObject getDocs(String docID) throws Exception {
        return this.cache.fetchExtrinsicObject(docID);
    }


    /**
     * Returns the id of a registry package that holds the entry through a HasMember association,
     * matched on either the entry's id or its lid. The package must also have an external
     * identifier with the fixed scheme, and null is returned when nothing matches.
     */
    public String fetchSubmissionID(ExtrinsicObject exobj) throws Exception {
        if (exobj == null) {
            throw new Exception("getSubmissionID: Missing parameter ExtrinsicObject!");
        }
        String id = exobj.getId();
        String lid = exobj.getLid();

        String sql = "select rp.id from association ass, registrypackage rp, ExternalIdentifier pat  "
                + "where (ass.targetobject = ? " + "or ass.targetobject = ?) and "
                + " ass.associationtype = 'urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' "
                + " and ass.sourceobject = rp.id and pat.registryObject = rp.id and  "
                + " pat.identificationScheme = 'urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446'";

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String subid = null;

        try {
            stmt = this.dbconn.prepareStatement(sql);
            stmt.setString(1, id);
            stmt.setString(2, lid);
            rs = stmt.executeQuery();

            // With several matching rows the last one read wins, in whatever order the database
            // returns them.
            while (rs.next()) {
                subid = rs.getString(1);
            }

    return subid;
    } finally {
            // Close errors are printed and swallowed, so they never replace the result or an
            // exception from the query.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }

        }
    }


    public RegistryPackage getSubset(String subID) throws Exception {
        return this.cache.fetchRegistryPackage(subID);
    }

    /**
     * Changes the entry in place: the patient id is set through XdsUtil and the id gains a "doc_"
     * prefix, e.g. "urn:uuid:abc" becomes "doc_urn:uuid:abc". Both parameters are checked before
     * anything changes.
     */
    public void createNewDocVersion(ExtrinsicObject exobj, String newPatID) throws Exception {
        if (exobj == null) {
            throw new Exception("createNewDocVersion: Missing parameter ExtrinsicObject!");
        }

        if (newPatID == null || newPatID.length() == 0) {
            throw new Exception("createNewDocVersion: Missing parameter PatientID!");
        }

        String oldid = exobj.getId();
        exobj.getLid();
        util.setPatientID(exobj, newPatID);
        // set new ID
        exobj.setId("doc_" + oldid);
    }

    /**
     * Rewrites the package in place in the same way with a "sub_" prefix, but checks none of its
     * parameters.
     */
    public void createNewSub(RegistryPackage rp, String newPatID, String sourceID, String contentTypeCode, String contentTypeCodeScheme, String contentTypeCodeDisplay) throws Exception {
        String oldid = rp.getId();
        util.setPatientID(rp, newPatID);
        rp.setId("sub_" + oldid);

        // set submissiontime
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Gives a 14-digit UTC timestamp whatever the host's time zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date_time = sdf.format(Calendar.getInstance().getTime());
        util.setSlot(rp, "submissionTime", date_time);

        // set sourceID
        util.setSlot(rp, "sourceId", sourceID);
        // remove old recipient
        util.removeSlot(rp, "intendedRecipient");
        // One classification scheme is removed, and a classification of another scheme is set from
        // the three content-type arguments.
        util.removeClassification(rp, "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d");
        // set code type
        util.setClassification(rp, "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", contentTypeCode, contentTypeCodeScheme, contentTypeCodeDisplay);
    }

    /**
     * Must run after both rename methods, because source and target are read from the current ids.
     * The entry must carry version info, whose name becomes the PreviousVersion slot, and the
     * association gets a freshly created id.
     */
    public Association createSubDocAssoc(RegistryPackage rp, ExtrinsicObject exobj)  throws Exception{
        BindingUtility bu = BindingUtility.getInstance();
        Association ass = bu.rimFac.createAssociation();

        String assid = Utility.getInstance().createId();
        ass.setId(assid);
        ass.setAssociationType("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
        ass.setSourceObject(rp.getId());
        ass.setTargetObject(exobj.getId());
        ass.getSlot().add(util.createSlot("SubmissionSetStatus", "Original"));
        String currentVersion = exobj.getVersionInfo().getVersionName();
        ass.getSlot().add(util.createSlot("PreviousVersion", currentVersion));

    return ass;
    }


    /**
     * The comment is placed between single quotes without escaping, so it must not contain a
     * quote, < or &. The entry is written first, then the package, then the association, each
     * without its XML declaration so it can sit inside the list.
     */
    public StringBuffer createXML(String comment, RegistryPackage sub, ExtrinsicObject doc, Association assoc) throws Exception {

        StringBuffer body = new StringBuffer();
        body.append("<ns3:SubmitObjectsRequest xmlns:ns3='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' comment='" + comment + "'> ");
        body.append("\n   <RegistryObjectList xmlns='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'> ");
        // let the doc first
        body.append(print(doc, true));
        body.append(print(sub, true));
        body.append(print(assoc, true));

        body.append("\n   </RegistryObjectList>");
        body.append("\n  </ns3:SubmitObjectsRequest>");

        return body;
    }

    public void send(String url, StringBuffer message) throws Exception {
        System.out.println(message);
        // Prints the full request, then hands it to Tool with the document-set update action; the
        // other arguments are passed as fixed values.
        new Tool().sendSOAPMessage(ident, message, true, url, "urn:ihe:iti:2010:UpdateDocumentSet", null, false, null );
    }


    /**
     * Drops a leading declaration up to the first "?>", e.g. "<?xml version='1.0'?><A/>" becomes
     * "<A/>"; text without a declaration is returned unchanged.
     */
    private String print(RegistryObjectType o, boolean removeXMLHeader) throws Exception {
        String tmp = this.marshalutil.marshall(o);

        if (tmp.startsWith("<?xml")) {
            int index = tmp.indexOf("?>");
            return tmp.substring(index + 2);
        }

        return tmp;
    }


    public static void main(String[] args) {
        try {
            String dburl = "jdbc:mysql://localhost:3306/tmed";
            String user = "tmed";
            String pwd = "<db-password>";
            String url = "http://localhost:8081/XDS3/rregistry";
            String docID = "urn:uuid:07347f7d-f44f-44a8-8565-fa7ccaedb9c2";

            Class.forName("com.mysql.jdbc.Driver");

            Connection connection = DriverManager.getConnection(dburl, user, pwd);
            // With auto-commit off, every read in this run takes place inside one read-committed
            // transaction on this connection.
            connection.setAutoCommit(false);
           connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

            ObjectTest test = new ObjectTest(connection, IdentC.createDBIdent("XDS3/C1"));
            ExtrinsicObject doc = test.getDocs(docID);

            String subid = test.fetchSubmissionID(doc);
            RegistryPackage sub = test.getSubset(subid);
            test.createNewDocVersion(doc, "newPATIENT");
            test.createNewSub(sub, "newPATIENT", "XPID-SourceID", "XPID", "SCHEME", "XPID-SUBMIT");
            Association assoc = test.createSubDocAssoc(sub, doc);
            StringBuffer mess = test.createXML("my first update", sub, doc,assoc);
            test.send( url, mess);
        } catch (Exception e) {
            e.printStackTrace();
        }
   }
}

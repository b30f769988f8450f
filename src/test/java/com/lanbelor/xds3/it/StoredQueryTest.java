/*
 * Tests stored queries against one fixture that submit() registers once: two documents for a
 * single patient, Doc1 with an extra referenceIdList slot, plus the folder from folder.xml. The
 * registry ids of the documents, submission set and folder are kept in static fields and used as
 * query parameters and expected ids. Each test builds an AdhocQueryRequest from query.xml through
 * query() and counts result elements in the answer with a regex instead of parsing it. The
 * forwarding test runs a local HttpServer as a peer community and edits xds.xml to point at it,
 * restoring both afterwards. Another test removes a row from the objex table and checks that the
 * query still finds the document.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Registry Stored Query (ITI-18), Multi-Patient Query (ITI-51) and Cross-Gateway Query (ITI-38), local and forwarded. */
public class StoredQueryTest {
	private static final String SQ = "urn:ihe:iti:2007:RegistryStoredQuery";
	private static final String FIND_DOCS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	/**
	 * Already in the quoted, parenthesised list form that multi-valued parameters need; a single
	 * quoted value without brackets is refused with "must be a MULTI Value".
	 */
	private static final String APPROVED = "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')";
	/**
	 * The ampersands are escaped as &amp; because the text goes into the XML as it stands; the
	 * fixture slot and the reference id query use the identical text.
	 */
	private static final String REFERENCE_ID = "ref1^^^&amp;1.2.3&amp;ISO^urn:ihe:iti:xds:2013:order";
	/**
	 * Set once by submit() and shared by every test; the tests only read them.
	 */
	private static String home, pid, uid1, uid2, doc1, doc2, ss, folder;

	@BeforeClass
	public static void submit() throws Exception {
		RegistryTest.start();
		home = XdsServer.config("homeCommunityID");
		pid = RegistryTest.pid();
		uid1 = RegistryTest.oid();
		uid2 = RegistryTest.oid();
		// replaceFirst applies only to Doc1's text, since the method call binds before +, so only
		// Doc1 gets the referenceIdList slot, inserted ahead of its first rim:Name.
		String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, RegistryTest.doc("Doc1", uid1, "aa11", "11369-6")
				.replaceFirst("<rim:Name>", slot("urn:ihe:iti:xds:2013:referenceIdList", REFERENCE_ID) + "<rim:Name>")
				+ RegistryTest.doc("Doc2", uid2, "bb22", "34133-9"), RegistryTest.read("folder.xml"));
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		doc1 = RegistryTest.idOfDocument(uid1);
		doc2 = RegistryTest.idOfDocument(uid2);
		// pid holds &amp; for XML, while the ExternalIdentifier value is stored with a plain &, so
		// it is unescaped before the lookup; the same is done for the folder on the next line.
		ss = RegistryTest.one("select registryObject from ExternalIdentifier where identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' and value=?", pid.replace("&amp;", "&"));
		folder = RegistryTest.one("select registryObject from ExternalIdentifier where identificationScheme='urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' and value=?", pid.replace("&amp;", "&"));
	}

	/**
	 * Values are appended unescaped, so callers pass text already quoted and, where needed,
	 * bracketed.
	 */
	static String slot(String name, String... values) {
		StringBuilder b = new StringBuilder("<rim:Slot name=\"" + name + "\"><rim:ValueList>");
		for (String v : values)
			b.append("<rim:Value>").append(v).append("</rim:Value>");
		return b.append("</rim:ValueList></rim:Slot>").toString();
	}

	/** An AdhocQueryRequest (soap/query.xml) with the action, query id and home, return type and slots. */
	static String query(String action, String queryId, String returnType, String slots) throws Exception {
		// ${to} becomes the full endpoint URL; only the response body is returned.
		String xml = RegistryTest.read("query.xml").replace("${action}", action).replace("${query}", queryId)
				.replace("${returnType}", returnType).replace("${slots}", slots).replace("${id}", UUID.randomUUID().toString())
				.replace("${to}", XdsServer.BASE + "C1");
		return XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2];
	}

	/** How many rim elements of the name (any prefix) the answer holds. */
	static int count(String answer, String element) {
		// The optional \w+: prefix matches any namespace prefix, and the required space, > or /
		// after the name keeps longer names from matching. Example: ObjectRef does not match
		// ObjectRefList, and a closing tag such as </rim:ObjectRef> is never counted because / is
		// not \w. The element name goes into the regex unquoted.
		Matcher m = Pattern.compile("<(\\w+:)?" + element + "[ >/]").matcher(answer);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/**
	 * The two parameters the FIND_DOCS query needs; leaving out the patient id gives the "Missing
	 * StoredQuery Parameter" failure tested below.
	 */
	private static String findDocs() {
		return slot("$XDSDocumentEntryPatientId", "'" + pid + "'") + slot("$XDSDocumentEntryStatus", APPROVED);
	}

	@Test
	public void findDocumentsAndGetAllAnswerWithTheObjectsOrTheirRefs() throws Exception {
		// Class code, creation time and author narrow the answer to Doc1, the only fixture
		// document registered with class code 11369-6, so exactly one ExtrinsicObject is expected.
		String r = query(SQ, FIND_DOCS, "LeafClass", findDocs() + slot("$XDSDocumentEntryClassCode", "('11369-6^^2.16.840.1.113883.6.1')")
				+ slot("$XDSDocumentEntryCreationTimeFrom", "20260101") + slot("$XDSDocumentEntryAuthorPerson", "('%Welby%')"));
		assertTrue(r, r.contains("ResponseStatusType:Success") && r.contains("id=\"" + doc1 + "\""));
		assertEquals(r, 1, count(r, "ExtrinsicObject"));
		// With return type ObjectRef the same query lists both documents as references and no full
		// objects.
		r = query(SQ, FIND_DOCS, "ObjectRef", findDocs());
		assertEquals(r, 2, count(r, "ObjectRef"));
		assertTrue(r, r.contains(doc1) && r.contains(doc2) && count(r, "ExtrinsicObject") == 0);

		// This query takes $patientId and three status filters; the expected counts are two
		// documents, two packages (the submission set and the folder) and five associations.
		r = query(SQ, "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3", "LeafClass", slot("$patientId", "'" + pid + "'")
				+ slot("$XDSDocumentEntryStatus", APPROVED) + slot("$XDSSubmissionSetStatus", APPROVED) + slot("$XDSFolderStatus", APPROVED));
		assertEquals(r, 2, count(r, "ExtrinsicObject"));
		assertEquals(r, 2, count(r, "RegistryPackage"));
		assertEquals(r, 5, count(r, "Association"));
	}

	/** Every mapped query id runs its handlers: query id, parameters, expected number of ObjectRefs. */
	@Test
	public void everyStoredQueryIdFindsTheSubmittedObjects() throws Exception {
		String pe = "'" + pid + "'";
		// Each row holds the query id, its slot text and the expected number of ObjectRefs as a
		// string, which is parsed at the assertion.
		String[][] cases = {
			{ "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492", findDocs() + slot("$XDSDocumentEntryReferenceIdList", "('" + REFERENCE_ID + "')"), "1" },
			{ "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9", slot("$XDSSubmissionSetPatientId", pe) + slot("$XDSSubmissionSetStatus", APPROVED)
					+ slot("$XDSSubmissionSetSourceId", "('1.3.6.1.4.1.21998.7')") + slot("$XDSSubmissionSetContentType", "('34133-9^^2.16.840.1.113883.6.1')"), "1" },
			{ "urn:uuid:958f3006-baad-4929-a4de-ff1114824431", slot("$XDSFolderPatientId", pe) + slot("$XDSFolderStatus", APPROVED)
					+ slot("$XDSFolderCodeList", "('34133-9^^2.16.840.1.113883.6.1')"), "1" },
			{ "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4", slot("$XDSDocumentEntryUniqueId", "('" + uid1 + "','" + uid2 + "')"), "2" },
			{ "urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4", slot("$XDSFolderEntryUUID", "('" + folder + "')"), "1" },
			{ "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155", slot("$uuid", "('" + doc1 + "')"), "2" },
			{ "urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a", slot("$XDSDocumentEntryEntryUUID", "('" + doc1 + "')"), "3" },
			{ "urn:uuid:51224314-5390-4169-9b91-b1980040715a", slot("$uuid", "('" + doc1 + "')"), "2" },
			{ "urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83", slot("$XDSSubmissionSetEntryUUID", "'" + ss + "'"), "9" },
			{ "urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7", slot("$XDSFolderEntryUUID", "'" + folder + "'"), "3" },
			{ "urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578", slot("$XDSDocumentEntryEntryUUID", "'" + doc1 + "'"), "1" },
		};
		for (String[] c : cases) {
			String r = query(SQ, c[0], "ObjectRef", c[1]);
			// The query id is put in front of the message so a failing row names its query.
			assertTrue(c[0] + r, r.contains("ResponseStatusType:Success"));
			assertEquals(c[0] + r, Integer.parseInt(c[2]), count(r, "ObjectRef"));
			// Reference comparison, so only the first row, the referenceIdList query, also has to
			// return Doc1's id.
			if (c == cases[0])
				assertTrue(r, r.contains("id=\"" + doc1 + "\""));
		}
	}

	@Test
	public void multiPatientAndCrossGatewayQueriesAreAnsweredLocally() throws Exception {
		// A second patient with one document of its own; listing both patients must give three
		// references, two from the fixture and one from this submission.
		String other = RegistryTest.pid();
		assertTrue(RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", other, RegistryTest.doc("Doc1", RegistryTest.oid(), "cc33", "11369-6"), "")
				.contains("ResponseStatusType:Success"));
		String r = query("urn:ihe:iti:2009:MultiPatientStoredQuery", "urn:uuid:3d1bdb10-39a2-11de-89c2-2f44d94eaa9f", "ObjectRef",
				slot("$XDSDocumentEntryPatientId", "('" + pid + "','" + other + "')") + slot("$XDSDocumentEntryStatus", APPROVED));
		assertTrue(r, r.contains("MultiPatientStoredQueryResponse"));
		assertEquals(r, 3, count(r, "ObjectRef"));
		r = query("urn:ihe:iti:2009:MultiPatientStoredQuery", "urn:uuid:50d3f5ac-39a2-11de-a1ca-b366239e58df", "ObjectRef",
				slot("$XDSFolderCodeList", "('34133-9^^2.16.840.1.113883.6.1')") + slot("$XDSFolderStatus", APPROVED));
		assertTrue(r, r.contains(folder));

		// The appended text closes the query id attribute in the template and adds a home
		// attribute, which works only because ${query} sits inside a double-quoted attribute. It
		// names the local community, so the query is answered here and both documents come back
		// carrying that home.
		r = query("urn:ihe:iti:2007:CrossGatewayQuery", FIND_DOCS + "\" home=\"" + home, "LeafClass", findDocs());
		assertTrue(r, r.contains("CrossGatewayQueryResponse"));
		assertEquals(r, 2, count(r, "ExtrinsicObject"));
		assertTrue(r, r.contains("home=\"" + home + "\""));
	}

	@Test
	public void queryForAnotherCommunityIsForwardedToItsQueryUrl() throws Exception {
		// An array, so the handler lambda can store the body it receives; the handler runs on the
		// peer server's thread.
		final String[] received = new String[1];
		// Port 0 lets the system pick a free port, which is read back when the peer URL is written
		// into the config.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/xca", ex -> {
			received[0] = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			// Canned answer holding one ObjectRef under the peer's home; the test later looks for
			// that id in the response forwarded to the caller.
			byte[] b = ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header><a:Action xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
					+ "urn:ihe:iti:2007:CrossGatewayQueryResponse</a:Action></s:Header><s:Body><query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" "
					+ "status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"><rim:RegistryObjectList xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
					+ "<rim:ObjectRef id=\"urn:uuid:0e0e0e0e-0000-4000-8000-000000000001\" home=\"urn:oid:1.2.3.999.1\"/></rim:RegistryObjectList></query:AdhocQueryResponse></s:Body></s:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		peer.start();
		File f = XdsServer.configFile();
		String cfg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		try {
			// Adds an external system whose home equals the one the query names and whose queryurl
			// points at the peer; the original text is written back in finally, even when an
			// assertion fails.
			Files.write(f.toPath(), cfg.replace("</SpiritXDS>", "<externalSystems><System id=\"1.2.3.999\" name=\"XCA peer\" home=\"urn:oid:1.2.3.999.1\" queryurl=\"http://127.0.0.1:"
					+ peer.getAddress().getPort() + "/xca\"/></externalSystems>\n</SpiritXDS>").getBytes(StandardCharsets.UTF_8));
			String r = null;
			// The running program picks up the edited file later, so the query is resent every 100
			// ms, up to 100 times, until the peer has seen a request; r keeps the last answer.
			for (int i = 0; i < 100 && received[0] == null; i++) {
				r = query("urn:ihe:iti:2007:CrossGatewayQuery", FIND_DOCS + "\" home=\"urn:oid:1.2.3.999.1", "ObjectRef", findDocs());
				Thread.sleep(100);
			}
			assertTrue(String.valueOf(received[0]), received[0] != null && received[0].contains("urn:ihe:iti:2007:CrossGatewayQuery") && received[0].contains(FIND_DOCS));
			assertTrue(r, r.contains("urn:uuid:0e0e0e0e-0000-4000-8000-000000000001") && r.contains("ResponseStatusType:Success"));
		} finally {
			peer.stop(0);
			Files.write(f.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads until read returns -1 and collects every byte; the caller decodes the result as UTF-8.
	 */
	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void documentMissingFromTheQueryCacheIsFoundThroughTheRegistryTables() throws Exception {
		String p = RegistryTest.pid(), uid = RegistryTest.oid();
		assertTrue(RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", p, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), "").contains("Success"));
		String id = RegistryTest.idOfDocument(uid);
		try (java.sql.Connection c = XdsServer.db("xdsreg")) {
			// Exactly one deleted row proves the document was in objex; the query after it must
			// still return the full entry with its id and unique id.
			java.sql.PreparedStatement st = c.prepareStatement("delete from objex where uuid=?");
			st.setString(1, id);
			assertEquals(1, st.executeUpdate());
		}
		String r = query(SQ, FIND_DOCS, "LeafClass", slot("$XDSDocumentEntryPatientId", "'" + p + "'") + slot("$XDSDocumentEntryStatus", APPROVED));
		assertEquals(r, 1, count(r, "ExtrinsicObject"));
		assertTrue(r, r.contains("id=\"" + id + "\"") && r.contains(uid));
	}

	@Test
	public void badParametersAreRefusedWithTheRegistryError() throws Exception {
		// Each row holds the query id, the slots and a text that the XDSRegistryError failure must
		// contain: a missing patient id, an author given without brackets, and an unknown query
		// id.
		String[][] cases = {
			{ FIND_DOCS, slot("$XDSDocumentEntryStatus", APPROVED), "Missing StoredQuery Parameter ($XDSDocumentEntryPatientId)" },
			{ FIND_DOCS, findDocs() + slot("$XDSDocumentEntryAuthorPerson", "'%Welby%'"), "must be a MULTI Value" },
			{ "urn:uuid:00000000-0000-4000-8000-000000000000", findDocs(), "Unknown StoredQueryID" },
		};
		for (String[] c : cases) {
			String r = query(SQ, c[0], "LeafClass", c[1]);
			assertTrue(r, r.contains("ResponseStatusType:Failure") && r.contains("errorCode=\"XDSRegistryError\"") && r.contains(c[2]));
		}
	}
}

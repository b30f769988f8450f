/*
 * Integration tests for Register Document Set-b and direct import, together with the helpers the
 * other test classes share. start boots the server and reads localDomainID into domain. read, doc
 * and request fill XML templates under src/test/resources/soap, send posts the result to C1, and
 * one runs a single-value query on the xdsreg database. oid and pid give random ids on each call,
 * so the tests share one server and database without clearing them.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Register Document Set-b (ITI-42), direct import and the GET look-ups of the registry. */
public class RegistryTest {
	private static final String SUCCESS = "ResponseStatusType:Success";
	/**
	 * Set by start. pid and the other classes' helpers read it, so start must run first.
	 */
	static String domain;

	@BeforeClass
	public static void start() throws Exception {
		XdsServer.start();
		domain = XdsServer.config("localDomainID");
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File("src/test/resources/soap/" + name).toPath()), StandardCharsets.UTF_8);
	}

	static String oid() {
		// A fresh dotted id built from the high 64 bits of a random UUID, e.g. '1.2.3.' followed
		// by up to 19 digits.
		return "1.2.3." + Math.abs(UUID.randomUUID().getMostSignificantBits());
	}

	/** A document entry for the submission: symbolic id, uniqueId, hash and class code. */
	static String doc(String id, String uid, String hash, String classCode) throws Exception {
		// Each placeholder is replaced wherever it occurs. ${pid} is left in place for request to
		// fill.
		return read("document.xml").replace("${doc}", id).replace("${uid}", uid).replace("${hash}", hash).replace("${classCode}", classCode);
	}

	/** Sends ITI-42 (or another action) with the documents and extra objects for the patient. */
	static String submit(String action, String pid, String documents, String extra) throws Exception {
		// Empty contents give a plain register request with no wrapper.
		return send(action, pid, documents, extra, "");
	}

	/** The SOAP request of ITI-42 (or another action) with the documents and extra objects for the patient. */
	static String request(String action, String pid, String documents, String extra) throws Exception {
		// The action is replaced first. ${pid} is replaced after ${documents}, so document entries
		// that still hold ${pid} get the submission's patient id. ${ss} and ${fol} get fresh ids.
		return read("iti42.xml").replace("urn:ihe:iti:2007:RegisterDocumentSet-b", action).replace("${documents}", documents)
				.replace("${extra}", extra).replace("${pid}", pid).replace("${ss}", oid()).replace("${fol}", oid())
				.replace("${id}", UUID.randomUUID().toString());
	}

	/** The same, with the body element wrapped by ProvideAndRegisterDocumentSetRequest along with the contents. */
	static String send(String action, String pid, String documents, String extra, String contents) throws Exception {
		String xml = request(action, pid, documents, extra);
		// With contents, SubmitObjectsRequest is wrapped in the provide-and-register element, and
		// the contents follow it inside that wrapper.
		if (contents.length() > 0)
			xml = xml.replace("<lcm:SubmitObjectsRequest", "<xdsb:ProvideAndRegisterDocumentSetRequest xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><lcm:SubmitObjectsRequest")
					.replace("</lcm:SubmitObjectsRequest>", "</lcm:SubmitObjectsRequest>" + contents + "</xdsb:ProvideAndRegisterDocumentSetRequest>");
		return XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2];
	}

	/**
	 * Escaped as '&amp;' because the id goes into XML. For example, '3f2a9c1b^^^&amp;D&amp;ISO' is
	 * stored as '3f2a9c1b^^^&D&ISO'.
	 */
	static String pid() {
		return UUID.randomUUID().toString().substring(0, 8) + "^^^&amp;" + domain + "&amp;ISO";
	}

	static String one(String sql, String... params) throws Exception {
		// Opens a new connection for each call, closed by try. Returns the first column of the
		// first row, or null when there is no row.
		try (Connection c = XdsServer.db("xdsreg")) {
			java.sql.PreparedStatement st = c.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				st.setString(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String idOfDocument(String uid) throws Exception {
		// The registry id of the entry with this uniqueId, found through its external identifier.
		return one("select registryObject from ExternalIdentifier where identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' and value=?", uid);
	}

	@Test
	public void submissionWithFolderIsStoredWithNewIdsAndCached() throws Exception {
		String pid = pid(), uid1 = oid(), uid2 = oid();
		String r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid,
				doc("Doc1", uid1, "aa11", "11369-6") + doc("Doc2", uid2, "bb22", "11369-6"), read("folder.xml"));
		assertTrue(r, r.contains(SUCCESS));
		String id1 = idOfDocument(uid1);
		// The registry replaces the symbolic Doc1 with a urn:uuid id.
		assertTrue(id1, id1.startsWith("urn:uuid:"));
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved", one("select status from ExtrinsicObject where id=?", id1));
		// objex and objassoc must each hold one row, for the entry and for its folder association.
		assertEquals("1", one("select count(*) from objex where uuid=?", id1));
		String folder = one("select registryObject from ExternalIdentifier where identificationScheme='urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' and value=?",
				pid.replace("&amp;", "&"));
		String assoc = one("select id from Association where sourceObject=? and targetObject=?", folder, id1);
		assertEquals("1", one("select count(*) from objassoc where uuid=?", assoc));

		String[] get = XdsServer.http("GET", "C1?id=" + id1, null, null);
		assertTrue(get[2], get[2].contains("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1"));
		// %25 is an encoded '%', so the pattern is the eight-character extension followed by a
		// wildcard.
		get = XdsServer.http("GET", "C1?patidsearch=1&pattern=" + pid.substring(0, 8) + "%25", null, null);
		assertTrue(get[2], get[2].contains(pid.replace("&amp;", "&")));
	}

	@Test
	public void sameUniqueIdIsAcceptedOnlyWithTheSameHashAndOnceAMessage() throws Exception {
		String pid = pid(), uid = oid();
		assertTrue(submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", uid, "aa11", "11369-6"), "").contains(SUCCESS));
		// The same uniqueId with a different hash is refused, and the same uniqueId with the same
		// hash is accepted again.
		String r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", uid, "ffff", "11369-6"), "");
		assertTrue(r, r.contains("ResponseStatusType:Failure") && r.contains("XDSNonIdenticalHash"));
		r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", uid, "aa11", "11369-6"), "");
		assertTrue(r, r.contains(SUCCESS));
		String twice = oid();
		// Two entries sharing one uniqueId in a single message are refused, even with different
		// hashes.
		r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", twice, "aa11", "11369-6") + doc("Doc2", twice, "cc33", "11369-6"), "");
		assertTrue(r, r.contains("XDSRegistryDuplicateUniqueIdInMessage"));
	}

	/** RPLC deprecates the replaced entry, and GetRelatedDocuments finds both through the association. */
	@Test
	public void replacementDeprecatesTheReplacedDocument() throws Exception {
		String pid = pid(), uid = oid();
		assertTrue(submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", uid, "aa11", "11369-6"), "").contains(SUCCESS));
		String old = idOfDocument(uid);
		// rplc.xml carries the replacement association to the old entry's id.
		String r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid, doc("Doc1", oid(), "dd44", "11369-6"), read("rplc.xml").replace("${old}", old));
		assertTrue(r, r.contains(SUCCESS));
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated", one("select status from ExtrinsicObject where id=?", old));
		// Asks for the old entry's related documents, limited to RPLC: the result must hold both
		// entries and the one association.
		r = StoredQueryTest.query("urn:ihe:iti:2007:RegistryStoredQuery", "urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6", "LeafClass",
				StoredQueryTest.slot("$XDSDocumentEntryEntryUUID", "'" + old + "'") + StoredQueryTest.slot("$AssociationTypes", "('urn:ihe:iti:2007:AssociationType:RPLC')"));
		assertEquals(r, 2, StoredQueryTest.count(r, "ExtrinsicObject"));
		assertEquals(r, 1, StoredQueryTest.count(r, "Association"));
	}

	@Test
	public void missingRequiredAttributeIsRefusedWithItsCode() throws Exception {
		String r = submit("urn:ihe:iti:2007:RegisterDocumentSet-b", pid(), doc("Doc1", oid(), "aa11", "11369-6")
				.replaceAll("(?s)<rim:Classification id=\"Doc1c2\".*?</rim:Classification>", ""), "");
		assertTrue(r, r.contains("ResponseStatusType:Failure") && r.contains("Missing XDSDocument.classCode"));
	}

	@Test
	public void directImportStoresTheObjectsAsTheyAre() throws Exception {
		String uid = oid(), id = "urn:uuid:" + UUID.randomUUID();
		// The replace also renames quoted ids in the template that start with a literal Doc1
		// rather than with ${doc}.
		String r = submit("urn:spirit:2012:RegisterDocumentSet", pid(), doc(id, uid, "aa11", "11369-6").replace("\"Doc1", "\"" + id), "");
		assertTrue(r, r.contains(SUCCESS));
		// Direct import keeps the given id instead of assigning a new one.
		assertEquals(id, idOfDocument(uid));
	}
}

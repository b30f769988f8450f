/*
 * Integration tests for the re-link request. Each test registers documents for a random patient,
 * calls GET with xpid, domain, newpid, oldpid, spid and newspid, and then reads the stored
 * entries. The reads check which entries were deprecated and which new approved versions carry the
 * new ids. current finds the approved version by its lid, which is the first version's id, so the
 * tests follow one entry across versions. The status texts, the REGISTER action and the ok check
 * come from MetadataUpdateTest.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Patient re-link (XPID) through GET ?xpid=: the registry sends itself an UpdateDocumentSet with new
 * versions of the approved documents of the old patient id and source patient id.
 */
public class PatientRelinkTest {
	/**
	 * The identificationScheme of the ExternalIdentifier that holds a document entry's patient id.
	 */
	private static final String PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
	}

	private static String enc(String s) throws Exception {
		// URL-encodes a parameter, so that '&', '^' and '=' in an id cannot break the query
		// string.
		return URLEncoder.encode(s, "UTF-8");
	}

	/** GET ?xpid= for the ids without domain; the source patient ids as given. */
	private static String xpid(String newpid, String oldpid, String spid, String newspid) throws Exception {
		// newpid and oldpid are passed without encoding, since the tests give them eight plain
		// characters; the domain and the source ids are encoded.
		String[] r = XdsServer.http("GET", "C1?xpid=1&domain=" + enc(RegistryTest.domain) + "&newpid=" + newpid + "&oldpid=" + oldpid
				+ "&spid=" + enc(spid) + "&newspid=" + enc(newspid), null, null);
		// Fails with the body as the message unless the status, element 0, is "200".
		assertEquals(r[2], "200", r[0]);
		return r[2];
	}

	private static String xad(String pid) {
		// Turns the XML-escaped id from pid() into the form the tables store.
		return pid.replace("&amp;", "&");
	}

	/** The approved version of the stored entry id. */
	private static String current(String id) throws Exception {
		// Every version shares the first id as its lid, so this finds whichever version is
		// approved now.
		return RegistryTest.one("select id from ExtrinsicObject where lid=? and status='" + MetadataUpdateTest.APPROVED + "'", id);
	}

	@Test
	public void xpidMovesTheMatchingApprovedDocumentsToTheNewPatient() throws Exception {
		String pid = RegistryTest.pid(), uid = RegistryTest.oid(), other = RegistryTest.oid();
		// Doc2 gets a different source patient id, so the re-link, which matches pid's source id,
		// must leave it alone.
		String otherSource = RegistryTest.doc("Doc2", other, "bb22", "11369-6").replace("<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>${pid}",
				"<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>other^^^SRC");
		MetadataUpdateTest.ok(RegistryTest.submit(MetadataUpdateTest.REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", "11369-6") + otherSource, ""));
		String old = RegistryTest.idOfDocument(uid), kept = RegistryTest.idOfDocument(other);
		// The first eight characters of a fresh pid, which is the bare extension without the
		// domain.
		String newpid = RegistryTest.pid().substring(0, 8);

		// spid is pid's full stored form, the value that request() put into the sourcePatientId
		// slot of Doc1. The new source id is 'S' followed by newpid.
		xpid(newpid, pid.substring(0, 8), xad(pid), "S" + newpid);
		// The first version becomes deprecated, and a version 2 with the new ids becomes approved.
		assertEquals(MetadataUpdateTest.DEPRECATED, RegistryTest.one("select status from ExtrinsicObject where id=?", old));
		String id = current(old);
		assertNotNull(id);
		assertEquals("2", RegistryTest.one("select versionName from ExtrinsicObject where id=?", id));
		String newXad = newpid + "^^^&" + RegistryTest.domain + "&ISO";
		assertEquals(newXad, RegistryTest.one("select value from ExternalIdentifier where registryObject=? and identificationScheme='" + PATIENT_ID + "'", id));
		assertEquals("S" + newpid, RegistryTest.one("select value from Slot where parent=? and name_='sourcePatientId'", id));
		// The object on the source side of an association to the new version must carry the new id
		// under a second scheme as well.
		assertEquals(newXad, RegistryTest.one("select x.value from Association a, ExternalIdentifier x where a.targetObject=? and x.registryObject=a.sourceObject"
				+ " and x.identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446'", id));
		// the other source patient id is not moved
		assertEquals(kept, current(kept));
		// Doc2's first version is still the approved one.
		assertEquals(MetadataUpdateTest.APPROVED, RegistryTest.one("select status from ExtrinsicObject where id=?", kept));
	}

	@Test
	public void xpidOfTheSourcePatientIdAloneKeepsTheFolder() throws Exception {
		String pid = RegistryTest.pid(), uid = RegistryTest.oid();
		MetadataUpdateTest.ok(RegistryTest.submit(MetadataUpdateTest.REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), RegistryTest.read("folder.xml")));
		String old = RegistryTest.idOfDocument(uid);
		// The folder is found through its patient id under the folder's own scheme.
		String folder = RegistryTest.one("select registryObject from ExternalIdentifier where identificationScheme='urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a' and value=?", xad(pid));

		// the same XDS patient id: the new version is sent with AssociationPropagation yes
		xpid(pid.substring(0, 8), pid.substring(0, 8), xad(pid), "NEWSOURCE");
		// newpid equals oldpid here, so only the source patient id changes.
		String id = current(old);
		assertEquals("NEWSOURCE", RegistryTest.one("select value from Slot where parent=? and name_='sourcePatientId'", id));
		// Exactly one association from the folder to the new version shows that the folder
		// membership was carried over.
		assertEquals("1", RegistryTest.one("select count(*) from Association where sourceObject=? and targetObject=?", folder, id));
	}
}

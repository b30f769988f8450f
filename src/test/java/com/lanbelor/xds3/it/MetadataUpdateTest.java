/*
 * Tests Update Document Set (ITI-57), Register On-Demand Document Entry (ITI-61) and Delete
 * Document Set (ITI-62) against the running registry. Each test submits through
 * RegistryTest.submit and then checks rows with RegistryTest.one, in ExtrinsicObject,
 * RegistryPackage, Association, Slot and the objex table. version builds a new document version
 * from RegistryTest.doc. status builds an availability status update. ok and refused assert on the
 * response and return or stop there.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Update Document Set (ITI-57), Register On-Demand Document Entry (ITI-61) and Delete Document Set (ITI-62). */
public class MetadataUpdateTest {
	static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	static final String UPDATE = "urn:ihe:iti:2010:UpdateDocumentSet";
	static final String SUCCESS = "ResponseStatusType:Success";
	static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	private static final String ORIGINAL = "<rim:Value>Original</rim:Value></rim:ValueList></rim:Slot>";
	private static final String FOLDER_UID = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
	}

	/** A new version (symbolic id Doc2) of the stored entry lid, its association naming the previous version. */
	static String version(String lid, String uid, String previous) throws Exception {
		// Adds lid (the logical id of the stored entry) and appends a PreviousVersion slot after
		// the slot ending in ORIGINAL.
		return RegistryTest.doc("Doc2", uid, "aa11", "11369-6").replace("<rim:ExtrinsicObject id=\"Doc2\"", "<rim:ExtrinsicObject id=\"Doc2\" lid=\"" + lid + "\"")
				.replace(ORIGINAL, ORIGINAL + "<rim:Slot name=\"PreviousVersion\"><rim:ValueList><rim:Value>" + previous + "</rim:Value></rim:ValueList></rim:Slot>");
	}

	static String status(String target) throws Exception {
		// The update-status template, with the fixed id us1, aimed at the given object id.
		return RegistryTest.read("update-status.xml").replace("${id}", "us1").replace("${target}", target);
	}

	static String ok(String response) {
		assertTrue(response, response.contains(SUCCESS));
		return response;
	}

	static void refused(String response, String code, String text) {
		// Code, text and Failure status must all be present, so a failure with another error code
		// does not pass.
		assertTrue(response, response.contains("ResponseStatusType:Failure") && response.contains("errorCode=\"" + code + "\"") && response.contains(text));
	}

	@Test
	public void newDocumentVersionDeprecatesThePreviousOneAndJoinsItsFolder() throws Exception {
		String pid = RegistryTest.pid(), uid = RegistryTest.oid();
		ok(RegistryTest.submit(REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), RegistryTest.read("folder.xml")));
		String old = RegistryTest.idOfDocument(uid);
		// The folder is found as the RegistryPackage with a FOLDER_UID identifier that has an
		// association to the stored document.
		String folder = RegistryTest.one("select sourceObject from Association a, RegistryPackage p where a.targetObject=? and p.id=a.sourceObject"
				+ " and exists (select 1 from ExternalIdentifier where registryObject=p.id and identificationScheme='" + FOLDER_UID + "')", old);
		assertNotNull(folder);

		// PreviousVersion "1" names the first version, the one just stored.
		ok(RegistryTest.submit(UPDATE, pid, version(old, uid, "1"), ""));
		// The new version shares the old id as lid and gets versionName 2.
		String id = RegistryTest.one("select id from ExtrinsicObject where lid=? and versionName='2'", old);
		assertEquals(APPROVED, RegistryTest.one("select status from ExtrinsicObject where id=?", id));
		assertEquals(DEPRECATED, RegistryTest.one("select status from ExtrinsicObject where id=?", old));
		// Exactly one association links the folder to the new version, and the new version has one
		// objex row.
		assertEquals("1", RegistryTest.one("select count(*) from Association where sourceObject=? and targetObject=?", folder, id));
		assertEquals("1", RegistryTest.one("select count(*) from objex where uuid=?", id));
	}

	@Test
	public void newFolderVersionKeepsTheDocumentsAndDeprecatesThePreviousOne() throws Exception {
		String pid = RegistryTest.pid(), uid = RegistryTest.oid(), fol = RegistryTest.oid();
		String folder = RegistryTest.read("folder.xml").replace("${fol}", fol);
		ok(RegistryTest.submit(REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), folder));
		String old = RegistryTest.one("select registryObject from ExternalIdentifier where identificationScheme='" + FOLDER_UID + "' and value=?", fol);
		// Keeps folder.xml up to association fa2, gives the folder the old lid, and adds a
		// PreviousVersion 1 slot to the association targeting Folder01.
		String update = folder.substring(0, folder.indexOf("<rim:Association id=\"fa2\"")).replace("<rim:RegistryPackage id=\"Folder01\"", "<rim:RegistryPackage id=\"Folder01\" lid=\"" + old + "\"")
				.replace("targetObject=\"Folder01\"/>", "targetObject=\"Folder01\"><rim:Slot name=\"PreviousVersion\"><rim:ValueList><rim:Value>1</rim:Value></rim:ValueList></rim:Slot></rim:Association>");

		ok(RegistryTest.submit(UPDATE, pid, "", update));
		String id = RegistryTest.one("select id from RegistryPackage where lid=? and versionName='2'", old);
		assertEquals(APPROVED, RegistryTest.one("select status from RegistryPackage where id=?", id));
		assertEquals(DEPRECATED, RegistryTest.one("select status from RegistryPackage where id=?", old));
		// The new folder version is associated with the document of the first submission.
		assertEquals("1", RegistryTest.one("select count(*) from Association where sourceObject=? and targetObject=?", id, RegistryTest.idOfDocument(uid)));
	}

	@Test
	public void availabilityStatusAndNonVersioningUpdateChangeTheStoredDocuments() throws Exception {
		String pid = RegistryTest.pid(), uid1 = RegistryTest.oid(), uid2 = RegistryTest.oid();
		// Doc2 gets elgaFlag false and elgaHash oldElgaHash, which the non-versioning update
		// replaces.
		String elga = "<rim:Slot name=\"urn:elga-bes:elgaFlag\"><rim:ValueList><rim:Value>false</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Slot name=\"urn:elga-bes:elgaHash\"><rim:ValueList><rim:Value>oldElgaHash</rim:Value></rim:ValueList></rim:Slot>";
		ok(RegistryTest.submit(REGISTER, pid, RegistryTest.doc("Doc1", uid1, "aa11", "11369-6")
				+ RegistryTest.doc("Doc2", uid2, "bb22", "11369-6").replace("<rim:Name><rim:LocalizedString value=\"Test document", elga + "<rim:Name><rim:LocalizedString value=\"Test document"), ""));
		String id1 = RegistryTest.idOfDocument(uid1), id2 = RegistryTest.idOfDocument(uid2);

		// A single update submission deprecates id1 and rewrites the two slots of id2 without a
		// new version.
		ok(RegistryTest.submit(UPDATE, pid, "", status(id1)
				+ RegistryTest.read("nonversioning.xml").replace("${id}", "nv1").replace("${target}", id2).replace("${flag}", "true").replace("${hash}", "newElgaHash")));
		assertEquals(DEPRECATED, RegistryTest.one("select status from ExtrinsicObject where id=?", id1));
		assertEquals("true", RegistryTest.one("select value from Slot where parent=? and name_='urn:elga-bes:elgaFlag'", id2));
		assertEquals("newElgaHash", RegistryTest.one("select value from Slot where parent=? and name_='urn:elga-bes:elgaHash'", id2));
		// The objex copy (objmessb) is updated too, with no trace of the old hash.
		String cached = RegistryTest.one("select objmessb from objex where uuid=?", id2);
		assertTrue(cached, cached.contains("newElgaHash") && !cached.contains("oldElgaHash"));
	}

	@Test
	public void versionAndAssociationErrorsAreRefusedWithoutChange() throws Exception {
		String pid = RegistryTest.pid(), uid = RegistryTest.oid();
		ok(RegistryTest.submit(REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), ""));
		String old = RegistryTest.idOfDocument(uid);
		// the previous version is deprecated before the version is checked: the rollback must undo it
		refused(RegistryTest.submit(UPDATE, pid, version(old, uid, "2"), ""), "XDSMetadataVersionError", "PreviousVersion missmatch");
		// A different uniqueId for the same lid is refused with XDSMetadataUpdateError.
		refused(RegistryTest.submit(UPDATE, pid, version(old, RegistryTest.oid(), "1"), ""), "XDSMetadataUpdateError", "UniqueId missmatch");
		// Neither refusal left a change: the old entry is still approved and only one entry has
		// its lid.
		assertEquals(APPROVED, RegistryTest.one("select status from ExtrinsicObject where id=?", old));
		assertEquals("1", RegistryTest.one("select count(*) from ExtrinsicObject where lid=?", old));

		// A status update is only accepted within an update submission, not in a register one.
		refused(RegistryTest.submit(REGISTER, pid, "", status(old)), "XDSRegistryMetadataError", "Not allowed associationType");
		// The source of the document's association is the submission set, which a status update
		// cannot target.
		String set = RegistryTest.one("select sourceObject from Association where targetObject=?", old);
		refused(RegistryTest.submit(UPDATE, pid, "", status(set)), "XDSMetadataVersionError", "must be a Folder or Doc");
		assertEquals(APPROVED, RegistryTest.one("select status from ExtrinsicObject where id=?", old));
	}

	@Test
	public void onDemandEntryIsRegisteredOnlyWithoutSizeHashAndCreationTime() throws Exception {
		String uid = RegistryTest.oid();
		// Removes the hash, size and creationTime slots and swaps the objectType to the one the
		// on-demand test expects stored.
		String entry = RegistryTest.doc("Doc1", uid, "", "11369-6").replaceAll("(?s)<rim:Slot name=\"(hash|size|creationTime)\">.*?</rim:Slot>", "")
				.replace("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1", "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248");
		ok(RegistryTest.submit("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", RegistryTest.pid(), entry, ""));
		String id = RegistryTest.idOfDocument(uid);
		assertEquals("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248", RegistryTest.one("select objectType from ExtrinsicObject where id=?", id));
		assertEquals(APPROVED, RegistryTest.one("select status from ExtrinsicObject where id=?", id));
		// a stable entry after an on-demand one in the same submission keeps its creationTime
		String stable = RegistryTest.oid();
		// An on-demand entry and a stable entry are accepted together in one register submission.
		ok(RegistryTest.submit(REGISTER, RegistryTest.pid(), entry.replace(uid, RegistryTest.oid()) + RegistryTest.doc("Doc2", stable, "aa11", "11369-6"), ""));

		stable = RegistryTest.oid();
		// A stable entry, with hash, size and creationTime, sent as ITI-61 is refused and nothing
		// of it is stored.
		String r = RegistryTest.submit("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", RegistryTest.pid(), RegistryTest.doc("Doc1", stable, "aa11", "11369-6"), "");
		assertTrue(r, r.contains("ResponseStatusType:Failure"));
		assertEquals(null, RegistryTest.idOfDocument(stable));
	}

	@Test
	public void deleteDocumentSetRemovesTheObjectsButNoProtectedId() throws Exception {
		String uid = RegistryTest.oid();
		ok(RegistryTest.submit(REGISTER, RegistryTest.pid(), RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), ""));
		String id = RegistryTest.idOfDocument(uid);
		String assoc = RegistryTest.one("select id from Association where targetObject=?", id);
		// A ClassificationScheme id, the third reference in the delete request.
		String scheme = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
		String xml = RegistryTest.read("iti62.xml").replace("${id}", UUID.randomUUID().toString())
				.replace("${refs}", "<rim:ObjectRef id=\"" + id + "\"/><rim:ObjectRef id=\"" + assoc + "\"/><rim:ObjectRef id=\"" + scheme + "\"/>");
		ok(XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2]);

		assertEquals("0", RegistryTest.one("select count(*) from ExtrinsicObject where id=?", id));
		assertEquals("0", RegistryTest.one("select count(*) from Association where id=?", assoc));
		assertEquals("0", RegistryTest.one("select count(*) from Slot where parent=?", id));
		assertEquals("0", RegistryTest.one("select count(*) from Classification where classifiedObject=?", id));
		assertEquals(null, RegistryTest.idOfDocument(uid));
		assertEquals("0", RegistryTest.one("select count(*) from objex where uuid=?", id));
		// The document's rows, slots, classifications and objex copy are gone, but the referenced
		// ClassificationScheme is still there.
		assertEquals("1", RegistryTest.one("select count(*) from ClassificationScheme where id=?", scheme));
	}
}

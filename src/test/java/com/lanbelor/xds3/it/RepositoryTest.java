/*
 * Tests the repository by sending SOAP and plain HTTP requests to endpoint C1, then reading the
 * xdsrep table repuris and the registry's slots to confirm what was stored, registered and
 * removed. One test covers provide and register, local and cross-gateway retrieve, a GET download
 * and delete in a single pass. The other saves the same unique id twice. start() reads the
 * repository unique id once for both tests, and each test takes a fresh unique id from
 * RegistryTest.oid(), so the tests never share a document.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Provide and Register (ITI-41), Save Document Set, Retrieve (ITI-43) and Delete Repository Document. */
public class RepositoryTest {
	/**
	 * Repository unique id as the status page shows it; it fills ${repuid} in retrieve requests
	 * and the GET query, and it is compared with the registry's repositoryUniqueId slot.
	 */
	private static String repuid;

	@BeforeClass
	public static void start() throws Exception {
		// Runs before config(), which reads the value from the page served at C1, so that page
		// must already answer.
		RegistryTest.start();
		repuid = XdsServer.config("repositoryUID");
	}

	/** A document entry without the attributes the repository sets itself. */
	private static String entry(String uid) throws Exception {
		// The (?s) flag lets .*? cross line breaks, and the lazy match removes each of the three
		// slots on its own instead of everything from the first slot to the last, so the
		// repository has to supply these values itself.
		return RegistryTest.doc("Doc1", uid, "", "11369-6").replaceAll("(?s)<rim:Slot name=\"(hash|size|repositoryUniqueId)\">.*?</rim:Slot>", "");
	}

	private static String content(String text) {
		// The id Doc1 must match the entry id given to RegistryTest.doc, so the content attaches
		// to that entry; the text is encoded as UTF-8 bytes, then as Base64.
		return "<xdsb:Document id=\"Doc1\">" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</xdsb:Document>";
	}

	private static String[] docRequest(String action, String request, String uid) throws Exception {
		// An empty home leaves the ${home} placeholder blank, so the request carries no
		// HomeCommunityId element.
		return docRequest(action, request, uid, "");
	}

	/** The same, with the HomeCommunityId element of the document request. */
	private static String[] docRequest(String action, String request, String uid, String home) throws Exception {
		// Every call gets a new UUID for ${id}; the whole result of http() is returned (status,
		// content type, body), and callers read the body at index 2.
		String xml = RegistryTest.read("iti43.xml").replace("${action}", action).replace("${home}", home).replace("${request}", request).replace("${repuid}", repuid)
				.replace("${uid}", uid).replace("${id}", UUID.randomUUID().toString());
		return XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Binds uid to the single parameter and returns the first column of the first row, or null
	 * when no row matches.
	 */
	private static String repository(String sql, String uid) throws Exception {
		try (java.sql.Connection c = XdsServer.db("xdsrep")) {
			java.sql.PreparedStatement st = c.prepareStatement(sql);
			st.setString(1, uid);
			java.sql.ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void providedDocumentIsStoredRegisteredRetrievedAndDeleted() throws Exception {
		String uid = RegistryTest.oid();
		String r = RegistryTest.send("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", RegistryTest.pid(), entry(uid), "", content("hello world"));
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		// The repuris row for the uid must exist and hold DB in storefrm; after the delete this
		// lookup has to return null.
		assertEquals("DB", repository("select storefrm from repuris where docuid=?", uid));
		// Registry id of the entry; it is the parent key of its Slot rows.
		String id = RegistryTest.idOfDocument(uid);
		// entry() removed the hash slot, so this value can only come from the repository filling
		// it on store; it stays fixed because the content is always the same text.
		assertEquals("2aae6c35c94fcfb415dbe95f408b9ce91ee846ed", RegistryTest.one("select value from Slot where parent=? and name_='hash'", id));
		assertEquals(repuid, RegistryTest.one("select value from Slot where parent=? and name_='repositoryUniqueId'", id));

		String[] get = docRequest("urn:ihe:iti:2007:RetrieveDocumentSet", "RetrieveDocumentSetRequest", uid);
		// The retrieved Document element must carry exactly the Base64 text that content() sent.
		assertTrue(get[2], get[2].contains("ResponseStatusType:Success") && get[2].contains("<Document>" + Base64.getEncoder().encodeToString("hello world".getBytes(StandardCharsets.UTF_8))));

		String home = XdsServer.config("homeCommunityID");
		// A cross-gateway retrieve that names the server's own home community is answered; the
		// same request without the element is refused with XDSMissingHomeCommunityId.
		get = docRequest("urn:ihe:iti:2007:CrossGatewayRetrieve", "RetrieveDocumentSetRequest", uid, "<xdsb:HomeCommunityId>" + home + "</xdsb:HomeCommunityId>");
		assertTrue(get[2], get[2].contains("CrossGatewayRetrieveResponse") && get[2].contains("ResponseStatusType:Success"));
		get = docRequest("urn:ihe:iti:2007:CrossGatewayRetrieve", "RetrieveDocumentSetRequest", uid);
		assertTrue(get[2], get[2].contains("XDSMissingHomeCommunityId"));

		// Plain GET download by docuid and repuid; a 200 whose body contains type= followed by the
		// repository id shows the document is served.
		get = XdsServer.http("GET", "C1?docuid=" + uid + "&repuid=" + repuid, null, null);
		assertTrue(get[2], get[0].equals("200") && get[2].contains("type=" + repuid));

		r = docRequest("urn:spirit:2012:DeleteRepositoryDocument", "DeleteDocumentSetRequest", uid)[2];
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		// After the delete, both the repuris row and the GET download are gone (404).
		assertNull(repository("select storefrm from repuris where docuid=?", uid));
		assertEquals("404", XdsServer.http("GET", "C1?docuid=" + uid + "&repuid=" + repuid, null, null)[0]);
	}

	@Test
	public void savedDocumentReplacesTheStoredOneWithoutRegistration() throws Exception {
		String uid = RegistryTest.oid();
		String r = RegistryTest.send("urn:spirit:2012:SaveDocumentSet", RegistryTest.pid(), entry(uid), "", content("first"));
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		// A second save with the same unique id must replace the first: one repuris row, no
		// registry entry, and retrieve returns the second text.
		r = RegistryTest.send("urn:spirit:2012:SaveDocumentSet", RegistryTest.pid(), entry(uid), "", content("second"));
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		assertEquals("1", repository("select count(*) from repuris where docuid=?", uid));
		assertNull(RegistryTest.idOfDocument(uid));
		String[] get = docRequest("urn:ihe:iti:2007:RetrieveDocumentSet", "RetrieveDocumentSetRequest", uid);
		assertTrue(get[2], get[2].contains("<Document>" + Base64.getEncoder().encodeToString("second".getBytes(StandardCharsets.UTF_8))));
	}
}

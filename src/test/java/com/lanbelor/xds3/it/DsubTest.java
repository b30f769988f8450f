/*
 * Integration tests of DSUB against the running registry. A local HTTP server on a free port
 * records each request path and body in a shared list; each test subscribes with a filter built
 * from stored query slots, registers documents, then polls that list or the Ihesubs and
 * Ihesubsorder tables until DELIVERY_WAIT runs out. Every test uses its own consumer path and a
 * fresh patient id, so requests recorded by other tests do not match. Settings changed through
 * XdsServer.setConfig stay in force for the following tests.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * DSUB subscribe and unsubscribe (ITI-52), notification delivery by the thread DSUB_C1 and the
 * document-metadata publish. A local HTTP server plays the notification consumer; the thread polls
 * first two minutes after the program starts, then every 18 s.
 */
public class DsubTest {
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	private static final String SUCCESS = "ResponseStatusType:Success";
	private static final String CLASS_SCHEME = "2.16.840.1.113883.6.1";
	private static final String DOCUMENT_ENTRY = "urn:uuid:aa2332d0-f8fe-11e0-be50-0800200c9a66";
	/**
	 * 200 s in milliseconds: above the two-minute first poll plus one 18 s interval of the
	 * delivery thread.
	 */
	private static final long DELIVERY_WAIT = 200000;
	/**
	 * Copy-on-write because server threads add entries while a test thread iterates the list.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static HttpServer consumer;

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
		// A second call, from another test class, neither starts the registry twice nor creates a
		// second server.
		if (consumer != null)
			return;
		// Port 0 lets the system pick a free port; consumerUrl reads it back from the bound
		// address.
		consumer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		consumer.createContext("/", ex -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
			// Stored as path, newline, body; received() matches the path by this prefix.
			received.add(ex.getRequestURI().getPath() + "\n" + new String(b.toByteArray(), StandardCharsets.UTF_8));
			byte[] answer = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body/></s:Envelope>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		consumer.start();
	}

	private static String consumerUrl(String path) {
		return "http://localhost:" + consumer.getAddress().getPort() + path;
	}

	/** The slots of the DocumentEntry filter: the patient and, if given, one class code. */
	private static String slots(String pid, String classCode) {
		String s = pid == null ? "" : slot("$XDSDocumentEntryPatientId", "'" + pid + "'");
		// With a classCode of 11369-6 the second slot holds ('11369-6^^2.16.840.1.113883.6.1'); a
		// null pid leaves the patient slot out.
		return classCode == null ? s : s + slot("$XDSDocumentEntryClassCode", "('" + classCode + "^^" + CLASS_SCHEME + "')");
	}

	private static String slot(String name, String value) {
		return "<rim:Slot name=\"" + name + "\"><rim:ValueList><rim:Value>" + value + "</rim:Value></rim:ValueList></rim:Slot>";
	}

	private static String subscribe(String consumerUrl, String topic, String slots, String until) throws Exception {
		return subscribe(consumerUrl, topic, DOCUMENT_ENTRY, slots, until);
	}

	private static String subscribe(String consumerUrl, String topic, String query, String slots, String until) throws Exception {
		// A fresh UUID per request keeps the message ids distinct.
		String xml = RegistryTest.read("subscribe.xml").replace("${id}", UUID.randomUUID().toString()).replace("${consumer}", consumerUrl)
				.replace("${topic}", topic).replace("${query}", query).replace("${slots}", slots).replace("${until}", until);
		return XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2];
	}

	/** The SubscriptionReference address of a SubscribeResponse. */
	private static String reference(String response) {
		Matcher m = Pattern.compile("<wsnt:SubscriptionReference>\\s*<a:Address[^>]*>([^<]*)<").matcher(response);
		assertTrue(response, m.find());
		return m.group(1);
	}

	private static String subid(String reference) {
		// Last path segment of the reference, for example ".../C1/dsubid/abc" gives "abc".
		return reference.substring(reference.lastIndexOf('/') + 1);
	}

	/** Waits for a request to the consumer at path whose body holds text. */
	private static String received(String path, String text) throws Exception {
		// Checks all requests recorded so far every 500 ms, including those from before the call.
		for (long end = System.currentTimeMillis() + DELIVERY_WAIT; System.currentTimeMillis() < end; Thread.sleep(500))
			for (String r : received)
				if (r.startsWith(path + "\n") && r.contains(text))
					return r;
		throw new AssertionError("nothing received at " + path + " with " + text);
	}

	/** Waits until the query gives the value (null: no row). */
	private static void waitFor(String value, String sql, String param) throws Exception {
		String v = null;
		for (long end = System.currentTimeMillis() + DELIVERY_WAIT; System.currentTimeMillis() < end; Thread.sleep(500))
			if ((v = RegistryTest.one(sql, param)) == null ? value == null : v.equals(value))
				return;
		// On timeout the assertion reports the last value the query returned.
		assertEquals(sql, value, v);
	}

	private static void register(String pid, String uid, String classCode) throws Exception {
		String r = RegistryTest.submit(REGISTER, pid, RegistryTest.doc("Doc1", uid, "aa11", classCode), "");
		assertTrue(r, r.contains(SUCCESS));
	}

	@Test
	public void subscriptionIsStoredAndRemovedAtItsReference() throws Exception {
		String pid = RegistryTest.pid(), url = consumerUrl("/j9");
		String ref = reference(subscribe(url, "ihe:FullDocumentEntry", slots(pid, null), "2099-01-01T00:00:00Z"));
		assertTrue(ref, ref.startsWith(XdsServer.BASE + "C1/dsubid/"));
		String subid = subid(ref);
		assertEquals(url, RegistryTest.one("select curl from Ihesubs where subid=?", subid));
		// The pid is XML-escaped in the request but stored unescaped.
		assertEquals(pid.replace("&amp;", "&"), RegistryTest.one("select patID from Ihesubs where subid=?", subid));

		// The unsubscribe goes to the reference address itself; no id is given in the body.
		String[] r = XdsServer.soap(ref, "soap/unsubscribe.xml");
		assertTrue(r[2], r[2].contains("<wsnt:UnsubscribeResponse"));
		assertNull(RegistryTest.one("select subid from Ihesubs where subid=?", subid));
	}

	@Test
	public void notificationGoesToTheSubscriberAndEverySubmissionToThePublishUrl() throws Exception {
		XdsServer.setConfig("startDSUBService", "true");
		XdsServer.setConfig("xdsDocumentMetadataPublishURL", consumerUrl("/publish"));
		try {
			String pid = RegistryTest.pid(), uid = RegistryTest.oid(), otherUid = RegistryTest.oid();
			String ref = reference(subscribe(consumerUrl("/notify"), "ihe:FullDocumentEntry", slots(pid, null), "2099-01-01T00:00:00Z"));
			register(pid, uid, "11369-6");
			// A document of another patient, which matches no subscription.
			register(RegistryTest.pid(), otherUid, "11369-6");
			// Checked right after the submission, so the order row is written during registration.
			assertEquals("ihe:FullDocumentEntry", RegistryTest.one("select subpol from Ihesubsorder where subid=?", subid(ref)));

			String notify = received("/notify", uid);
			assertTrue(notify, notify.contains("<wsnt:Notify") && notify.contains(ref) && notify.contains("id=\"" + RegistryTest.idOfDocument(uid) + "\""));
			// The order row disappears once the delivery has been made.
			waitFor(null, "select id from Ihesubsorder where subid=?", subid(ref));
			// the submission no subscription matches is published with the registry's ids as well
			String publish = received("/publish", otherUid);
			assertTrue(publish, publish.contains("id=\"" + RegistryTest.idOfDocument(otherUid) + "\"") && publish.contains(XdsServer.BASE + "C1"));
		} finally {
			// a value of up to 3 characters switches the publish off
			XdsServer.setConfig("xdsDocumentMetadataPublishURL", "-");
		}
	}

	@Test
	public void onlyMatchingCodesAreNotifiedAndMinimalTopicSendsReferences() throws Exception {
		XdsServer.setConfig("startDSUBService", "true");
		String pid = RegistryTest.pid(), uid = RegistryTest.oid();
		// Minimal topic with class code 11369-6; the next subscription asks for 34133-9, which the
		// registered document does not carry.
		String minimal = subid(reference(subscribe(consumerUrl("/minimal"), "ihe:MinimalDocumentEntry", slots(pid, "11369-6"), "2099-01-01T00:00:00Z")));
		String other = subid(reference(subscribe(consumerUrl("/other"), "ihe:FullDocumentEntry", slots(pid, "34133-9"), "2099-01-01T00:00:00Z")));
		// two codes, each with its own scheme: the entry has the second pair
		reference(subscribe(consumerUrl("/either"), "ihe:FullDocumentEntry",
				slots(pid, null) + slot("$XDSDocumentEntryClassCode", "('34133-9^^1.2.3','11369-6^^" + CLASS_SCHEME + "')"), "2099-01-01T00:00:00Z"));
		register(pid, uid, "11369-6");
		assertNull(RegistryTest.one("select id from Ihesubsorder where subid=?", other));

		String id = RegistryTest.idOfDocument(uid);
		String notify = received("/minimal", id);
		// The minimal topic sends only an ObjectRef, with no ExtrinsicObject.
		assertTrue(notify, notify.contains("<ObjectRef id=\"" + id + "\"/>"));
		assertFalse(notify, notify.contains("ExtrinsicObject"));
		received("/either", id);
		assertNull(RegistryTest.one("select id from Ihesubsorder where subid=?", other));
		assertNull(RegistryTest.one("select id from Ihesubsorder where subid=?", minimal));
	}

	/** The notification stored in the order of the subscription. */
	private static String order(String subid) throws Exception {
		// The reso column holds the notification Base64-encoded.
		String reso = RegistryTest.one("select reso from Ihesubsorder where subid=?", subid);
		return reso == null ? null : new String(Base64.getDecoder().decode(reso), StandardCharsets.UTF_8);
	}

	@Test
	public void folderAndSubmissionSetSubscriptionsGetOnlyTheirPackages() throws Exception {
		String pid = RegistryTest.pid(), patient = "'" + pid + "'", url = consumerUrl("/packages");
		String documents = subid(reference(subscribe(url, "ihe:FullDocumentEntry", slots(pid, null), "2099-01-01T00:00:00Z")));
		String folders = subid(reference(subscribe(url, "ihe:FolderMetadata", "urn:uuid:9376254e-da05-41f5-9af3-ac56d63d8ebd",
				slot("$XDSFolderPatientId", patient), "2099-01-01T00:00:00Z")));
		String sets = subid(reference(subscribe(url, "ihe:SubmissionSetMetadata", "urn:uuid:fbede94e-dbdc-4f6b-bc1f-d730e677cece",
				slot("$XDSSubmissionSetPatientId", patient), "2099-01-01T00:00:00Z")));
		// a submission of a folder alone
		String r = RegistryTest.submit(REGISTER, pid, "", RegistryTest.read("folder.xml").replaceAll("(?s)<rim:Association id=\"fa2\".*", ""));
		assertTrue(r, r.contains(SUCCESS));
		// No document entry in the submission, so the document subscription gets no order.
		assertNull(order(documents));
		String folder = order(folders), set = order(sets);
		assertTrue(folder, folder != null && folder.contains("XDSFolder.uniqueId") && !folder.contains("XDSSubmissionSet.uniqueId"));
		assertTrue(set, set != null && set.contains("XDSSubmissionSet.uniqueId") && !set.contains("XDSFolder.uniqueId"));
	}

	@Test
	public void invalidSubscriptionsAndUnsubscribeWithoutIdAreRefused() throws Exception {
		String pid = RegistryTest.pid(), url = consumerUrl("/invalid");
		String r = subscribe(url, "ihe:Unknown", slots(pid, null), "2099-01-01T00:00:00Z");
		assertTrue(r, r.contains("<error>Unknown topicExpression: ihe:Unknown</error>"));
		r = subscribe(url, "ihe:FullDocumentEntry", slots(null, "11369-6"), "2099-01-01T00:00:00Z");
		assertTrue(r, r.contains("doesn't contain one of the required filter expressions"));
		// Neither refused subscribe left a row for this consumer.
		assertNull(RegistryTest.one("select subid from Ihesubs where curl=?", url));
		r = XdsServer.soap("C1", "soap/unsubscribe.xml")[2];
		assertTrue(r, r.contains("Missing SubscriptionId"));
	}

	@Test
	public void expiredSubscriptionIsDroppedAndFailedDeliveryIsKeptForRetry() throws Exception {
		XdsServer.setConfig("startDSUBService", "true");
		String pid = RegistryTest.pid();
		// An until time in the past: the registration drops the subscription rather than creating
		// an order.
		String expired = subid(reference(subscribe(consumerUrl("/expired"), "ihe:FullDocumentEntry", slots(pid, null), "2000-01-01T00:00:00Z")));
		register(pid, RegistryTest.oid(), "11369-6");
		assertNull(RegistryTest.one("select subid from Ihesubs where subid=?", expired));
		assertNull(RegistryTest.one("select id from Ihesubsorder where subid=?", expired));

		pid = RegistryTest.pid();
		// Port 1 on localhost is taken to accept no connection, so each delivery attempt fails.
		String unreachable = subid(reference(subscribe("http://localhost:1/none", "ihe:FullDocumentEntry", slots(pid, null), "2099-01-01T00:00:00Z")));
		register(pid, RegistryTest.oid(), "11369-6");
		// errstat 1 and an errtxt naming an exception mark the failed delivery, whose order row
		// stays in the table.
		waitFor("1", "select errstat from Ihesubsorder where subid=?", unreachable);
		String err = RegistryTest.one("select errtxt from Ihesubsorder where subid=?", unreachable);
		assertTrue(err, err.contains("Exception"));
	}
}

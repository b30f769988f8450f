/*
 * Integration tests that send registrations through RegistryTest's helpers and then check the
 * program's side outputs: rows in the xdsreport table, a mail and an error-list entry for a
 * refused request, and audit records sent over UDP. Each test changes server settings through
 * XdsServer.setConfig. Where a setting would disturb later tests, a finally block restores it. The
 * audit helpers are package-visible. auditRepository points the program at a fresh local UDP port
 * through system properties, and record reads datagrams from that socket until one matches.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Statistics to the database, error list and error mail, ATNA audit records. */
public class OperationsTest {
	/**
	 * The status text of an accepted submission; checking it with contains keeps the tests
	 * independent of the rest of the response.
	 */
	private static final String SUCCESS = "ResponseStatusType:Success";
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";

	/**
	 * Delegates to RegistryTest.start, so the server is up and RegistryTest.domain is set before
	 * any helper builds a patient id.
	 */
	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
	}

	private static String doc(String id, String uid) throws Exception {
		// Fixes the hash and class code, so the tests here vary only the symbolic id and the
		// uniqueId.
		return RegistryTest.doc(id, uid, "aa11", "11369-6");
	}

	/** A document entry the registry refuses: its classCode is missing. */
	private static String refused(String uid) throws Exception {
		// (?s) lets the dot cross line breaks, and the reluctant .*? stops at the first closing
		// tag, so only that one Classification element is removed.
		return doc("Doc1", uid).replaceAll("(?s)<rim:Classification id=\"Doc1c2\".*?</rim:Classification>", "");
	}

	@Test
	public void successfulSubmissionGivesOneStatisticRowPerDocument() throws Exception {
		// Statistics are switched on and left on. The refused submission comes first, so the last
		// check shows that a failed request leaves no row.
		XdsServer.setConfig("createStatistic", "true");
		String pid = RegistryTest.pid(), uid1 = RegistryTest.oid(), uid2 = RegistryTest.oid(), failed = RegistryTest.oid();
		assertFalse(RegistryTest.submit(REGISTER, pid, refused(failed), "").contains(SUCCESS));
		// Both entries go in one request, so the row of either entry carries request-wide counts.
		String r = RegistryTest.submit(REGISTER, pid, doc("Doc1", uid1) + doc("Doc2", uid2), "");
		assertTrue(r, r.contains(SUCCESS));
		// a timer writes the buffered rows every 10 s
		for (int i = 0; i < 300 && !"2".equals(RegistryTest.one("select count(*) from xdsreport where docid in (?,?)", uid1, uid2)); i++)
			Thread.sleep(100);
		// concat_ws joins the columns with '|' so that one string comparison checks the whole row.
		// The polling loop above allows up to 300 × 100 ms = 30 s for both rows to appear.
		String row = RegistryTest.one("select concat_ws('|', messEvent, messSource, patid, spatid, doctype, factype, requestIP, ndocs, nrp, nassoc) "
				+ "from xdsreport where docid=?", uid2);
		// pid() gives the XML-escaped form used in the request, while the table holds the plain
		// '&' form.
		String patient = pid.replace("&amp;", "&");
		// ndocs is 2 although the row belongs to uid2 alone, which shows the count is per request.
		// Both patient columns hold the same id, and the request address is loopback.
		assertEquals(REGISTER + "|1.3.6.1.4.1.21998.7|" + patient + "|" + patient + "|34133-9|225732001|127.0.0.1|2|1|2", row);
		// The refused entry's uniqueId must have no row at all.
		assertEquals("0", RegistryTest.one("select count(*) from xdsreport where docid=?", failed));
	}

	@Test
	public void failedRequestIsListedAndMailedWithItsTraceFiles() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			// The trace files are what the mail attaches. The finally block turns tracing and mail
			// off again, so later tests send no mail.
			XdsServer.setConfig("writeTraceFile", "true");
			XdsServer.setConfig("errorMailServer", "localhost");
			XdsServer.setConfig("errorMailAddress", "xds-admin@localhost");
			String pid = RegistryTest.pid(), uid = RegistryTest.oid();
			// A successful submission comes first, so that the single received mail shows only the
			// refusal produced one.
			assertTrue(RegistryTest.submit(REGISTER, pid, doc("Doc1", RegistryTest.oid()), "").contains(SUCCESS));
			String r = RegistryTest.submit(REGISTER, pid, refused(uid), "");
			assertTrue(r, r.contains("Missing XDSDocument.classCode"));

			// Waits up to 10 s for the message instead of checking at once.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("xds-admin@localhost", mails[0].getAllRecipients()[0].toString());
			String subject = mails[0].getSubject();
			assertTrue(subject, subject.startsWith("XDS error XDS Community C1@localhost " + REGISTER + ": XDSMetadataError: "));
			Multipart parts = (Multipart) mails[0].getContent();
			// the exception, header, request and response files of the trace, then the configuration
			String[] files = { "exception.txt", "header_XDSServer_http_Failed.txt", "request.txt", "response.txt", "info" };
			// Body part 0 is not one of the files. Parts 1 to 5 must end with the listed names, in
			// that order.
			assertEquals(1 + files.length, parts.getCount());
			for (int i = 0; i < files.length; i++)
				assertTrue(parts.getBodyPart(i + 1).getFileName(), parts.getBodyPart(i + 1).getFileName().endsWith(files[i]));
			// Part 3 is request.txt, which must hold the refused uniqueId. Part 5 is the
			// configuration dump.
			assertTrue(GreenMailUtil.getBody(parts.getBodyPart(3)).contains(uid));
			assertTrue(GreenMailUtil.getBody(parts.getBodyPart(5)).contains("<errorMailAddress>xds-admin@localhost</errorMailAddress>"));

			// Element 2 of the http result is the body. The status page lists errors, escaped as
			// text, between the Errors and Last messages headings.
			String page = XdsServer.http("GET", "C1", null, null)[2];
			String errors = page.substring(page.indexOf("<h1>Errors</h1>"), page.indexOf("<h1>Last messages</h1>"));
			// Takes the newest error to be listed first. The slice up to the first closing error
			// tag must name both the action and the reason.
			String newest = errors.substring(0, errors.indexOf("&lt;/error&gt;"));
			assertTrue(newest, newest.contains("&lt;action&gt;" + REGISTER) && newest.contains("Missing XDSDocument.classCode"));

			// a refusal that names the two patient ids: the error list stays well-formed XML
			assertFalse(RegistryTest.submit(REGISTER, pid, doc("Doc1", RegistryTest.oid()).replace("${pid}", RegistryTest.pid()), "").contains(SUCCESS));
			// Replacing ${pid} inside the entry before submit gives it a patient id that differs
			// from the submission's, so the refusal quotes two ids.
			page = XdsServer.http("GET", "C1", null, null)[2];
			// Takes the text inside the first pre after the Errors heading (+5 skips '<pre>'). It
			// unescapes '&amp;' last, so that '&amp;lt;' turns into '&lt;' and not '<'. A parse
			// exception then fails the test.
			errors = page.substring(page.indexOf("<pre>", page.indexOf("<h1>Errors</h1>")) + 5, page.indexOf("</pre>", page.indexOf("<h1>Errors</h1>")));
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(errors.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))));
		} finally {
			// Passing null for the mail server turns error mail off; the address setting is left
			// as it is.
			XdsServer.setConfig("writeTraceFile", "false");
			XdsServer.setConfig("errorMailServer", null);
			smtp.stop();
		}
	}

	/** The audit record repository of the test: the program sends its records to this socket from now on. */
	static DatagramSocket auditRepository() throws Exception {
		// Port 0 lets the system choose a free port, and the timeout bounds each single receive to
		// 5 s.
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(5000);
		// The host and port go through system properties, which only a program running in this JVM
		// can read.
		System.setProperty("auditRepositoryHost", "127.0.0.1");
		System.setProperty("auditRepositoryPort", Integer.toString(udp.getLocalPort()));
		return udp;
	}

	/** Waits for the audit record that holds all the texts; null if none comes within 5 s. */
	static String record(DatagramSocket udp, String... texts) throws Exception {
		// 65535 bytes holds any UDP payload, so no record is cut. The buffer is reused for every
		// packet.
		byte[] buf = new byte[65535];
		// The deadline is checked only between receives, and each receive may block for up to 5 s.
		// A late non-matching packet can therefore stretch the wait to nearly 10 s.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (SocketTimeoutException e) {
				// A full timeout with no packet at all ends the search at once.
				return null;
			}
			// Only p.getLength() bytes are decoded, because the shared buffer may still hold the
			// tail of a longer earlier packet.
			String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			boolean all = true;
			// Every text must occur in the packet; with no texts, the first packet matches.
			for (String t : texts)
				all &= s.contains(t);
			if (all)
				return s;
		}
		return null;
	}

	@Test
	public void registrationIsAuditedWithItsOutcomeUnlessAuditLogsAreOff() throws Exception {
		// try-with-resources closes the socket, but the system properties still name its port
		// afterwards.
		try (DatagramSocket udp = auditRepository()) {
			String pid = RegistryTest.pid(), uid = RegistryTest.oid();
			assertTrue(RegistryTest.submit(REGISTER, pid, doc("Doc1", uid), "").contains(SUCCESS));
			// Other records may arrive on the same socket; record skips them until one names this
			// uniqueId.
			String rec = record(udp, "ParticipantObjectID='" + uid + "'");
			if (rec == null)
				fail("no audit record");
			// The prefix and the XML declaration are compared as exact text, including the quote
			// style.
			assertTrue(rec, rec.startsWith("<40>") && rec.contains(" XDS3: <?xml version='1.0' encoding='UTF-8'?><AuditMessage>"));
			assertTrue(rec, rec.contains("EventOutcomeIndicator='0'><EventID code='110107' codeSystemName='DCM' displayName='Import'/>"
					+ "<EventTypeCode code='ITI-42' codeSystemName='IHE Transactions' displayName='Register Document Set-b'/>"));
			assertTrue(rec, rec.contains("ParticipantObjectID='" + pid + "' ParticipantObjectTypeCode='1' ParticipantObjectTypeCodeRole='1'"));

			String refusedUid = RegistryTest.oid();
			// A refused registration must still be audited, with outcome 8 instead of 0.
			assertFalse(RegistryTest.submit(REGISTER, pid, refused(refusedUid), "").contains(SUCCESS));
			rec = record(udp, "ParticipantObjectID='" + refusedUid + "'");
			// rec != null is tested inside the assertion, so a missing record fails the assertion
			// rather than raising a NullPointerException.
			assertTrue(rec, rec != null && rec.contains("EventOutcomeIndicator='8'") && rec.contains("code='ITI-42'"));

			// With audit logs off, no packet may contain the new uniqueId within 5 s. The finally
			// block switches audit logs back on.
			XdsServer.setConfig("createAuditLogs", "false");
			String quiet = RegistryTest.oid();
			assertTrue(RegistryTest.submit(REGISTER, pid, doc("Doc1", quiet), "").contains(SUCCESS));
			assertNull(record(udp, quiet));
		} finally {
			XdsServer.setConfig("createAuditLogs", "true");
		}
	}
}

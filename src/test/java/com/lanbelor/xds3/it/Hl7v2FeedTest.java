/*
 * Tests the HL7 v2 patient feed by sending ADT messages over an MLLP socket to the running
 * registry. They check the MSA acknowledgement code and text of the ACK, then the resulting
 * registry state, through submissions, status lookups and the GET forms ?admit= and ?merge=. adt
 * frames one message with the MLLP start byte 0x0b and end bytes 0x1c 0x0d, and returns everything
 * read until 0x1c or end of stream. pid and register build patient segments and submissions around
 * PatientFeedTest's ids.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** HL7 v2 patient feed over MLLP (admit, link, merge) and its GET equivalents ?admit=, ?merge= (?xpid= in PatientRelinkTest). */
public class Hl7v2FeedTest {
	private static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
	}

	/** Sends one ADT message (segments after MSH) over MLLP and returns the ACK. */
	static String adt(String event, String segments) throws Exception {
		// The control id is "c" plus the event, so an ACK can be matched as, for example,
		// "MSA|AA|cA01".
		String msg = "MSH|^~\\&|ADT|HOSP|XDS|REG|20261216100000||ADT^" + event + "|c" + event + "|P|2.5\r" + segments;
		// The port comes from the system property hl7v2Port, 2575 if it is unset.
		try (Socket s = new Socket("localhost", Integer.getInteger("hl7v2Port", 2575))) {
			OutputStream out = s.getOutputStream();
			out.write(0x0b);
			out.write(msg.getBytes(StandardCharsets.ISO_8859_1));
			out.write(new byte[] { 0x1c, 0x0d });
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Stops at the 0x1c end byte, so the trailing 0x0d is not read; ISO-8859-1 maps each
			// byte to one character.
			for (int c; (c = in.read()) != -1 && c != 0x1c;)
				b.write(c);
			return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	static String pid(String ext, String src) {
		// PID-3 repeats two ids: xad(ext) and src in the PatientFeedTest.OTHER domain; the segment
		// ends with a carriage return as HL7 requires.
		return "PID|||" + PatientFeedTest.xad(ext) + "~" + src + "^^^&" + PatientFeedTest.OTHER + "&ISO||Muster^Max\r";
	}

	static String register(String ext) throws Exception {
		// The & of the patient id is escaped as &amp; because it goes into XML.
		return RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", PatientFeedTest.xad(ext).replace("&", "&amp;"),
				RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6"), "");
	}

	@Test
	public void admittedPatientsAreKnownToTheRegistry() throws Exception {
		String fed = PatientFeedTest.ext(), got = PatientFeedTest.ext();
		String ack = adt("A01", pid(fed, PatientFeedTest.ext()));
		assertTrue(ack, ack.contains("\rMSA|AA|cA01"));
		// %5E is ^ and %26 is &, so this admits got in RegistryTest.domain through GET instead of
		// MLLP.
		assertEquals("200", XdsServer.http("GET", "C1?admit=1&xadpid=" + got + "%5E%5E%5E%26" + RegistryTest.domain + "%26ISO", null, null)[0]);
		// With checkPatientID on, unknown patients are refused; finally turns it off again so the
		// other tests are not affected.
		XdsServer.setConfig("checkPatientID", "true");
		try {
			assertTrue(register(fed).contains("ResponseStatusType:Success"));
			assertTrue(register(got).contains("ResponseStatusType:Success"));
			String r = register(PatientFeedTest.ext());
			assertTrue(r, r.contains("XDSUnknownPatientId"));
		} finally {
			XdsServer.setConfig("checkPatientID", "false");
		}
	}

	@Test
	public void linkMovesTheDocumentsToTheNewPatient() throws Exception {
		String oldExt = PatientFeedTest.ext(), newExt = PatientFeedTest.ext();
		// The document's sourcePatientId becomes the old id in the OTHER domain.
		String doc = RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6").replace(
				"<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>${pid}", "<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>"
						+ oldExt + "^^^&amp;" + PatientFeedTest.OTHER + "&amp;ISO");
		assertTrue(RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", PatientFeedTest.xad(oldExt).replace("&", "&amp;"), doc, "")
				.contains("ResponseStatusType:Success"));
		// A24 with two PID segments, the new patient first and the old one second.
		String ack = adt("A24", pid(newExt, newExt) + pid(oldExt, oldExt));
		assertTrue(ack, ack.contains("\rMSA|AA|cA24"));
		assertEquals(APPROVED, PatientFeedTest.status(PatientFeedTest.xad(newExt), "%"));
	}

	@Test
	public void refusedMessagesGetTheirAcknowledgementCodes() throws Exception {
		String ext = PatientFeedTest.ext();
		String ack = adt("A40", pid(ext, ext) + "MRG|" + PatientFeedTest.xad(PatientFeedTest.ext()) + "\r");
		// Merges over ADT are refused with AE and point to ITI-64.
		assertTrue(ack, ack.contains("\rMSA|AE|cA40|Replaced by ITI-64"));
		// A domain without a configured XDS gives AE with the domain in the text; an A03 gives AR.
		ack = adt("A01", "PID|||" + ext + "^^^&9.9.9.9&ISO||Muster^Max\r");
		assertTrue(ack, ack.contains("\rMSA|AE|cA01|No XDS found for Domain:9.9.9.9"));
		ack = adt("A03", pid(ext, ext));
		assertTrue(ack, ack.contains("\rMSA|AR|cA03"));
		String[] get = XdsServer.http("GET", "C1?merge=1&domain=%26" + RegistryTest.domain + "%26ISO&newpid=" + ext + "&oldpid=" + PatientFeedTest.ext(), null, null);
		// The GET merge is refused with 500 and the same text.
		assertTrue(get[2], get[0].equals("500") && get[2].contains("Replaced by ITI-64"));
	}
}

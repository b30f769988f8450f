/*
 * Integration tests for the registry's PIX calls. A JDK HttpServer on a free local port plays the
 * PIX manager: it records each request body in received and answers with an acknowledgement. A
 * query (PRPA_IN201309UV02) gets a PRPA_IN201310UV02 reply that carries xdsExt as the patient id,
 * or an AE acknowledgement when xdsExt is null. Any other request gets an AA acknowledgement in an
 * MCCI message. Class setup points the registry at this server and turns notifications on;
 * teardown turns them off and stops the server.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** PIX query and feed towards a PIX manager (played by a local HTTP server) during a submission. */
public class PixConsumerTest {
	private static HttpServer pix;
	/**
	 * Copy-on-write, because the server thread adds bodies while the test thread reads them.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	/** The XDS patient id extension the PIX manager answers a query with. */
	private static volatile String xdsExt;

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
		// Port 0 picks a free port, which is read back for the URL below. Backlog 0 takes the
		// system default.
		pix = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pix.createContext("/pix", ex -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] buf = new byte[8192];
				// Reads until read returns -1, so the whole body is collected before it is
				// matched.
				for (int n; (n = in.read(buf)) > 0;)
					b.write(buf, 0, n);
			}
			String req = new String(b.toByteArray(), StandardCharsets.UTF_8);
			received.add(req);
			// The defaults are the reply to a feed: AA, an MCCI body and no patient.
			String ack = "<acknowledgement><typeCode code='AA'/></acknowledgement>", body = "MCCI_IN000002UV01", patient = "";
			if (req.contains("PRPA_IN201309UV02")) {
				body = "PRPA_IN201310UV02";
				// xdsExt is volatile because it is read here on the server thread and set by the
				// test thread.
				if (xdsExt == null)
					ack = "<acknowledgement><typeCode code='AE'/><acknowledgementDetail typeCode='E'><text>unknown patient</text></acknowledgementDetail></acknowledgement>";
				else
					patient = "<controlActProcess classCode='CACT' moodCode='EVN'><subject typeCode='SUBJ'><registrationEvent classCode='REG' moodCode='EVN'>"
							+ "<subject1 typeCode='SBJ'><patient classCode='PAT'><id root='" + RegistryTest.domain + "' extension='" + xdsExt
							+ "'/></patient></subject1></registrationEvent></subject></controlActProcess>";
			}
			byte[] out = ("<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'><s:Body><" + body + " xmlns='urn:hl7-org:v3'>" + ack + patient
					+ "</" + body + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			// The length is fixed to the byte count, so exactly that many bytes must follow.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(out);
			}
		});
		pix.start();
		// The URL uses the port the server actually bound.
		XdsServer.setConfig("pixManagerURL", "http://localhost:" + pix.getAddress().getPort() + "/pix");
		XdsServer.setConfig("pixDeviceID", "1.2.3.66");
		XdsServer.setConfig("sendPixNotification", "true");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Turns notifications off so that later tests do not call the stopped server.
		XdsServer.setConfig("sendPixNotification", "false");
		pix.stop(0);
	}

	@Test
	public void foreignPatientIdIsReplacedByThePixManagersAndTheSourceIdFed() throws Exception {
		String src = PatientFeedTest.ext(), uid = RegistryTest.oid();
		// The id the stub manager will return for this test's query.
		xdsExt = PatientFeedTest.ext();
		// Cleared so that the size check counts only this submission's calls.
		received.clear();
		String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", src + "^^^&amp;" + PatientFeedTest.OTHER + "&amp;ISO",
				RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), "");
		assertTrue(r, r.contains("ResponseStatusType:Success"));
		// The stored patient id is the one the manager answered, in the registry's domain.
		assertEquals(PatientFeedTest.xad(xdsExt), RegistryTest.one("select value from ExternalIdentifier where registryObject=? and identificationScheme="
				+ "'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'", RegistryTest.idOfDocument(uid)));
		// Exactly two calls, in order: first the query, then the feed, each carrying the source
		// id.
		assertEquals(2, received.size());
		assertTrue(received.get(0), received.get(0).contains("<PRPA_IN201309UV02") && received.get(0).contains("extension=\"" + src + "\""));
		assertTrue(received.get(1), received.get(1).contains("<PRPA_IN201302UV02") && received.get(1).contains("extension=\"" + src + "\""));
	}

	@Test
	public void pixManagerErrorRefusesTheSubmission() throws Exception {
		// null makes the stub answer AE with "unknown patient", which the registry's failure must
		// quote.
		xdsExt = null;
		String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", PatientFeedTest.ext() + "^^^&amp;" + PatientFeedTest.OTHER + "&amp;ISO",
				RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6"), "");
		assertTrue(r, r.contains("ResponseStatusType:Failure") && r.contains("PIX Error: request failed. reason:unknown patient"));
	}
}

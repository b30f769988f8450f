/*
 * Integration tests for the patient identity feed. Each test fills the prpa.xml template with a
 * random patient extension, posts it as SOAP to C1, and checks the acknowledgement code together
 * with the xdspat and registry tables. The class setup points the on-demand template setting at a
 * file next to the server configuration and names ODD_DOMAIN as the domain for on-demand entries.
 * ext, xad, message and OTHER are package-visible and are reused by PixConsumerTest.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Patient identity feed HL7 v3 (ITI-44): add with on-demand entry, merge, error acknowledgements. */
public class PatientFeedTest {
	/** Source patient domain for which an add creates an on-demand entry. */
	static final String ODD_DOMAIN = "1.2.3.4.5.6.1";
	/** Another source patient domain. */
	static final String OTHER = "1.2.3.4.5.6.2";
	/**
	 * The identificationScheme of the ExternalIdentifier rows whose value is the patient id in xad
	 * form, as the joins below use it.
	 */
	private static final String PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";

	@BeforeClass
	public static void start() throws Exception {
		// RegistryTest.start runs first, so domain is set before message or xad is used.
		RegistryTest.start();
		// The template file is expected in the folder of the server's configuration file.
		File template = new File(XdsServer.configFile().getParentFile(), "RegisterOnDemandDocument.xml");
		XdsServer.setConfig("fileNameODDonADT", template.getPath());
		XdsServer.setConfig("createODDforADTDomain", ODD_DOMAIN);
	}

	static String ext() {
		// Eight hex characters of a random UUID, e.g. '3f2a9c1b', so tests and repeated runs get
		// fresh patients.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	static String xad(String ext) {
		// For ext '3f2a9c1b' and domain D this gives '3f2a9c1b^^^&D&ISO'. That is the plain form
		// stored in the tables, while RegistryTest.pid gives the '&amp;' form for XML.
		return ext + "^^^&" + RegistryTest.domain + "&ISO";
	}

	/** A PRPA message for the patient ext of the registry's domain with one other id; prior is put after subject1. */
	static String message(String interaction, String ext, String srcdom, String src, String prior) throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		String xml = new String(Files.readAllBytes(new File("src/test/resources/hl7/prpa.xml").toPath()), StandardCharsets.UTF_8);
		// ${id} gets a fresh UUID, so every message has its own id. prior is inserted verbatim.
		return xml.replace("${interaction}", interaction).replace("${domain}", RegistryTest.domain).replace("${pid}", ext)
				.replace("${srcdom}", srcdom).replace("${src}", src).replace("${prior}", prior).replace("${id}", UUID.randomUUID().toString());
	}

	static String post(String xml) throws Exception {
		// Returns only the response body, element 2 of the http result.
		return XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2];
	}

	/** Status of the registry's document entries of the patient, or null. */
	static String status(String xad, String objectType) throws Exception {
		// one returns only the first row found. objectType is a LIKE pattern, so '%' accepts every
		// type.
		return RegistryTest.one("select x.status from ExtrinsicObject x join ExternalIdentifier e on e.registryObject=x.id"
				+ " where e.identificationScheme='" + PATIENT_ID + "' and e.value=? and x.objectType like ?", xad, objectType);
	}

	@Test
	public void addRegistersThePatientAndCreatesOneOnDemandEntry() throws Exception {
		String ext = ext(), src = ext();
		// The same add is posted twice and both must be accepted; the count check below then shows
		// the repeat adds no second on-demand entry.
		for (int i = 0; i < 2; i++) {
			String r = post(message("PRPA_IN201301UV02", ext, ODD_DOMAIN, src, ""));
			assertTrue(r, r.contains("<typeCode code='AA'/>"));
		}
		// Reading the id back proves that the xdspat row exists.
		assertEquals(xad(ext), RegistryTest.one("select xdspatid from xdspat where xdspatid=?", xad(ext)));
		String where = " from ExtrinsicObject x join ExternalIdentifier e on e.registryObject=x.id where e.identificationScheme='"
				+ PATIENT_ID + "' and e.value=? and x.objectType='urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248'";
		// Restricted to one objectType, so a count of 1 means exactly one entry of that type.
		assertEquals("1", RegistryTest.one("select count(*)" + where, xad(ext)));
		String id = RegistryTest.one("select x.id" + where, xad(ext));
		// The sourcePatientId slot comes from the message's id in ODD_DOMAIN.
		assertEquals(src + "^^^&" + ODD_DOMAIN + "&ISO", RegistryTest.one("select value from Slot where parent=? and name_='sourcePatientId'", id));
		// The name slot is compared as the template message supplies it.
		assertEquals("PID-5|Muster^Max^^^", RegistryTest.one("select value from Slot where parent=? and value like 'PID-5%'", id));
	}

	@Test
	public void mergeRemovesTheReplacedPatientAndMovesItsDocuments() throws Exception {
		String oldExt = ext(), oldSrc = ext(), newExt = ext();
		// The old patient is fed first, so the merge has an xdspat row to remove.
		assertTrue(post(message("PRPA_IN201301UV02", oldExt, OTHER, oldSrc, "")).contains("<typeCode code='AA'/>"));
		// Filling the sourcePatientId slot before submit stops request() from putting the XDS id
		// there. '&amp;' keeps the XML well-formed.
		String doc = RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6").replace(
				"<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>${pid}", "<rim:Slot name=\"sourcePatientId\"><rim:ValueList><rim:Value>"
						+ oldSrc + "^^^&amp;" + OTHER + "&amp;ISO");
		String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", xad(oldExt).replace("&", "&amp;"), doc, "");
		assertTrue(r, r.contains("ResponseStatusType:Success"));

		// prior names the old patient by both its registry-domain id and its OTHER id.
		String prior = "<replacementOf typeCode=\"RPLC\"><priorRegistration classCode=\"REG\" moodCode=\"EVN\"><subject1 typeCode=\"SBJ\">"
				+ "<priorRegisteredRole classCode=\"PAT\"><id root=\"" + RegistryTest.domain + "\" extension=\"" + oldExt + "\"/><id root=\""
				+ OTHER + "\" extension=\"" + oldSrc + "\"/></priorRegisteredRole></subject1></priorRegistration></replacementOf>";
		// A merge message for newExt, which carries a fresh source id.
		r = post(message("PRPA_IN201304UV02", newExt, OTHER, ext(), prior));
		assertTrue(r, r.contains("<typeCode code='AA'/>"));
		assertNull(RegistryTest.one("select xdspatid from xdspat where xdspatid=?", xad(oldExt)));
		assertEquals(xad(newExt), RegistryTest.one("select xdspatid from xdspat where xdspatid=?", xad(newExt)));
		// The new id has an approved entry, while the old id keeps only a deprecated one.
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved", status(xad(newExt), "%"));
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated", status(xad(oldExt), "%"));
	}

	@Test
	public void unsupportedEventOrPatientGetsAnErrorAcknowledgement() throws Exception {
		String ext = ext();
		// An event other than add or merge gets a CE acknowledgement that names the interaction.
		String r = post(message("PRPA_IN201303UV02", ext, OTHER, ext(), ""));
		assertTrue(r, r.contains("<typeCode code='CE'/>") && r.contains("PRPA_IN201303UV02 Event not implemented"));
		// Changing the classCode from PAT to PSN is refused. '&apos;' in the reply shows the text
		// comes back XML-escaped.
		r = post(message("PRPA_IN201301UV02", ext, OTHER, ext(), "").replace("classCode=\"PAT\"", "classCode=\"PSN\""));
		assertTrue(r, r.contains("<typeCode code='CE'/>") && r.contains("is not &apos;PAT&apos; (PSN)"));
		// Neither refused message may register the patient.
		assertNull(RegistryTest.one("select xdspatid from xdspat where xdspatid=?", xad(ext)));
	}
}

/*
 * Tests the running web app's start-up results and its admin and error paths, after
 * XdsServer.start() has launched it. It checks the generated xds.xml, the created repository
 * tables and the ClassificationNode data, and that the WSDL and schemas point back at the URL that
 * was called. It sends DELETE requests to drop and recreate tables and to purge old patients, with
 * the purge result read from the day's log file. It also covers refusals of an unknown action, a
 * broken body, and security token and schema checks when switched on. Every test that changes a
 * config key sets it back in finally, because the server and its databases are shared by all test
 * classes.
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start in the host, config, database admin, WSDL download and the request pipeline's refusals. */
public class WebAppTest {

	@BeforeClass
	public static void start() throws Exception {
		XdsServer.start();
	}

	/**
	 * rs.next() is not checked because a count query always returns one row.
	 */
	private static int count(String db, String sql) throws Exception {
		try (Connection c = XdsServer.db(db); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Counts the tables information_schema lists for the schema; the name is pasted into the SQL
	 * text.
	 */
	private static int tables(String db) throws Exception {
		return count("information_schema", "select count(*) from tables where table_schema='" + db + "'");
	}

	@Test
	public void firstStartWritesConfigAndCreatesTablesWithInitData() throws Exception {
		String cfg = new String(Files.readAllBytes(XdsServer.configFile().toPath()), StandardCharsets.UTF_8);
		// The first start writes xds.xml with endpoint C1 and port 8081.
		assertTrue(cfg, cfg.contains("url-pattern=\"C1\"") && cfg.contains("port=\"8081\""));
		assertEquals(3, tables("xdsrep"));
		assertTrue(count("xdsreg", "select count(*) from ClassificationNode") > 0);
		String[] page = XdsServer.http("GET", "C1", null, null);
		assertEquals("200", page[0]);
		// The status page shows the full endpoint URL built from the port and context.
		assertTrue(page[2].contains("http://localhost:8081/XDS3/C1"));
	}

	@Test
	public void wsdlAndSchemasPointBackAtTheCalledUrl() throws Exception {
		String[] wsdl = XdsServer.http("GET", "C1?wsdl", null, null);
		assertEquals("200", wsdl[0]);
		// The location in the WSDL and the schemaLocation in lcm.xsd are written with the URL this
		// request used, so the chain from lcm.xsd to rim.xsd resolves through the same endpoint.
		assertTrue(wsdl[2].contains("location=\"http://localhost:8081/XDS3/C1\""));
		String[] lcm = XdsServer.http("GET", "C1?lcm.xsd", null, null);
		assertTrue(lcm[2].contains("schemaLocation=\"http://localhost:8081/XDS3/C1?rim.xsd\""));
		assertTrue(XdsServer.http("GET", "C1?rim.xsd", null, null)[2].contains("name=\"ExtrinsicObjectType\""));
	}

	@Test
	public void repositoryTablesAreDroppedAndCreatedOverHttpDelete() throws Exception {
		// The table count before is remembered, so the check does not depend on how many tables
		// start-up created.
		int before = tables("xdsrep");
		assertEquals("200", XdsServer.http("DELETE", "C1?mode=dropdb", null, null)[0]);
		assertEquals(0, tables("xdsrep"));
		assertEquals("200", XdsServer.http("DELETE", "C1?mode=createdb", null, null)[0]);
		assertEquals(before, tables("xdsrep"));
	}

	/** Sends the DELETE and returns what the program logged from then on, once it holds the marker. */
	private static String deleteAndLog(String mode, String marker) throws Exception {
		// The log name holds today's date as yyyyMMdd under target/logs; from is the file length
		// before the request, so only text logged afterwards is returned (length is 0 if the file
		// is missing).
		File log = new File("target/logs/xds-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		long from = log.length();
		assertEquals("200", XdsServer.http("DELETE", "C1?mode=" + mode, null, null)[0]);
		String text = "";
		// The first read comes right after the DELETE, then after pauses of 100 ms, up to 50
		// reads; if the marker never shows up, the text read so far is returned and the caller's
		// assertion fails.
		for (int i = 0; i < 50 && !text.contains(marker); i++, Thread.sleep(100))
			text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).substring((int) from);
		return text;
	}

	@Test
	public void purgeFindsOnlyPatientsWhoseSubmissionsAreOlderThanTheDurationAndOnlyWhenAllowed() throws Exception {
		RegistryTest.start();
		String old = RegistryTest.pid(), recent = RegistryTest.pid(), uid = RegistryTest.oid();
		// The request is built rather than submitted, so its timestamp can be moved back before
		// the POST, which makes only this patient's submission old.
		String xml = RegistryTest.request("urn:ihe:iti:2007:RegisterDocumentSet-b", old, RegistryTest.doc("Doc1", uid, "aa11", "11369-6"), "")
				.replace("20261216100000", "19990101101600");
		assertTrue(XdsServer.http("POST", "C1", "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2].contains("ResponseStatusType:Success"));
		assertTrue(RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", recent, RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6"), "")
				.contains("ResponseStatusType:Success"));
		// the cutoff is 19990102: only the submission of 19990101 is older
		String mode = "-P" + ChronoUnit.DAYS.between(LocalDate.of(1999, 1, 2), LocalDate.now()) + "D";
		String log = deleteAndLog(mode, "</lcm:RemoveObjectsRequest>");
		// The logged patient list holds the unescaped & form, so the XML-escaped pid is converted
		// before the comparison.
		assertTrue(log, log.contains("found patients:[" + old.replace("&amp;", "&") + "]"));
		assertTrue(log, !log.contains(recent.replace("&amp;", "&")));
		String remove = log.substring(log.indexOf("<lcm:RemoveObjectsRequest"));
		// The two spaces before id copy the logged text exactly; the removal must name the old
		// document's registry id.
		assertTrue(remove, remove.contains("<ObjectRef  id=\"" + RegistryTest.idOfDocument(uid) + "\"/>"));
		try {
			// With checkDBTablesDuringStartup off, the same purge is refused and no patient search
			// is logged; setConfig waits until the program has reloaded the file.
			XdsServer.setConfig("checkDBTablesDuringStartup", "false");
			log = deleteAndLog(mode, "DELETE not allowed");
			assertTrue(log, log.contains("DELETE not allowed") && !log.contains("found patients:"));
		} finally {
			XdsServer.setConfig("checkDBTablesDuringStartup", "true");
		}
	}

	@Test
	public void unknownActionGetsTheXdsErrorAndABrokenBodyASoapFault() throws Exception {
		// An unknown action gets a normal XDS failure answer, while the truncated body on the next
		// request cannot be parsed and yields HTTP 500 with a SOAP Fault whose code is env:Sender.
		String[] r = XdsServer.soap("C1", "soap/unknown-action.xml");
		assertTrue(r[2], r[2].contains("ResponseStatusType:Failure") && r[2].contains("wrong ActionType (urn:ihe:iti:2007:Unknown)"));
		r = XdsServer.http("POST", "C1", "application/soap+xml", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><x"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("500", r[0]);
		assertTrue(r[2], r[2].contains("<env:Fault>") && r[2].contains("env:Sender"));
	}

	@Test
	public void securityTokenAndSchemaChecksRefuseWhenSwitchedOn() throws Exception {
		RegistryTest.start();
		String doc = RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6");
		try {
			// With verifySecurityToken on, the same kind of submit that passes elsewhere gets a
			// Fault and no success.
			XdsServer.setConfig("verifySecurityToken", "true");
			String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", RegistryTest.pid(), doc, "");
			assertTrue(r, !r.contains("ResponseStatusType:Success") && r.contains("Fault"));
		} finally {
			XdsServer.setConfig("verifySecurityToken", "false");
		}
		try {
			XdsServer.setConfig("xsdRequestVerification", "true");
			// the binding takes an unknown attribute, the schema does not
			String r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", RegistryTest.pid(), doc.replace("<rim:ExtrinsicObject ",
					"<rim:ExtrinsicObject foo=\"bar\" "), "");
			assertTrue(r, r.contains("ResponseStatusType:Failure") && r.contains("Attribute 'foo' is not allowed to appear in element 'rim:ExtrinsicObject'"));
			// With schema checking still on, a valid entry with a fresh unique id is accepted, so
			// the failure above came from the extra attribute alone.
			r = RegistryTest.submit("urn:ihe:iti:2007:RegisterDocumentSet-b", RegistryTest.pid(), RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6"), "");
			assertTrue(r, r.contains("ResponseStatusType:Success"));
		} finally {
			XdsServer.setConfig("xsdRequestVerification", "false");
		}
	}
}

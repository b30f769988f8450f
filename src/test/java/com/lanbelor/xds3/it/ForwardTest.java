/*
 * Integration tests for forwarding submissions, federation announcements and query fan-out. They
 * drive the running XDS server over HTTP and check its xdsreg database. Each test rewrites xds.xml
 * through configure, which adds keys to the first LocalSystem (C1) and appends a second
 * LocalSystem C2 under a fresh name. It then polls until the server shows that name, so the reload
 * is known to be done. A Remote in-process HTTP server records every request and answers by path
 * from the reply table filled in start. Tests assert on what the server sent out (Remote.await)
 * and on the resend rows it stored in asyncresp (orders, awaitOrders).
 */
package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.sun.net.httpserver.HttpServer;

/**
 * Forwarding of submissions (sync, async with the resend thread ASYNC_C1, replies to a ReplyTo
 * address), federation (announcements between LocalSystems, their receipt, xds.xml.save) and the
 * linked-patient query fan-out of a LocalSystem without registry. Remote systems are played by a local
 * HTTP server; the child node is a second LocalSystem C2 without databases, there only while this
 * class runs.
 */
public class ForwardTest {
	private static final String ANONYMOUS = "http://www.w3.org/2005/08/addressing/anonymous";
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String STATUS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:";
	private static final String RS = " xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"";
	private static final String QUERY = "query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" status=\"" + STATUS;
	private static final String OBJECTS = "<rim:RegistryObjectList xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">";
	/**
	 * A registry error list with code XDSRegistryBusy, reused in the "bad" submit reply and the
	 * "parent" query reply; tests later look for this code in stored errmess and in merged
	 * responses.
	 */
	private static final String BUSY = "<rs:RegistryErrorList" + RS + "><rs:RegistryError errorCode=\"XDSRegistryBusy\" codeContext=\"busy\" location=\"\" "
			+ "severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"/></rs:RegistryErrorList>";
	/**
	 * Shared by all tests: original is the config text read in start, the base of every configure
	 * and what stop writes back; version numbers the C2 names so each rewrite carries a name not
	 * seen before.
	 */
	private static Remote remote;
	private static String original, c1Id, home;
	private static int version;

	@BeforeClass
	public static void start() throws Exception {
		RegistryTest.start();
		// The config is read once here, after RegistryTest.start, and stop restores exactly this
		// text.
		original = new String(Files.readAllBytes(XdsServer.configFile().toPath()), StandardCharsets.UTF_8);
		c1Id = XdsServer.config("id");
		home = XdsServer.config("homeCommunityID");
		remote = new Remote();
		// "down" answers HTTP 500 with plain text, and "child" shares the same array, so a forward
		// to either path fails; paths not in the map get the default Success reply of Remote.
		remote.replies.put("down", new String[] { "500", "text/plain", "down" });
		remote.replies.put("child", remote.replies.get("down"));
		// "bad" answers 200 but with a RegistryResponse of status Failure carrying BUSY, so the
		// forward is reached and still fails.
		remote.replies.put("bad", answer(SOAP12, "<rs:RegistryResponse" + RS + " status=\"" + STATUS + "Failure\">" + BUSY + "</rs:RegistryResponse>"));
		// "p11" answers in SOAP 1.1 (answer gives it text/xml) with one ObjectRef, which the
		// parent query test expects in the result.
		remote.replies.put("p11", answer(SOAP11, "<" + QUERY + "Success\">" + OBJECTS + "<rim:ObjectRef id=\"urn:uuid:from-parent\"/></rim:RegistryObjectList></query:AdhocQueryResponse>"));
		remote.replies.put("ext", answer(SOAP12, "<" + QUERY + "Success\">" + OBJECTS + "<rim:ObjectRef id=\"urn:uuid:from-ext\"/></rim:RegistryObjectList></query:AdhocQueryResponse>"));
		// "parent" answers a query with Failure, BUSY and an empty object list, which the fan-out
		// test expects to turn into PartialSuccess.
		remote.replies.put("parent", answer(SOAP12, "<" + QUERY + "Failure\">" + BUSY + OBJECTS + "</rim:RegistryObjectList></query:AdhocQueryResponse>"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// With a null name, write waits until the C2 page no longer lists URL-Pattern C2, so the
		// next class starts without C2.
		write(original, null);
		try (Connection c = XdsServer.db("xdsreg")) {
			PreparedStatement st = c.prepareStatement("delete from asyncresp where dest like ?");
			// remote.url("%") yields the Remote base plus "%", a LIKE pattern matching every dest
			// on this Remote's port.
			st.setString(1, remote.url("%"));
			st.execute();
		}
		remote.server.stop(0);
	}

	/**
	 * Builds the {status, content type, body} triple read by the Remote handler; SOAP11 gets
	 * text/xml, any other namespace application/soap+xml, both with UTF-8.
	 */
	private static String[] answer(String soap, String body) {
		return new String[] { "200", (SOAP11.equals(soap) ? "text/xml" : "application/soap+xml") + "; charset=UTF-8",
				"<e:Envelope xmlns:e=\"" + soap + "\"><e:Body>" + body + "</e:Body></e:Envelope>" };
	}

	/**
	 * Writes xds.xml as this class found it, with the keys c1 first in C1 (of equal keys the first
	 * counts), a LocalSystem C2 without databases with the keys c2, and the elements more.
	 */
	private static void configure(String c1, String c2, String more) throws Exception {
		// version is raised before use, so the first call names C2 "Fwd C2 1" and each later call
		// a new name.
		String name = "Fwd C2 " + (++version);
		// replaceFirst inserts c1 right after the first LocalSystem start tag, and
		// quoteReplacement keeps any $ or backslash in c1 literal; C2 and more go just before the
		// closing SpiritXDS tag.
		write(original.replaceFirst("(<LocalSystem[^>]*>)", "$1" + Matcher.quoteReplacement(c1)).replace("</SpiritXDS>",
				"<LocalSystem url-pattern=\"C2\" name=\"" + name + "\" id=\"1.2.99\" node=\"localhost\" port=\"8081\" scheme=\"http\">"
						+ "<homeCommunityID>urn:oid:1.2.99.1</homeCommunityID><localDomainID>1.2.99.2</localDomainID>" + c2 + "</LocalSystem>"
						+ more + "</SpiritXDS>"), name);
	}

	/** Writes the config and waits until C2 has the name (null: until C2 is gone). */
	private static void write(String cfg, String name) throws Exception {
		Files.write(XdsServer.configFile().toPath(), cfg.getBytes(StandardCharsets.UTF_8));
		// Up to 100 checks with 100 ms sleeps between them, so about 10 s before giving up.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			String page = XdsServer.http("GET", "C2", null, null)[2];
			// The name is matched with its trailing newline so that waiting for "Fwd C2 1" is not
			// satisfied by "Fwd C2 10".
			if (name == null ? !page.contains("URL-Pattern: C2 ") : page.contains("<td>name</td><td>" + name + "\n"))
				return;
		}
		throw new Exception("config not reloaded");
	}

	/** Writes the config with the next name of C2 (the one before the attribute node); waits for the reload. */
	private static String rename(String cfg) throws Exception {
		String name = "Fwd C2 " + (version + 1);
		// Only the name followed by " node" (the LocalSystem attribute) changes, not a saved child
		// System whose name is followed by parentid. With version 3, "Fwd C2 3" becomes "Fwd C2
		// 4", and the post-increment leaves version at 4 for later configure calls.
		cfg = cfg.replace("name=\"Fwd C2 " + version++ + "\" node", "name=\"" + name + "\" node");
		write(cfg, name);
		return cfg;
	}

	private static String awaitPage(String url, String text, int seconds) throws Exception {
		String page = "";
		// Polls every 200 ms until the text appears or time runs out; the assertion then reports
		// the last page fetched.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !page.contains(text); Thread.sleep(200))
			page = XdsServer.http("GET", url, null, null)[2];
		assertTrue(page, page.contains(text));
		return page;
	}

	/** A submission for C1 (To) of the patient, with the home attribute given and the ReplyTo address. */
	private static String submission(String pid, String homeAttribute, String replyTo) throws Exception {
		// Fills the iti42.xml template, adds an a:To header addressed to C1 before MessageID, and
		// replaces every anonymous address with replyTo. It inserts homeAttribute into each
		// RegistryPackage start tag; an empty string leaves no home attribute.
		return RegistryTest.read("iti42.xml").replace("${documents}", RegistryTest.doc("Doc1", RegistryTest.oid(), "aa11", "11369-6"))
				.replace("${extra}", "").replace("${pid}", pid).replace("${ss}", RegistryTest.oid()).replace("${id}", UUID.randomUUID().toString())
				.replace("<a:MessageID>", "<a:To>" + XdsServer.BASE + "C1</a:To><a:MessageID>").replace(ANONYMOUS, replyTo)
				.replace("<rim:RegistryPackage ", "<rim:RegistryPackage " + homeAttribute);
	}

	private static String query(String pid, String url) throws Exception {
		// Builds a stored query for ObjectRefs of approved entries of the patient, addressed to
		// BASE plus url, with a random message id.
		return RegistryTest.read("query.xml").replace("${action}", "urn:ihe:iti:2007:RegistryStoredQuery").replace("${returnType}", "ObjectRef")
				.replace("${query}", "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d").replace("${slots}",
						"<rim:Slot name=\"$XDSDocumentEntryPatientId\"><rim:ValueList><rim:Value>'" + pid + "'</rim:Value></rim:ValueList></rim:Slot>"
								+ "<rim:Slot name=\"$XDSDocumentEntryStatus\"><rim:ValueList><rim:Value>('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')</rim:Value></rim:ValueList></rim:Slot>")
				.replace("${to}", XdsServer.BASE + url).replace("${id}", UUID.randomUUID().toString());
	}

	private static String[] post(String url, String xml) throws Exception {
		return XdsServer.http("POST", url, "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String id(String xml) {
		// 13 is the length of "<a:MessageID>", so the result is the text between the first
		// MessageID tags.
		return xml.substring(xml.indexOf("<a:MessageID>") + 13, xml.indexOf("</a:MessageID>"));
	}

	/** The column of the resend orders of a message, comma separated, in the order of dest. */
	private static String orders(String column, String messageId) throws Exception {
		try (Connection c = XdsServer.db("xdsreg")) {
			// Sorting by dest makes the joined string deterministic; for example the "child" URL
			// comes before the "down" URL. No rows give an empty string.
			PreparedStatement st = c.prepareStatement("select " + column + " from asyncresp where messID=? order by dest");
			st.setString(1, messageId);
			ResultSet rs = st.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			return sb.toString();
		}
	}

	private static String awaitOrders(String column, String messageId, String value, int seconds) throws Exception {
		String v = null;
		// v starts as null, so the database is queried at least once even when the expected value
		// is the empty string.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !value.equals(v); Thread.sleep(200))
			v = orders(column, messageId);
		assertEquals(value, v);
		return v;
	}

	@Test
	public void submissionIsForwardedAndStoredForResendWhenTheTargetFails() throws Exception {
		// Synchronous forwarding to "up", which gets the default Success reply.
		configure("<forwardSubmitURL>" + remote.url("up") + "</forwardSubmitURL><forwardSubmitAsync>false</forwardSubmitAsync>", "", "");
		String xml = submission(RegistryTest.pid(), "", ANONYMOUS);
		String r = post("C1", xml)[2];
		assertTrue(r, r.contains(STATUS + "Success"));
		String sent = remote.await("POST /up", id(xml), 10);
		// The forwarded copy is readdressed to the target and its RegistryPackage carries C1's
		// homeCommunityID as home.
		assertTrue(sent, sent.contains("<a:To>" + remote.url("up") + "</a:To>") && sent.contains("home=\"" + home + "\""));

		configure("<forwardSubmitURL>" + remote.url("down") + "</forwardSubmitURL><forwardSubmitAsync>false</forwardSubmitAsync>", "", "");
		xml = submission(RegistryTest.pid(), "", ANONYMOUS);
		assertTrue(post("C1", xml)[2].contains(STATUS + "Success"));
		// The client still gets Success from a failed synchronous forward, and one resend order to
		// "down" is kept.
		assertEquals(remote.url("down"), orders("dest", id(xml)));
	}

	@Test
	public void asyncReplyGoesToReplyToAndStoredForwardsAreResentByTheThread() throws Exception {
		configure("<forwardSubmitURL>" + remote.url("up") + "</forwardSubmitURL><forwardSubmitAsync>true</forwardSubmitAsync>"
				+ "<startASYNCService>true</startASYNCService>", "", "");
		String ok = submission(RegistryTest.pid(), "", remote.url("reply"));
		// A non-anonymous ReplyTo gives 202 at once; the actual RegistryResponse arrives later at
		// /reply, related to the request's MessageID.
		assertEquals("202", post("C1", ok)[0]);
		String reply = remote.await("POST /reply", id(ok), 10);
		assertTrue(reply, reply.contains(STATUS + "Success") && reply.contains("<RelatesTo xmlns=\"http://www.w3.org/2005/08/addressing\">" + id(ok) + "<"));
		// With async forwarding the order for "up" is already in asyncresp when the reply has
		// arrived, before the resend thread handles it.
		assertEquals(remote.url("up"), orders("dest", id(ok)));

		configure("<forwardSubmitURL>" + remote.url("bad") + "</forwardSubmitURL><forwardSubmitAsync>true</forwardSubmitAsync>"
				+ "<startASYNCService>true</startASYNCService>", "", "");
		String bad = submission(RegistryTest.pid(), "", ANONYMOUS);
		// The ReplyTo is anonymous here, so the response comes back in the HTTP reply.
		assertTrue(post("C1", bad)[2].contains(STATUS + "Success"));
		// the thread starts polling 120 s after the start, then every asyncDelay (18) s
		String sent = remote.await("POST /up", id(ok), 200);
		assertTrue(sent, sent.contains("<a:ReplyTo><a:Address>" + ANONYMOUS)); // the target answers this node, not the client
		// Once "up" has accepted the resend, its order row is removed.
		awaitOrders("dest", id(ok), "", 10);
		remote.await("POST /bad", id(bad), 40);
		// A target that answers with Failure keeps the order, with errstat 1 and the registry
		// error in errmess.
		awaitOrders("errstat", id(bad), "1", 10);
		assertTrue(orders("errmess", id(bad)).contains("XDSRegistryBusy"));
	}

	/** Announces systems to C1 as a child node does: gzip, base64, URL-encoded, in headers TS0, TS1, ... of 20 characters. */
	private static void announce(String systems) throws Exception {
		// The gzip stream is closed before the bytes are taken, so the trailer is written.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(b)) {
			z.write(("<root>" + systems + "</root>").getBytes(StandardCharsets.UTF_8));
		}
		String mess = URLEncoder.encode(Base64.getEncoder().encodeToString(b.toByteArray()), "UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(XdsServer.BASE + "C1").openConnection();
		// Splits the encoded string into 20-character headers; a 45-character string gives TS0
		// (0-19), TS1 (20-39) and TS2 (40-44). URL-encoding keeps the base64 characters +, / and =
		// intact in header values.
		for (int i = 0; i * 20 < mess.length(); i++)
			con.setRequestProperty("TS" + i, mess.substring(i * 20, Math.min(mess.length(), i * 20 + 20)));
		// getResponseCode sends the request, a GET by default, carrying the TS headers.
		assertEquals(200, con.getResponseCode());
	}

	@Test
	public void announcedForwardSystemGetsOnlyFreshSubmissionsOfItsDomain() throws Exception {
		configure("<forwardSubmitURL>" + remote.url("down") + "</forwardSubmitURL><forwardSubmitAsync>true</forwardSubmitAsync>", "", "");
		// Announces a system of type 7 whose query and retrieve URLs point at the failing "child"
		// path, so each forward to it leaves a resend order.
		announce("<System type=\"7\" name=\"Fwd F\" id=\"1.2.97\" home=\"urn:oid:1.2.97.1\" domain=\"1.2.97.2\" queryurl=\"" + remote.url("child")
				+ "\" retrieveurl=\"" + remote.url("child") + "\"/>");
		// The patient id is in the announced system's domain 1.2.97.2.
		String pid = "f1^^^&amp;1.2.97.2&amp;ISO";
		// fresh has no home, relayed already carries the announced system's home, and mine carries
		// C1's own home.
		String fresh = submission(pid, "", ANONYMOUS), relayed = submission(pid, "home=\"urn:oid:1.2.97.1\" ", ANONYMOUS);
		String mine = submission(pid, "home=\"" + home + "\" ", ANONYMOUS);
		for (String xml : new String[] { fresh, relayed, mine }) {
			String r = post("C1", xml)[2];
			assertTrue(r, r.contains(STATUS + "Success"));
		}
		// Only the fresh submission goes to both the announced system and forwardSubmitURL. The
		// relayed one is not sent back to its home system, and one with C1's home is not forwarded
		// at all.
		assertEquals(remote.url("child") + "," + remote.url("down"), orders("dest", id(fresh)));
		assertEquals(remote.url("down"), orders("dest", id(relayed)));
		assertEquals("", orders("dest", id(mine)));
	}

	@Test
	public void queryOfAForeignDomainIsAnsweredByTheParentAlsoInSoap11() throws Exception {
		configure("<parent>" + remote.url("p11") + "</parent>", "", "");
		// Turns the SOAP 1.2 query into SOAP 1.1 by swapping the namespace and dropping
		// mustUnderstand. Domain 9.8.7 is not C1's, so the query has to go to the parent.
		String xml = query("9^^^&amp;9.8.7&amp;ISO", "C1").replace(SOAP12, SOAP11).replace(" s:mustUnderstand=\"1\"", "");
		String r = XdsServer.http("POST", "C1", "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8))[2];
		// The result comes from the SOAP 1.1 "p11" reply of the parent.
		assertTrue(r, r.contains(STATUS + "Success") && r.contains("urn:uuid:from-parent"));
	}

	@Test
	public void childAnnouncesItselfToItsParentWhichSavesAndDropsIt() throws Exception {
		// Here C2 is the child, with C1 as its parent.
		configure("", "<parent>" + XdsServer.BASE + "C1</parent>", "");
		// The line C1's status page shows for the announced child C2 under its current name.
		String child = "System[type=3 name=Fwd C2 " + version + " id=1.2.99 parent=" + c1Id + " query=" + XdsServer.BASE + "C2 retrieve="
				+ XdsServer.BASE + "C2 home=urn:oid:1.2.99.1 domain=1.2.99.2 ";
		awaitPage("C1", child, 75); // the thread DispatchCfgManager announces every 60 s
		ConfigManager.getInstance().writeConfig(); // what the shutdown hook does
		// writeConfig writes the running config to xds.xml.save beside xds.xml.
		File saved = new File(XdsServer.configFile() + ".save");
		String save = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The saved child carries its attributes in alphabetical order, with empty filter and
		// repuid.
		assertTrue(save, save.contains("<childs>") && save.contains("<System domain=\"1.2.99.2\" filter=\"\" home=\"urn:oid:1.2.99.1\" id=\"1.2.99\" name=\"Fwd C2 "
				+ version + "\" parentid=\"" + c1Id + "\" queryurl=\"" + XdsServer.BASE + "C2\" repuid=\"\" retrieveurl=\"" + XdsServer.BASE + "C2\" type=\"3\"/>"));

		// the saved file read as xds.xml gives the same child; without its parent C2 tells C1 to forget it
		save = rename(save);
		// The saved file reloaded as the config still lists the child on C1.
		assertTrue(XdsServer.http("GET", "C1", null, null)[2].contains(child));
		rename(save.replace("<parent>" + XdsServer.BASE + "C1</parent>", ""));
		// After C2 drops its parent, C1 keeps the child entry but with empty query, retrieve, home
		// and domain.
		awaitPage("C1", " id=1.2.99 parent=" + c1Id + " query= retrieve= home= domain= ", 10);
		ConfigManager.getInstance().writeConfig();
		save = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// An entry emptied this way is no longer written to the save file.
		assertTrue(save, !save.contains("<System domain=\"1.2.99.2\""));
	}

	@Test
	public void queryWithoutLocalRegistryIsSplitOverTheLinkedPatients() throws Exception {
		// C2 has no registry of its own, the failing "parent" as parent, and one external system
		// in a domain whose queries go to "ext".
		configure("", "<parent>" + remote.url("parent") + "</parent>", "<externalSystems><System name=\"Ext A\" id=\"1.2.98\" "
				+ "domain=\"1.4.40.3.10.10.10.22.20131017154442271.3277\" queryurl=\"" + remote.url("ext") + "\"/></externalSystems>");
		// Queries C2 for a patient in C2's own domain, so the answer is built from the linked ids
		// only.
		String r = post("C2", query("7^^^&amp;1.2.99.2&amp;ISO", "C2"))[2];
		// The ext success and the parent busy failure are merged into PartialSuccess, which keeps
		// both the ext ObjectRef and the error code.
		assertTrue(r, r.contains("status=\"urn:ihe:iti:2007:ResponseStatusType:PartialSuccess\"") && r.contains("urn:uuid:from-ext")
				&& r.contains("XDSRegistryBusy"));
		// the linked ids of PatManager: one of the external system's domain, one of no known system
		remote.await("POST /ext", "'1234^^^&amp;1.4.40.3.10.10.10.22.20131017154442271.3277&amp;ISO'", 1);
		remote.await("POST /parent", "'44^^^&amp;1.3.6.1.4.1.21998.10.10.10.19.20131024125513171.32770&amp;ISO'", 1);
	}

	/** A remote system: keeps each request ("METHOD /path", body) and answers by path, by default with RegistryResponse Success. */
	static class Remote {
		final HttpServer server;
		/**
		 * replies is read by the server's handler thread and written by the test thread, hence a
		 * ConcurrentHashMap.
		 */
		final Map<String, String[]> replies = new ConcurrentHashMap<String, String[]>();
		/**
		 * got is appended to by the handler while await iterates over it; CopyOnWriteArrayList
		 * lets both happen without locking.
		 */
		final List<String[]> got = new CopyOnWriteArrayList<String[]>();

		Remote() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				byte[] buf = new byte[8192];
				// Reads the whole request body before answering, so even a failing reply still
				// records the full request.
				for (int n; (n = in.read(buf)) > 0;)
					body.write(buf, 0, n);
				got.add(new String[] { ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), new String(body.toByteArray(), StandardCharsets.UTF_8) });
				// The reply key is the path without its leading slash, for example "/up" looks up
				// "up".
				String[] r = replies.get(ex.getRequestURI().getPath().substring(1));
				if (r == null)
					r = answer(SOAP12, "<rs:RegistryResponse" + RS + " status=\"" + STATUS + "Success\"/>");
				byte[] b = r[2].getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", r[1]);
				// The declared length matches the body bytes exactly, so the response uses a fixed
				// length.
				ex.sendResponseHeaders(Integer.parseInt(r[0]), b.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(b);
				}
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
		}

		/** The body of the first request of this kind containing the text, waiting at most the seconds. */
		String await(String request, String text, int seconds) throws Exception {
			// Polls every 100 ms and returns the first recorded body of that method and path
			// containing the text; after the deadline it fails with an AssertionError.
			for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
				for (String[] r : got)
					if (r[0].equals(request) && r[1].contains(text))
						return r[1];
			throw new AssertionError("no " + request + " with " + text);
		}
	}
}

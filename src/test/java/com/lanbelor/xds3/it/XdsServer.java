package com.lanbelor.xds3.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app once per test run as the program runs it: the same web.xml and jetty-env.xml,
 * context /XDS3 on port 8081 (the port the generated xds.xml names), a fresh config directory, and
 * the project's MariaDB with emptied databases.
 */
public class XdsServer {
	public static final String BASE = "http://localhost:8081/XDS3/";
	public static final String DB = "jdbc:mysql://127.0.0.1:3307/";
	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		try (Connection c = DriverManager.getConnection(DB, "xds", "xds")) {
			for (String db : new String[] { "xdsreg", "xdsrep" }) {
				c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
				c.createStatement().execute("CREATE DATABASE " + db);
			}
		}
		File cfg = Files.createTempDirectory("spiritCfg").toFile();
		System.setProperty("spiritCfgDir", cfg.getPath());
		System.setProperty("xdsLogDir", "target/logs");
		System.setProperty("watchDogInterval", "200");
		server = new Server(8081);
		WebAppContext app = new WebAppContext("src/main/webapp", "/XDS3");
		app.setParentLoaderPriority(true);
		app.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration",
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
		server.setHandler(app);
		server.start();
		if (app.getUnavailableException() != null)
			throw new Exception(app.getUnavailableException());
	}

	/** The generated config file of this run. */
	public static File configFile() {
		return new File(System.getProperty("spiritCfgDir"), "xds/xds.xml");
	}

	/** The value of a key of the LocalSystem C1 as the status page shows it. */
	public static String config(String key) throws Exception {
		String page = http("GET", "C1", null, null)[2];
		int i = page.indexOf("<td>" + key + "</td><td>");
		if (i < 0)
			throw new Exception("not on the status page: " + key);
		i += key.length() + 13;
		return page.substring(i, page.indexOf('\n', i)).trim();
	}

	/**
	 * Sets one key of the LocalSystem C1 in xds.xml (replacing or adding the element; a null value
	 * removes it) and waits until the running program has reloaded it.
	 */
	public static synchronized void setConfig(String key, String value) throws Exception {
		File f = configFile();
		String cfg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		String element = value == null ? "" : "<" + key + ">" + value + "</" + key + ">";
		String replaced = cfg.replaceAll("<" + key + ">[^<]*</" + key + ">", java.util.regex.Matcher.quoteReplacement(element));
		if (replaced.equals(cfg) && value != null)
			replaced = cfg.replace("</LocalSystem>", "  " + element + "\n  </LocalSystem>");
		Files.write(f.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 100; i++) {
			String page = http("GET", "C1", null, null)[2];
			if (value == null ? !page.contains("<td>" + key + "</td>") : page.contains("<td>" + key + "</td><td>" + value + "\n"))
				return;
			Thread.sleep(100);
		}
		throw new Exception("config not reloaded: " + key);
	}

	public static Connection db(String name) throws Exception {
		return DriverManager.getConnection(DB + name, "xds", "xds");
	}

	/** Sends a request; returns {status, content type, body}. */
	public static String[] http(String method, String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url.startsWith("http") ? url : BASE + url).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
		}
		return new String[] { Integer.toString(status), con.getContentType(), new String(b.toByteArray(), StandardCharsets.UTF_8) };
	}

	/** A SOAP 1.2 request for the resource, whose text may hold ${id} for a fresh message id. */
	public static String[] soap(String url, String resource) throws Exception {
		String xml = new String(Files.readAllBytes(new File("src/test/resources/" + resource).toPath()), StandardCharsets.UTF_8);
		xml = xml.replace("${id}", java.util.UUID.randomUUID().toString());
		return http("POST", url, "application/soap+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}

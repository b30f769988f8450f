package com.lanbelor.xds.srv.tools.log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Named logger. Lines go into the log that STLTool opened for the current thread (one block per
 * request, init or daemon run, written to the day file when the log is closed), or straight to the
 * day file when no log is open. The day file is <code>${xdsLogDir:-logs}/xds-yyyyMMdd.log</code>;
 * the level threshold is the system property xdsLogLevel (DEBUG, INFO, WARN, ERROR, FATAL; default DEBUG).
 */
public class SysOut {
	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
	private static final HashMap<String, SysOut> instances = new HashMap<String, SysOut>();
	private static final ThreadLocal<ThreadLog> current = new ThreadLocal<ThreadLog>();
	private static int threshold = _level(System.getProperty("xdsLogLevel", "DEBUG"));

	private final String name;

	/** The log of one thread between STLTool.create*Log and closeLog. */
	static class ThreadLog {
		final String title;
		final StringBuilder buf = new StringBuilder();
		final Deque<Object[]> parts = new ArrayDeque<Object[]>();
		final LinkedHashSet<String> index = new LinkedHashSet<String>();

		ThreadLog(String title) {
			this.title = title;
		}
	}

	private SysOut(String name) {
		this.name = name;
	}

	public static synchronized SysOut getInstance(String name) {
		SysOut s = instances.get(name);
		if (s == null) {
			s = new SysOut(name);
			instances.put(name, s);
		}
		return s;
	}

	private static int _level(String l) {
		for (int i = 0; i < LEVELS.length; i++)
			if (LEVELS[i].equalsIgnoreCase(l))
				return i;
		return 0;
	}

	/** Opens the log of the current thread (called by STLTool); a log still open is written out first. */
	public static void open(String title) {
		close();
		current.set(new ThreadLog(title));
		current.get().buf.append("==== start " + title + " [" + Thread.currentThread().getName() + "] " + _now() + "\n");
	}

	/** Writes the block of the current thread to the day file; nothing happens when none is open. */
	static void close() {
		ThreadLog tl = current.get();
		if (tl == null)
			return;
		current.remove();
		if (!tl.index.isEmpty())
			tl.buf.append("index: ").append(tl.index).append('\n');
		tl.buf.append("==== end ").append(tl.title).append(' ').append(_now()).append('\n');
		_write(tl.buf.toString());
	}

	private static String _now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	private static synchronized void _write(String text) {
		String dir = System.getProperty("xdsLogDir", "logs");
		new java.io.File(dir).mkdirs();
		String file = dir + "/xds-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.print(text);
		}
	}

	private void _log(int level, String msg, Throwable t) {
		if (level < threshold)
			return;
		ThreadLog tl = current.get();
		StringBuilder sb = new StringBuilder(_now()).append(' ').append(LEVELS[level]).append(" [").append(name).append("] ");
		if (tl != null)
			for (int i = 0; i < tl.parts.size(); i++)
				sb.append("  ");
		sb.append(msg).append('\n');
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		if (level >= 3)
			System.err.print(sb);
		if (tl != null)
			tl.buf.append(sb);
		else
			_write(sb.toString());
	}

	public void debug(String msg) {
		_log(0, msg, null);
	}

	public void debug(Object o) {
		if (o instanceof Throwable)
			_log(0, o.toString(), (Throwable) o);
		else
			_log(0, String.valueOf(o), null);
	}

	public void debug(String msg, Exception e) {
		_log(0, msg, e);
	}

	public void debugSQL(String sql) {
		_log(0, "SQL: " + sql, null);
	}

	public void info(String msg) {
		_log(1, msg, null);
	}

	public void warn(String msg) {
		_log(2, msg, null);
	}

	public void error(String msg) {
		_log(3, msg, null);
	}

	public void error(Throwable t) {
		_log(3, String.valueOf(t), t);
	}

	public void error(String msg, Exception e) {
		_log(3, msg, e);
	}

	public void fatal(String msg) {
		_log(4, msg, null);
	}

	public void fatal(String msg, Exception e) {
		_log(4, msg, e);
	}

	/** Starts a nested, timed part of the current log. */
	public void startPart(Class<?> caller, String label) {
		String part = (caller == null ? "" : caller.getSimpleName() + ".") + label;
		_log(0, "> " + part, null);
		ThreadLog tl = current.get();
		if (tl != null)
			tl.parts.push(new Object[] { part, Long.valueOf(System.currentTimeMillis()) });
	}

	/** Ends the innermost part; a stop without a start is ignored. */
	public void stopPart() {
		ThreadLog tl = current.get();
		if (tl == null || tl.parts.isEmpty())
			return;
		Object[] p = tl.parts.pop();
		_log(0, "< " + p[0] + " (" + (System.currentTimeMillis() - ((Long) p[1]).longValue()) + " ms)", null);
	}

	public void logSoap(org.w3c.dom.Element e) {
		if (threshold == 0)
			_log(0, "SOAP:\n" + _toString(e), null);
	}

	public void logRequestSoap(SOAPMessage msg) {
		_logMessage("request", msg);
	}

	public void logRequestSoap(byte[] b) {
		if (threshold == 0 && b != null)
			_log(0, "request:\n" + new String(b, StandardCharsets.UTF_8), null);
	}

	public void logResponseSoap(SOAPMessage msg) {
		_logMessage("response", msg);
	}

	public void logResponseSoap(byte[] b) {
		if (threshold == 0 && b != null)
			_log(0, "response:\n" + new String(b, StandardCharsets.UTF_8), null);
	}

	/** Logs the envelope only, so the message (and its attachments) stays untouched. */
	private void _logMessage(String what, SOAPMessage msg) {
		if (threshold > 0 || msg == null)
			return;
		try {
			_log(0, what + " (" + msg.countAttachments() + " attachments):\n" + _toString(msg.getSOAPPart().getEnvelope()), null);
		} catch (Exception e) {
			_log(0, what + ": not printable " + e, null);
		}
	}

	private static String _toString(Node n) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(n), new StreamResult(out));
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return String.valueOf(n);
		}
	}

	/** Adds a search key (patient id, uniqueId, ...) to the current request's log. */
	public void addIndex(String key) {
		ThreadLog tl = current.get();
		if (tl != null && key != null)
			tl.index.add(key);
	}

	/** Adds a free-text search key (authorPerson, authorInstitution). */
	public void addIndexText(String text) {
		addIndex(text);
	}

	public void closeLog() {
		close();
	}
}

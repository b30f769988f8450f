package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * HL7 v2 patient feed receiver: an MLLP listener on the port of the system property hl7v2Port
 * (default 2575), started with the first listener. Handles ADT A01/A04/A05/A08 (admit and create
 * the patient), A40 (merge, MRG-1 into PID-3) and A24 (link: the second PID's ids are replaced by
 * the first PID's ids). The XDS patient id of a PID is the first PID-3 repetition whose assigning
 * authority the listener accepts in startHLv2Transaction; the first other repetition is the
 * source patient id. Each message is answered with an ACK (AA, AE on failure, AR when unsupported).
 */
public class HL7tool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private static final List<HL7toollistener> listeners = new CopyOnWriteArrayList<HL7toollistener>();
	private static ServerSocket server = null;

	/** Registers l; the first call opens the port (an IOException if that fails). */
	public static synchronized void addHL7Listener(HL7toollistener l) throws IOException {
		if (server == null) {
			int port = Integer.parseInt(System.getProperty("hl7v2Port", "2575"));
			server = new ServerSocket(port);
			Thread t = new Thread("HL7v2_" + port) {
				public void run() {
					_accept();
				}
			};
			t.setDaemon(true);
			t.start();
			sysLog.debug("HL7v2 listener on port " + port);
		}
		listeners.add(l);
	}

	private static void _accept() {
		while (true) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread("HL7v2_" + s.getRemoteSocketAddress()) {
					public void run() {
						_serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				sysLog.error(e);
				return;
			}
		}
	}

	/** Reads MLLP frames (0x0B message 0x1C 0x0D) until the peer closes, answering each. */
	private static void _serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != 0x0b) {
					continue;
				}
				ByteArrayOutputStream msg = new ByteArrayOutputStream();
				while ((b = in.read()) != -1 && b != 0x1c) {
					msg.write(b);
				}
				if (b == -1) {
					break;
				}
				in.read(); // 0x0d
				String ack;
				try {
					STLTool.createDaemonLog("HL7v2", "message");
					ack = handleMessage(new String(msg.toByteArray(), StandardCharsets.ISO_8859_1));
				} finally {
					STLTool.closeLog();
				}
				out.write(0x0b);
				out.write(ack.getBytes(StandardCharsets.ISO_8859_1));
				out.write(0x1c);
				out.write(0x0d);
				out.flush();
			}
		} catch (Exception e) {
			sysLog.error(e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Processes one HL7 v2 message with every listener and returns the ACK message. */
	static String handleMessage(String message) {
		String[] segs = message.split("[\r\n]+");
		if (segs.length == 0 || !segs[0].startsWith("MSH") || segs[0].length() < 8) {
			sysLog.error("HL7v2: no MSH segment");
			return _ack(new String[12], "", "AR", "No MSH segment");
		}
		char fs = segs[0].charAt(3);
		String enc = segs[0].substring(4, 8); // component, repetition, escape, subcomponent
		String[] msh = _fields(segs[0], fs, 12);
		String[] type = msh[8].split(Pattern.quote(enc.substring(0, 1)));
		String event = type.length > 1 ? type[1] : "";
		List<String[]> pids = new ArrayList<String[]>();
		String[] mrg = null;
		for (int i = 1; i < segs.length; i++) {
			if (segs[i].startsWith("PID" + fs)) {
				pids.add(_fields(segs[i], fs, 4));
			} else if (segs[i].startsWith("MRG" + fs) && mrg == null) {
				mrg = _fields(segs[i], fs, 2);
			}
		}
		sysLog.debug("HL7v2 " + msh[8] + " control id " + msh[9]);
		boolean admit = "A01".equals(event) || "A04".equals(event) || "A05".equals(event) || "A08".equals(event);
		if (!admit && !"A40".equals(event) && !"A24".equals(event)) {
			return _ack(msh, event, "AR", "Unsupported event " + msh[8]);
		}
		try {
			if (pids.isEmpty() || ("A40".equals(event) && mrg == null) || ("A24".equals(event) && pids.size() < 2)) {
				throw new Exception("Missing PID or MRG segment");
			}
			List<String[]> ids = _ids(pids.get(0)[3], enc);
			for (HL7toollistener l : listeners) {
				// the first id of a domain the listener serves is the XDS patient id
				Object userarg = null;
				String[] xad = null;
				Exception last = new Exception("No patient id with assigning authority in PID-3");
				for (String[] id : ids) {
					try {
						userarg = l.startHLv2Transaction(id[1]);
						xad = id;
						break;
					} catch (Exception e) {
						last = e;
					}
				}
				if (xad == null) {
					throw last;
				}
				try {
					String source = _other(ids, xad);
					l.HL7AdmitPatientEvent(userarg, xad[0]);
					if (admit) {
						l.HL7CreatePatientEvent(userarg, xad[0], source);
					} else if ("A40".equals(event)) {
						l.HL7MergePatientEvent(userarg, xad[0], _sameDomain(_ids(mrg[1], enc), xad[1])[0]);
					} else {
						List<String[]> oldIds = _ids(pids.get(1)[3], enc);
						String[] oldXad = _sameDomain(oldIds, xad[1]);
						l.HL7LinkLocalPatientEvent(userarg, xad[0], source, oldXad[0], _other(oldIds, oldXad));
					}
					l.stopHLv2Transaaction(userarg);
				} catch (Exception e) {
					l.stopFailedHLv2Transaaction(userarg, e);
					throw e;
				}
			}
			return _ack(msh, event, "AA", null);
		} catch (Exception e) {
			sysLog.error("HL7v2 " + msh[8] + " failed", e);
			return _ack(msh, event, "AE", String.valueOf(e.getMessage()));
		}
	}

	/** Fields of a segment, f[n] being field n (for MSH: f[n] is MSH-(n+1)), at least min+1 entries. */
	private static String[] _fields(String seg, char fs, int min) {
		String[] f = seg.split(Pattern.quote(String.valueOf(fs)), -1);
		if (f.length > min) {
			return f;
		}
		String[] r = new String[min + 1];
		for (int i = 0; i < r.length; i++) {
			r[i] = i < f.length ? f[i] : "";
		}
		return r;
	}

	/**
	 * The repetitions of a CX field with an assigning authority, each as {XDS form
	 * "id^^^&amp;oid&amp;ISO" and the oid}, or {"id^^^namespace", namespace} when it has no universal id.
	 */
	private static List<String[]> _ids(String field, String enc) {
		List<String[]> ids = new ArrayList<String[]>();
		for (String rep : field.split(Pattern.quote(enc.substring(1, 2)))) {
			String[] c = rep.split(Pattern.quote(enc.substring(0, 1)), -1);
			if (c.length < 4 || c[0].length() == 0 || c[3].length() == 0) {
				continue;
			}
			String[] hd = c[3].split(Pattern.quote(enc.substring(3, 4)), -1);
			String ns = hd[0];
			String oid = hd.length > 1 ? hd[1] : "";
			String oidType = hd.length > 2 ? hd[2] : "";
			if (oid.length() != 0) {
				ids.add(new String[] { c[0] + "^^^&" + oid + "&" + oidType, oid });
			} else {
				ids.add(new String[] { c[0] + "^^^" + ns, ns });
			}
		}
		return ids;
	}

	/** The first id other than xad, or null. */
	private static String _other(List<String[]> ids, String[] xad) {
		for (String[] id : ids) {
			if (id != xad) {
				return id[0];
			}
		}
		return null;
	}

	private static String[] _sameDomain(List<String[]> ids, String domain) throws Exception {
		for (String[] id : ids) {
			if (id[1].equals(domain)) {
				return id;
			}
		}
		throw new Exception("No prior patient id of domain " + domain);
	}

	private static String _ack(String[] msh, String event, String code, String text) {
		for (int i = 0; i < msh.length; i++) {
			if (msh[i] == null) {
				msh[i] = "";
			}
		}
		StringBuilder sb = new StringBuilder("MSH|^~\\&|");
		sb.append(msh[4]).append('|').append(msh[5]).append('|').append(msh[2]).append('|').append(msh[3]).append('|');
		sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("||ACK^").append(event);
		sb.append('|').append(System.currentTimeMillis()).append('|');
		sb.append(msh[10].length() != 0 ? msh[10] : "P").append('|').append(msh[11].length() != 0 ? msh[11] : "2.5");
		sb.append("\rMSA|").append(code).append('|').append(msh[9]);
		if (text != null) {
			sb.append('|').append(text.replaceAll("[|^~\\\\&\r\n]", " "));
		}
		sb.append('\r');
		return sb.toString();
	}
}

package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * The library's own list of admitted XDS patient ids (fed by the HL7 v2 patient feed and the
 * admit requests), one id a line in the file named by the system property xdsPatientFile
 * (default ${spiritCfgDir:-spiritCfg}/xds/xdspatients.txt). The registry consults it for
 * patients missing from its own xdspat table.
 */
public class XDSPATtool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private static HashSet<String> patients = null;

	/** Throws when the patient was never admitted. */
	public static synchronized void checkXDSPatient(String patID) throws Exception {
		if (patID == null || !_patients().contains(patID)) {
			throw new Exception("Unknown XDS patient: " + patID);
		}
	}

	/** Admits the patient (id as "id^^^&amp;oid&amp;ISO"); an id admitted before is kept once. */
	public static synchronized void admitXDSPatient(String xadPid) throws Exception {
		if (xadPid == null || xadPid.length() == 0) {
			throw new Exception("admitXDSPatient: missing patient id");
		}
		if (_patients().contains(xadPid)) {
			return;
		}
		File f = _file();
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
		try {
			w.write(xadPid + "\n");
		} finally {
			w.close();
		}
		patients.add(xadPid);
		sysLog.debug("XDSPATtool: admitted " + xadPid);
	}

	private static File _file() {
		return new File(System.getProperty("xdsPatientFile",
				System.getProperty("spiritCfgDir", "spiritCfg") + File.separator + "xds" + File.separator + "xdspatients.txt"));
	}

	private static HashSet<String> _patients() throws IOException {
		if (patients == null) {
			HashSet<String> set = new HashSet<String>();
			File f = _file();
			if (f.exists()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = r.readLine()) != null) {
						if (line.length() != 0) {
							set.add(line);
						}
					}
				} finally {
					r.close();
				}
			}
			patients = set;
		}
		return patients;
	}
}

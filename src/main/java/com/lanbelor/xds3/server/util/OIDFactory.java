package com.lanbelor.xds3.server.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Creates unique OIDs: root + "." + milliseconds at start + "." + a running number. The default
 * root is the system properties oidroot (1.3.6.1.4.1) and oidorg (21998), as ConfigWriter uses them.
 */
public class OIDFactory {
	private static final OIDFactory instance = new OIDFactory();
	private static final Pattern OID = Pattern.compile("(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))+");
	private final String start = Long.toString(System.currentTimeMillis());
	private final AtomicLong counter = new AtomicLong();

	private OIDFactory() {
	}

	public static OIDFactory getInstance() {
		return instance;
	}

	public String newOID() {
		return newOID(System.getProperty("oidroot", "1.3.6.1.4.1") + "." + System.getProperty("oidorg", "21998"));
	}

	public String newOID(String root) {
		return root + "." + start + "." + counter.incrementAndGet();
	}

	public boolean isValidOID(String oid) {
		return oid != null && OID.matcher(oid).matches();
	}
}

package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds3.srv.base.dispatch.xds;

import java.io.PrintWriter;
import java.net.InetAddress;

/**
 * Hardware key and version lines of the HTML status page.
 */
public class HTMLInfo {

	/** Short id of this host: the hex hash of its name, "unknown" if it has none. */
	public static String getHardwareKey() {
		try {
			return Integer.toHexString(InetAddress.getLocalHost().getHostName().hashCode()).toUpperCase();
		} catch (Exception e) {
			return "unknown";
		}
	}

	public static void printHardwareKeyAndVersion(PrintWriter out) {
		out.println("<p>hardware key: " + getHardwareKey() + "<br/>version: " + xds.XDSVersion + "</p>");
	}
}

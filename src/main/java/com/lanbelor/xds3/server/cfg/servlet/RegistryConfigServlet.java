/*
 * Configuration subclass whose isRegistry always returns true, unlike the repository variant.
 */
package com.lanbelor.xds3.server.cfg.servlet;

public class RegistryConfigServlet extends ConfigServlet {

	public boolean isRegistry() {
		return true;
	}

}

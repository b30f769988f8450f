/*
 * Configuration subclass whose isRegistry always returns false, unlike the registry variant.
 */
package com.lanbelor.xds3.server.cfg.servlet;

public class RepositoryConfigServlet extends ConfigServlet {

	public boolean isRegistry() {
		return false;
	}

}

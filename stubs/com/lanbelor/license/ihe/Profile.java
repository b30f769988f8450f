// Stand-in for the outside licence-check library (com.lanbelor.license), written from its caller XdsSOAPServlet.
package com.lanbelor.license.ihe;

/** Licensed IHE profile. */
public enum Profile {
	XDS_b
}

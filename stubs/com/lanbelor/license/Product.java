// Stand-in for the outside licence-check library (com.lanbelor.license), written from its caller XdsSOAPServlet.
package com.lanbelor.license;

/** Licensed product. */
public enum Product {
	EHR
}

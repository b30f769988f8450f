// Stand-in for the outside licence-check library (com.lanbelor.license), written from its caller XdsSOAPServlet.
package com.lanbelor.license;

/** Result of a licence check. */
public enum ValidationStatus {
	VALID, NOT_LICENSED;

	public boolean isActivated() {
		return this == VALID;
	}
}

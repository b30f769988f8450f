package com.lanbelor.xds3.server.ebxml.uuid;

/**
 * A random UUID; toString gives the canonical 36-character form.
 */
public class UUID {
	private final java.util.UUID uuid;

	UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public String toString() {
		return uuid.toString();
	}
}

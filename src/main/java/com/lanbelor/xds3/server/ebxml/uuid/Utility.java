package com.lanbelor.xds3.server.ebxml.uuid;

/**
 * Registry ids: "urn:uuid:" followed by a UUID.
 */
public class Utility {
	private static final Utility instance = new Utility();

	public static Utility getInstance() {
		return instance;
	}

	public String createId() {
		return "urn:uuid:" + UUIDFactory.getInstance().newUUID();
	}

	/** True for a "urn:uuid:" id with a well-formed UUID; such ids are kept as they are. */
	public boolean isValidRegistryId(String id) {
		if (id == null || !id.startsWith("urn:uuid:") || id.length() != 45)
			return false;
		try {
			java.util.UUID.fromString(id.substring(9));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}

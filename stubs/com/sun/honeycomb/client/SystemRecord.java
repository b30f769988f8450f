// Stand-in for the storage appliance client library (com.sun.honeycomb.client), written from its caller SunStoreData.
package com.sun.honeycomb.client;

/** What the archive recorded for a stored object. */
public class SystemRecord {
	private final ObjectIdentifier oid;

	SystemRecord(ObjectIdentifier oid) {
		this.oid = oid;
	}

	public ObjectIdentifier getObjectIdentifier() {
		return oid;
	}
}

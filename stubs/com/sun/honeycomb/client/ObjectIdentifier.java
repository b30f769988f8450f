// Stand-in for the storage appliance client library (com.sun.honeycomb.client), written from its caller SunStoreData.
package com.sun.honeycomb.client;

/** Id of a stored object. */
public class ObjectIdentifier {
	private final String id;

	public ObjectIdentifier(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}

/*
 * One shared instance wraps each java.util.UUID.randomUUID() result in this package's UUID type.
 */
package com.lanbelor.xds3.server.ebxml.uuid;

/**
 * Thread-safe source of random UUIDs.
 */
public class UUIDFactory {
	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final UUIDFactory instance = new UUIDFactory();

	public static UUIDFactory getInstance() {
		return instance;
	}

	public UUID newUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}
}

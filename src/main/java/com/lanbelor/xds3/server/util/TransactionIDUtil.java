/*
 * Returns the caller's transaction ID unchanged, or a string from a new UUID made by one shared
 * factory when none is given; main prints three such generated IDs.
 */
package com.lanbelor.xds3.server.util;

import com.lanbelor.xds3.server.ebxml.uuid.UUID;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;

public class TransactionIDUtil {

	private static UUIDFactory uf = UUIDFactory.getInstance();
	
	public static String createTransactionID(String transactionID) {
		// An empty string counts as missing, so both null and "" get a new ID.
		if (transactionID == null || transactionID.length() == 0) {
			UUID uuid = uf.newUUID();
			transactionID = uuid.toString();
		}
		return transactionID;
	}
	
	public static void main(String[] args) {
		
		System.out.println(TransactionIDUtil.createTransactionID(null));
		System.out.println(TransactionIDUtil.createTransactionID(null));
		System.out.println(TransactionIDUtil.createTransactionID(null));
		
	}
}

/*
 * Writes the ATNA records of the subscription broker through AUDITtool. Subscribe and unsubscribe
 * share _create, which builds a 110112 "Query" record with ITI-52 as transaction code, the caller
 * as source and the servlet path as destination. subscribe then adds the patient and the raw
 * request bytes, while unsubscribe sends the bare record. notify builds its own "Export" record
 * for ITI-53, with the change URL as source and the notification target as destination.
 */
package com.lanbelor.xds.srv.tools.auditlog;

import com.lanbelor.xds.srv.tools.AUDITtool;

/**
 * ATNA audit records of the DSUB notification broker: subscribe and unsubscribe (ITI-52) and
 * notify (ITI-53). Records go out through AUDITtool.
 */
public class SubscribeAuditLog {

	/** A subscription for patID was created; request is the serialized subscribe request. */
	public void subscribe(String sourceIP, String replyTo, String servletPath, String patID, long execTime,
			boolean success, byte[] request, String transactionId) {
		// Action code "C" marks the create; the same base record with "D" is used for unsubscribe.
		StringBuilder sb = _create("C", success, sourceIP, replyTo, servletPath);
		AUDITtool.addPatient(sb, patID);
		// The object id is an empty string, and the whole request is carried as the object's
		// bytes, with a "QueryEncoding" detail of "UTF-8" describing them.
		AUDITtool.addObject(sb, "2", "24",
				AUDITtool.code("ParticipantObjectIDTypeCode", "ITI-52", "IHE Transactions", "Document Metadata Subscribe"),
				"", request, "QueryEncoding", "UTF-8");
		AUDITtool.send(sb, "ITI-52 subscribe transaction " + transactionId + " " + execTime + " ms");
	}

	/** A subscription was cancelled. */
	public void unsubscribe(String sourceIP, String replyTo, String servletPath, long execTime, boolean success,
			String transactionId) {
		// No patient or object is added, so the record holds only the two participants and the
		// source.
		StringBuilder sb = _create("D", success, sourceIP, replyTo, servletPath);
		AUDITtool.send(sb, "ITI-52 unsubscribe transaction " + transactionId + " " + execTime + " ms");
	}

	/** One notification about uniqueId was sent to notifyUrl (on targetHost). */
	public void notify(String user, String notifyUrl, String targetHost, String notifChangeUrl, String uniqueId,
			long durationMs, boolean success, String bytesOut) {
		StringBuilder sb = AUDITtool.createMessage("110106", "Export", "R", success, "ITI-53", "IHE Transactions",
				"Document Metadata Notify");
		// The change URL is paired with entry 1 of getLocalHost() as the source address, so the
		// broker side is the exporter.
		AUDITtool.addParticipant(sb, notifChangeUrl, null, true, AUDITtool.getLocalHost()[1], AUDITtool.SOURCE_ROLE);
		AUDITtool.addHumanRequestor(sb, user, null);
		AUDITtool.addParticipant(sb, notifyUrl, null, false, targetHost, AUDITtool.DESTINATION_ROLE);
		AUDITtool.addSource(sb, null);
		AUDITtool.addObject(sb, "2", "3", AUDITtool.code("ParticipantObjectIDTypeCode", "9", "RFC-3881", "Report Number"),
				uniqueId, null, null, null);
		// bytesOut is a String and is appended as given, so a null shows up as "null bytes".
		AUDITtool.send(sb, "ITI-53 notify " + uniqueId + " " + durationMs + " ms, " + bytesOut + " bytes");
	}

	private StringBuilder _create(String actionCode, boolean success, String sourceIP, String replyTo,
			String servletPath) {
		// The caller's action code is the only difference between the subscribe and unsubscribe
		// records built here.
		StringBuilder sb = AUDITtool.createMessage("110112", "Query", actionCode, success, "ITI-52", "IHE Transactions",
				"Document Metadata Subscribe");
		AUDITtool.addParticipant(sb, replyTo, null, true, sourceIP, AUDITtool.SOURCE_ROLE);
		AUDITtool.addParticipant(sb, servletPath, null, false, AUDITtool.getLocalHost()[1], AUDITtool.DESTINATION_ROLE);
		AUDITtool.addSource(sb, null);
		return sb;
	}
}

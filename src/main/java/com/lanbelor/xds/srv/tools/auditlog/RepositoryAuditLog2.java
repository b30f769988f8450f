/*
 * Each public method builds one ATNA record with AUDITtool and sends it. AUDITtool.createMessage
 * starts the record from the event code, action code, success flag and transaction code;
 * participants, the human requestor, the audit source and the participant objects are then
 * appended in that order, and send emits the record with a one-line summary. Retrieve and delete
 * put the same parties in opposite roles. On retrieve, the getLocalHost() pair is the source and
 * the consumer is the destination; on delete, the requester is the source and the getLocalHost()
 * pair is the destination. Both describe the document through _addDocument.
 */
package com.lanbelor.xds.srv.tools.auditlog;

import com.lanbelor.xds.srv.tools.AUDITtool;

/**
 * ATNA audit records of the document repository: retrieve (ITI-43), document delete and the
 * security alert after a failed TLS node authentication. Records go out through AUDITtool.
 */
public class RepositoryAuditLog2 {

	/** ITI-43 export of one document to the consumer (replyTo at remoteAddr). */
	public void retrieveDocumentSET(String user, String replyTo, String remoteAddr, String repositoryUID,
			String patientID, String documentUniqueID, long durationMs, boolean success, String transactionID) {
		// Event 110106 "Export" with action code "R"; success is passed through unchanged, so a
		// failed retrieve is still recorded, only with a false outcome.
		StringBuilder sb = AUDITtool.createMessage("110106", "Export", "R", success, "ITI-43", "IHE Transactions",
				"Retrieve Document Set");
		// Entry 0 of getLocalHost() goes where the consumer call passes replyTo, and entry 1 where
		// it passes remoteAddr; the boolean flag is false here and true for the consumer.
		AUDITtool.addParticipant(sb, AUDITtool.getLocalHost()[0], null, false, AUDITtool.getLocalHost()[1],
				AUDITtool.SOURCE_ROLE);
		AUDITtool.addHumanRequestor(sb, user, null);
		AUDITtool.addParticipant(sb, replyTo, null, true, remoteAddr, AUDITtool.DESTINATION_ROLE);
		AUDITtool.addSource(sb, null);
		AUDITtool.addPatient(sb, patientID);
		_addDocument(sb, documentUniqueID, repositoryUID);
		AUDITtool.send(sb, "ITI-43 " + documentUniqueID + " transaction " + transactionID + " " + durationMs + " ms");
	}

	/** Deletion of one document, requested by replyTo at remoteAddr. */
	public void deleteDocumentSet(String user, String replyTo, String remoteAddr, String repositoryUID,
			String patientID, String documentUniqueID, long durationMs, boolean success, String transactionID) {
		StringBuilder sb = AUDITtool.createMessage("110105", "DICOM Study Deleted", "D", success, "ITI-62",
				"IHE Transactions", "Delete Document Set");
		// The roles are reversed from the retrieve record: the requesting side is SOURCE_ROLE and
		// the local pair is DESTINATION_ROLE.
		AUDITtool.addParticipant(sb, replyTo, null, true, remoteAddr, AUDITtool.SOURCE_ROLE);
		AUDITtool.addHumanRequestor(sb, user, null);
		AUDITtool.addParticipant(sb, AUDITtool.getLocalHost()[0], null, false, AUDITtool.getLocalHost()[1],
				AUDITtool.DESTINATION_ROLE);
		AUDITtool.addSource(sb, null);
		AUDITtool.addPatient(sb, patientID);
		_addDocument(sb, documentUniqueID, repositoryUID);
		AUDITtool.send(sb, "delete " + documentUniqueID + " transaction " + transactionID + " " + durationMs + " ms");
	}

	/** Security alert: node authentication with host failed (failed=true) or succeeded. */
	public void secureAlert(String transactionID, String host, boolean failed) {
		// The outcome is !failed, so failed=true records an unsuccessful node authentication.
		StringBuilder sb = AUDITtool.createMessage("110113", "Security Alert", "E", !failed, "110126", "DCM",
				"Node Authentication");
		// The getLocalHost() entries are passed in the reverse order from the other records: entry
		// 1 first, then entry 0, and entry 1 again as the address. The role is an explicit 110150
		// "Application" code instead of SOURCE_ROLE.
		AUDITtool.addParticipant(sb, AUDITtool.getLocalHost()[1], AUDITtool.getLocalHost()[0], true,
				AUDITtool.getLocalHost()[1], AUDITtool.code("RoleIDCode", "110150", "DCM", "Application"));
		AUDITtool.addParticipant(sb, host, null, false, host, null);
		AUDITtool.addSource(sb, null);
		AUDITtool.addObject(sb, "2", "13",
				AUDITtool.code("ParticipantObjectIDTypeCode", "ITI-19", "IHE Transactions", "Node Authentication"),
				host, null, null, null);
		AUDITtool.send(sb, "secure alert " + host + " transaction " + transactionID);
	}

	private void _addDocument(StringBuilder sb, String documentUniqueID, String repositoryUID) {
		// The document uniqueId is the object id, and the repository uid goes in as the detail
		// named "Repository Unique Id"; with no extra byte content this argument stays null.
		AUDITtool.addObject(sb, "2", "3", AUDITtool.code("ParticipantObjectIDTypeCode", "9", "RFC-3881", "Report Number"),
				documentUniqueID, null, "Repository Unique Id", repositoryUID);
	}
}

package com.lanbelor.xds.srv.tools;

/**
 * Receiver of the HL7 v2 patient events of {@link HL7tool}. Every message runs in a transaction:
 * startHLv2Transaction returns the userarg handed to the event methods, then
 * stopHLv2Transaaction (success) or stopFailedHLv2Transaaction (any exception) ends it.
 * Patient ids are full CX values "id^^^&amp;oid&amp;ISO".
 */
public interface HL7toollistener {

	/** Starts the transaction for a patient domain (assigning authority); throws for a domain it does not serve. */
	Object startHLv2Transaction(String patdomain) throws Exception;

	void stopFailedHLv2Transaaction(Object userarg, Exception e) throws Exception;

	void stopHLv2Transaaction(Object userarg) throws Exception;

	/** A40: the patient oldFullPatID was merged into newFullPatID. */
	void HL7MergePatientEvent(Object userarg, String newFullPatID, String oldFullPatID) throws Exception;

	/** A01/A04/A05/A08: the XDS patient id is known (admitted). */
	void HL7AdmitPatientEvent(Object userarg, String xadpid) throws Exception;

	/** A24: the documents of the old ids now belong to the new ids. */
	void HL7LinkLocalPatientEvent(Object userarg, String newXADPid, String sourcePatientID, String oldXADPid,
			String oldSourcePatientID) throws Exception;

	/** A01/A04/A05/A08: the patient was created or updated; sourcePatientID may be null. */
	void HL7CreatePatientEvent(Object userarg, String xadPid, String sourcePatientID) throws Exception;
}

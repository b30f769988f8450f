/*
 * Holds the patient id, document unique id and MIME type of a stored document, and writes them to
 * the debug log along with a registry URL. All three fields start as empty strings, not null, so
 * log prints empty parentheses for any field left unset.
 */
package com.lanbelor.xds3.server.repository;

import com.lanbelor.xds.srv.tools.log.SysOut;

public class StoreInfo  {
	private static final SysOut	sysLog	= SysOut.getInstance("XDS3-STI");
	private String			patID;
	private String			docUniqueID;
	private String			mimeType;

	public StoreInfo() {
		patID = "";
		docUniqueID = "";
		mimeType = "";
	}

	public String getPatID() {
		return patID;
	}

	public void setPatID(String patID) {
		this.patID = patID;
	}

	public String getDocUniqueID() {
		return docUniqueID;
	}

	public void setDocUniqueID(String docUniqueID) {
		this.docUniqueID = docUniqueID;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void log(String regurl) {
		sysLog.debug("Stored DocUniqueID (" + this.getDocUniqueID() + ") for pat (" + this.getPatID() + ") mime (" + this.getMimeType()
		        + ") -> reg:" + regurl);
	}
}

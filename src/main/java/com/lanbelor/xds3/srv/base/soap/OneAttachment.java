/*
 * Holds one attachment's data handler, id, MIME type and last-modified text as public fields,
 * without behaviour.
 */
package com.lanbelor.xds3.srv.base.soap;

import javax.activation.DataHandler;

public class OneAttachment {
	public DataHandler datahandl = null;
	public String id = null;
	public String attachMimeType = null;
	public String lastModified = null;
	
	public OneAttachment(){
	}
}

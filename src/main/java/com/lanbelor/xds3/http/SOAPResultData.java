package com.lanbelor.xds3.http;

import javax.xml.soap.SOAPMessage;

/**
 * Result holder; messageSize starts at -1 so an unset size stays distinguishable from an empty
 * message of size 0.
 */
public class SOAPResultData {

	
	/**
	 * Response Message als byte Array
	 */
	public byte responseB[] = null; 
	
	/**
	 * Response Message als SOAPMessage
	 */
	public SOAPMessage response = null; 
	
	public boolean isFailed = false; 
	
	/**
	 * größe des Response Message.
	 */
	public int messageSize = -1; 
	
	/**
	 * UUID der SOAP Message für das Mapping
	 */
	public String requestSOAPMessID = null; 
	
	
	/**
	 * count of registered Documents
	 */
	public int numdocs = 0;
	
	/**
	 * count of created Association
	 */
	public int numassoc = 0;
	
	/**
	 * count of Cancelled documents
	 */
	public int numrp = 0;
		
}

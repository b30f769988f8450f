/*
 * Thread subclass that only carries what a background SOAP request needs: request data, cache
 * helper, MIME headers, a cached input stream, start time, trace flag and a caller-supplied
 * argument.
 */
package com.lanbelor.xds3.http;

import com.lanbelor.xds3.http.cache.CacheUtil;

import java.io.InputStream;

import javax.xml.soap.MimeHeaders;

/**
 * Hilfsklasse für asynchrone Verarbeitung.
 * Enthält alle für die Verarbeitung notwendigen Daten. Diese werden
 * im Konstruktor übergeben.
 */
class AsyncThread extends Thread {
	protected SOAPRequestData data; 
	protected CacheUtil cache; 
	protected MimeHeaders headers; 
	protected double starttime = 0.0; 
	protected InputStream cacheIS = null; 
	protected boolean isTrace = false; 
	protected Object userarg = null; 
	
	/**
	 * Stores each argument in the same-named field, without checking any for null.
	 */
	protected AsyncThread( SOAPRequestData data, CacheUtil cache, MimeHeaders headers, 
						InputStream cacheIS, double starttime, boolean isTrace, Object userarg )
	{
		this.data = data;
		this.cache = cache; 
		this.headers = headers; 
		this.cacheIS = cacheIS; 
		this.starttime = starttime; 
		this.isTrace = isTrace; 
		this.userarg = userarg; 
	}
}

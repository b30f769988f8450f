/*
 * Records one error or message with a creation timestamp and renders it as an XML error element
 * whose children carry the request details; ErrorContainer stores these and joins their output.
 */
package com.lanbelor.xds3.http.error;

import com.lanbelor.xds.srv.tools.AUDITtool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorData
{

	private String			dir;
	private String			date;
	private String			node;
	private String			id;
	private String			ServletName;
	private String			ServletPath;
	private String			remoteAddr;
	private String			message		= "";
	private String			timestamp;
	private String			action		= "";

	/**
	 * The output is 14 digits only, so getData appends timestamp without escaping.
	 */
	private final static SimpleDateFormat	sdf	= new SimpleDateFormat("yyyyMMddHHmmss");

	public ErrorData(String dir, String date, String node, String id, String ServletName, String ServletPath, String remoteAddr, String message, String action)
	{
		this.dir = dir;
		this.date = date;
		this.node = node;
		this.id = id;
		this.ServletName = ServletName;
		this.ServletPath = ServletPath;
		this.remoteAddr = remoteAddr;
		this.message = message;
		this.action = action;
		// SimpleDateFormat is not thread-safe and sdf is shared by all instances, hence the lock.
		synchronized (sdf) { this.timestamp = sdf.format(new Date()); }
	}

	@Override
	public String toString()
	{
		// The result is Object's class name and hash followed by the XML from getData.
		String s = super.toString();
		s = s.concat(getData());
		return s;
	}

	public String getData()
	{
		// Values are escaped as XML text; a null field appears as the text null.
		StringBuffer xml = new StringBuffer();
		xml.append("<error> ");
		xml.append("<timestamp>" + timestamp + "</timestamp> ");
		xml.append("<date>" + _xml(date) + "</date> ");
		xml.append("<dir>" + _xml(dir) + "</dir> ");
		xml.append("<node>" + _xml(node) + "</node> ");
		xml.append("<id>" + _xml(id) + "</id> ");
		// The servlet name, path and remote address appear under the tags actor, url and source.
		xml.append("<actor>" + _xml(this.ServletName) + "</actor> ");
		xml.append("<url>" + _xml(this.ServletPath) + "</url> ");
		xml.append("<source>" + _xml(this.remoteAddr) + "</source> ");
		xml.append("<message>" + _xml(message) + "</message> ");
		xml.append("<action>" + _xml(action) + "</action> ");
		xml.append("</error> ");

		return xml.toString();
	}

	private static String _xml(String value)
	{
		return AUDITtool.esc(String.valueOf(value));
	}
}

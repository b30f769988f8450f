/*
 * Keeps two process-wide lists, errors and messages, each limited to its 100 newest entries, and
 * renders either one as a catalog XML string, newest first. addError and addMessage append entries
 * and drop them from the front once a list passes 100.
 */
package com.lanbelor.xds3.http.error;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.util.Vector;

public class ErrorContainer
{

	private static final SysOut		log	= SysOut.getInstance("XDS3");
	private static Vector<ErrorData>	eV	= new Vector<ErrorData>(); // Error Vector
	private static Vector<ErrorData>	mV	= new Vector<ErrorData>(); // Message Vector

	public static void addError(String dir, String date, String node, String id, String ServletName, String ServletPath, String remoteAddr, String message, String action)
	{
		ErrorData data = new ErrorData(dir, date, node, id, ServletName, ServletPath, remoteAddr, message, action);
		eV.addElement(data);
		// The 101st entry pushes out index 0, the oldest, leaving 100.
		if (eV.size() > 100)
			eV.remove(0);

	}

	public static void addMessage(String dir, String date, String node, String id, String ServletName, String ServletPath, String remoteAddr, String message, String action)
	{
		ErrorData data = new ErrorData(dir, date, node, id, ServletName, ServletPath, remoteAddr, message, action);
		mV.addElement(data);
		if (mV.size() > 100)
			mV.remove(0);

	}

	public static String getErrorXML()
	{
		StringBuffer xml = new StringBuffer();
		xml.append("<catalog> ");
		try
		{
			// Holding the Vector's own lock keeps adds and removes, which lock it too, from
			// changing the size during the loop.
			synchronized (eV)
			{
				int size = eV.size();
				for (int i = size - 1; i >= 0; i--)
				{
					ErrorData data = eV.elementAt(i);
					xml.append(data.getData());
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged and the closing tag is still appended, so callers always get a
			// closed catalog.
			log.error(e);
		}
		xml.append("</catalog> ");
		return xml.toString();
	}

	public static String getLastMessageXML()
	{
		StringBuffer xml = new StringBuffer();
		xml.append("<catalog> ");
		try
		{
			synchronized (mV)
			{
				int size = mV.size();
				for (int i = size - 1; i >= 0; i--)
				{
					ErrorData data = mV.elementAt(i);
					xml.append(data.getData());
				}
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
		xml.append("</catalog> ");
		return xml.toString();
	}

}

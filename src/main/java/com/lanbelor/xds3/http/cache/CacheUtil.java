/*
 * Base for cached content: each instance gets a fresh temp file name at construction, and
 * subclasses supply reading, copying, filling and deleting.
 */
package com.lanbelor.xds3.http.cache;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CacheUtil
{

	protected static final SysOut	sysLog	= SysOut.getInstance("XDS3");
	private static int				counter	= 0;

	private static synchronized String _getCacheFileName()
	{
		String path = System.getProperty("jboss.server.temp.dir", "./");
		long time = System.currentTimeMillis();
		// The name is the temp dir, a separator, then the millis and the counter run together as
		// digits. The counter runs from 0 to 999, and synchronized keeps two threads from taking
		// the same value.
		String fileName = path + File.separator + time + counter++;
		if (counter == 1000)
			counter = 0;

		return fileName;
	}

	protected String fileName = null;

	//
	// Constructor
	//

	public CacheUtil()
	{
		fileName = _getCacheFileName();
	}

	public static String getCacheFileName()
	{
		return _getCacheFileName();
	}

	//
	// Abstract Methods
	//

	public abstract InputStream getInputStream() throws Exception;

	public abstract void copy(OutputStream fout) throws Exception;

	protected abstract void writeCache(InputStream is, int size) throws Exception;

	public abstract void deleteCache() throws Exception;

}

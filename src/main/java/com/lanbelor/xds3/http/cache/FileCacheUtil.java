/*
 * Keeps cached content in a temp file named by CacheUtil, written from a stream and read back
 * through CopyOfXDSharedFileInputStream. deleteCache removes the file and clears fileName, so
 * later calls throw.
 */
package com.lanbelor.xds3.http.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCacheUtil extends CacheUtil
{

	/**
	 * Chunk size for each read and write, the same 1 MB as the factory's memory limit.
	 */
	private static int			BUFFER_SIZE			= CacheFactory.CacheSize;

	/**
	 * Used when the factory already holds a 1 MB prefix: writes the first size bytes of buf, then
	 * appends everything left in the stream.
	 */
	protected void setData(byte[] buf, int size, InputStream is) throws Exception
	{
		if (fileName == null)
			throw new Exception("CacheFileName is NULL or deleted !!");
		
		FileOutputStream fout = new FileOutputStream(fileName);
		try
		{
			fout.write(buf, 0, size);
			int len = 0;
			byte [] data = new byte[BUFFER_SIZE];
			while ((len = is.read(data)) != -1)
				fout.write(data, 0, len);
			
			fout.flush();
		}
		finally { if (fout != null) fout.close(); }
	}

	public InputStream getInputStream() throws Exception
	{
		if (fileName == null)
			throw new Exception("CacheFileName is NULL or deleted !!");
		
		return new CopyOfXDSharedFileInputStream(fileName);
	}

	public void copy(OutputStream fout) throws Exception
	{
		// The input stream is closed here; fout stays open for the caller.
		InputStream is = getInputStream();
		try
		{
			int len = 0;
			byte [] buf = new byte[BUFFER_SIZE];
			while ((len = is.read(buf)) != -1)
				fout.write(buf, 0, len);
			
			fout.flush();
		}
		finally { if (is != null) is.close(); }
	}

	/**
	 * Copies the stream to its end whatever size says.
	 */
	protected void writeCache(InputStream is, int size) throws Exception
	{
		if (fileName == null)
			throw new Exception("CacheFileName is NULL or deleted !!");
		
		FileOutputStream fout = new FileOutputStream(fileName);
		try
		{
			int len = 0;
			byte [] buf = new byte[BUFFER_SIZE];
			while ((len = is.read(buf)) != -1)
				fout.write(buf, 0, len);
			
			fout.flush();
		}
		finally { if (fout != null) fout.close(); }
		
		sysLog.debug("!! CacheFile -> " + fileName);
	}

	public void deleteCache() throws Exception
	{
		if (fileName == null)
			throw new Exception("CacheFileName is NULL or deleted !!");
		
		File f = new File(fileName);
		boolean stat = f.delete();
		if (stat == false)
		{
			sysLog.debug("**** ERROR Can't delete CacheFile:" + fileName + " !!!!");
			sysLog.debug("**** ERROR Can't delete CacheFile:" + fileName + " !!!!");
			sysLog.debug("**** ERROR Can't delete CacheFile:" + fileName + " !!!!");
			sysLog.debug("**** ERROR Can't delete CacheFile:" + fileName + " !!!!");
			sysLog.debug("**** ERROR Can't delete CacheFile:" + fileName + " !!!!");
		}
		else
			sysLog.debug("**** delete CacheFile:" + fileName + " !!!!");
		
		// Cleared even when deletion fails, so a second deleteCache throws instead of retrying.
		fileName = null;
	}

}

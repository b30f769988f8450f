/*
 * Stores a stream's content in memory or in a file. A known size over 1 MB goes to a file and
 * smaller ones go to memory. A size of zero or less is probed by reading up to 1 MB first.
 */
package com.lanbelor.xds3.http.cache;

import java.io.InputStream;

public class CacheFactory
{

	public final static int CacheSize = 1024 * 1024;	// 1MB Limit

	public CacheUtil getCache(InputStream is, int size) throws Exception
	{
		if (size > 0)
		{
			CacheUtil cu = null;
			if (size > CacheSize)
				cu = new FileCacheUtil();
			else
				cu = new ByteCacheUtil();

			cu.writeCache(is, size);
			return cu;
		}

		// Can place data in memory
		byte [] data = new byte[CacheSize];

		int len = 0;
		int offs = 0;

		while ((len = is.read(data, offs, CacheSize - offs)) != -1)
		{
			offs += len;
			if (offs >= CacheSize)
				break;
		}

		// A stream of exactly 1,048,576 bytes fills the buffer before end of stream is seen, so it
		// goes to a file.
		if (len == -1)	// End of Stream
		{
			ByteCacheUtil bcu = new ByteCacheUtil();
			bcu.setData(data, offs);
			return bcu;
		}
		else
		{
			FileCacheUtil fcu = new FileCacheUtil();
			fcu.setData(data, offs, is);
			return fcu;
		}
	}
}

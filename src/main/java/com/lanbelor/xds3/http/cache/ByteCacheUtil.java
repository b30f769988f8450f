/*
 * Keeps cached content in a byte array, with messSize marking how many leading bytes are valid;
 * the factory fills it either through writeCache or through setData.
 */
package com.lanbelor.xds3.http.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteCacheUtil extends CacheUtil
{

	private byte []	data		= null;
	private int		messSize	= -1;

	protected void setData(byte[] buf, int size)
	{
		data = buf;
		messSize = size;
	}

	public InputStream getInputStream() throws Exception
	{
		if (data == null)
			throw new Exception("CacheData is NULL or deleted !!");

		// Only the first messSize bytes are exposed, so a 1 MB array holding 300 bytes of content
		// reads as exactly 300 bytes.
		return new ByteArrayInputStream(data, 0, messSize);
	}

	public void copy(OutputStream fout) throws Exception
	{
		fout.write(data, 0, messSize);
		fout.flush();
	}

	protected void writeCache(InputStream is, int size) throws Exception
	{
		int len = 0;
		int offs = 0;
		data = new byte[size];
		while ((len = is.read(data, offs, size - offs)) != -1)
		{
			offs += len;
			// Buffer full: a zero-length read would never return -1
			if (offs >= size)
				break;
		}

		messSize = offs;
	}

	public void deleteCache() throws Exception
	{
		if (data == null)
			throw new Exception("CacheData is NULL or deleted !!");

		data = null;
	}

}

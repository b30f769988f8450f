package com.lanbelor.xds3.http.cache;

import java.io.IOException;

import javax.mail.util.SharedFileInputStream;

/**
 * Input stream over a cache file, shareable by the MIME parser.
 */
public class CopyOfXDSharedFileInputStream extends SharedFileInputStream {
	public CopyOfXDSharedFileInputStream(String fileName) throws IOException {
		super(fileName);
	}
}

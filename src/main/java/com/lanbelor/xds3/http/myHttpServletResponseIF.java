/*
 * Subset of a servlet response: status code, headers, body stream, plus an implementation-defined
 * printResult.
 */
package com.lanbelor.xds3.http;

import java.io.IOException;
import java.io.OutputStream;

public interface myHttpServletResponseIF {

	public void setStatus(int sc);
	public void setHeader(String name, String value);
	public OutputStream getOutputStream() throws IOException; 
	public void printResult(); 
}

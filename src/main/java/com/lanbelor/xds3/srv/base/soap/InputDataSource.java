/*
 * Serves attachment content to the activation framework as a DataSource. The content can come from
 * a base64 string, which is decoded once in the constructor, from a byte array, or from an already
 * open stream. The content type is returned exactly as it was given.
 */
package com.lanbelor.xds3.srv.base.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.xml.bind.DatatypeConverter;

public class InputDataSource implements DataSource {
	private  byte[] data = null;
	private  String ContentType = null;
	private  String id = null;
	
	private InputStream sourceIn = null;
	
	public InputDataSource(String base64data,String ContentType,String id)throws Exception{
	  data = DatatypeConverter.parseBase64Binary(base64data);
	  this.ContentType = ContentType;
	  this.id = id;
	}
	
	public InputDataSource(byte[] dataValue,String ContentType,String id)throws Exception{
	  data = dataValue;
	  this.ContentType = ContentType;
	  this.id = id;
	}
	
	public InputDataSource(InputStream in,String ContentType,String id)throws Exception{
		  data = null;
		  this.ContentType = ContentType;
		  this.id = id;
		  sourceIn = in;
		}
	
	public String getContentType() {
		return ContentType;
	}
	
	/**
	 * For the stream constructor, the caller's stream itself is returned on every call. For the
	 * two byte forms, each call wraps data in a new ByteArrayInputStream that starts at offset
	 * zero, so the content can be read again.
	 */
	public InputStream getInputStream() throws IOException {
	  if ( sourceIn!= null) {
		  return sourceIn;
	  }
	  return new ByteArrayInputStream(data);
	}
	
	public String getName() {
		return "InputDataSource"+hashCode();
	}
	
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
}

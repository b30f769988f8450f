package com.lanbelor.xds3.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapping-Klasse für einen OutputStream. Ermittelt die Größe der Daten,
 * die in den Output laufen.
 *
 */
public class LenOutputStream extends OutputStream {


	
	private OutputStream origout = null; 
	private long size = 0; 
	
	/**
	 * Konstruktor
	 * @param origout Verwendeter OriginalOutputStream.
	 * @throws Exception Wenn übergebener OutputStream <code>null</code> ist.
	 */
	public LenOutputStream( OutputStream origout ) throws Exception
	{
		// Rejects null here so the delegating methods need no checks of their own.
		if( origout == null )
			throw new Exception( "OutputStream is null !" );
		this.origout = origout; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		origout.close(); 
	}
	
	/**
	 * Liefert die Größe des Streams bis jetzt.
	 * @return size
	 */
	public long size() 
	{
		return size; 
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException 
	{
		origout.flush(); 
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// The count is raised only after the delegate returns, so a write that throws leaves size
		// unchanged.
		origout.write(b, off, len); 
		size += len;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		// Counts the whole array length, matching what write(byte[]) hands to the delegate.
		origout.write(b); 
		size += b.length; 
		
	}

	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		origout.write(b); 
		size++; 
		
	}

}

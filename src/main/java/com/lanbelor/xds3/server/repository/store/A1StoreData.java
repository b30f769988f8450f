/*
 * Stores, reads back and deletes repository documents on a secure file service. If the configured
 * URL starts with "sec:" (in any case), a NIO FileSystem is opened from that URL; otherwise a
 * FileService web-service client is built from it. _store buffers the whole input in memory, names
 * the file with a fresh GUID under the configured base path (optionally inside year/month/day
 * folders), and writes it. It returns a RepUriData holding the path, size, SHA1 hex digest and
 * service URL. Unless configuration turns it off, _store then reads the file back through
 * _retrieve and checks its size and digest.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler;
import com.lanbelor.xds3.server.util.Utilities;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class A1StoreData extends StoreData
{
	/**
	 * Read once in the constructor: secureFSUrl picks the transport for every operation,
	 * secureFSPath prefixes new file names, and secureFSDatePath enables date folders only when it
	 * equals "true" in any case.
	 */
	private String secureFSUrl = null;
	private String secureFSPath = null;
	private String secureFSDatePath = null;

	/**
	 * Written as the store format of every record this class creates.
	 */
	public final static String IdentStoreModeKey = "A1";

	private final static SysOut sysLog = SysOut.getInstance( "XDS3" );

	protected A1StoreData( int mode, IdentC ident ) throws Exception
	{
		super( mode, ident );

		// Defaults apply when the ident has no value: a service path, a "/securefs" base
		// directory, and date folders off.
		this.secureFSUrl = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.A1SecureFileService, "/securefs/FileService" );
		this.secureFSPath = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.A1SecureFilePath, "/securefs" );
		this.secureFSDatePath = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.A1SecureFileDatePath, "false" );
	}


	@Override
	protected void _delete( SQLUriHandler.RepUriData repdata ) throws Exception
	{
		sysLog.debug( "A1StoreData _delete: start hash: " + hashCode() );

		String fname = repdata.getDocPath();

		sysLog.debug( "A1StoreData _delete: " + secureFSUrl );

		long start = System.currentTimeMillis();

		// A "sec:" URL goes through a NIO file system provider loaded with the thread's context
		// class loader, opened and closed by try-with-resources on each call; any other value is
		// treated as the FileService endpoint URL.
		if( secureFSUrl != null && secureFSUrl.toLowerCase().startsWith( "sec:" ) )
		{
			try( java.nio.file.FileSystem secfs = java.nio.file.FileSystems.newFileSystem( new java.net.URI( secureFSUrl ), new java.util.HashMap(), Thread.currentThread().getContextClassLoader() ) )
			{
			// Files.deleteIfExists reports a missing file by returning false, so false is turned
			// into an exception here.
			if( !java.nio.file.Files.deleteIfExists( secfs.getPath( fname ) ) )
			{
				sysLog.debug( "A1StoreData _delete: document was not removed" );
				throw new Exception( "A1StoreData delete of document failed!" );
			}
			}
		}
		else
		{
			at.tfr.securefs.client.ws.FileService svc = new at.tfr.securefs.client.ws.FileService( new java.net.URL( secureFSUrl ) );
			// The web-service delete signals failure by returning false, which raises the same
			// exception as the file-system branch.
			if( !svc.getFileServicePort().delete( fname ) )
			{
				sysLog.debug( "A1StoreData _delete: document was not removed" );
				throw new Exception( "A1StoreData delete of document failed!" );
			}
		}

		long end = System.currentTimeMillis();

		sysLog.debug( "END A1StoreData Time for delete -> " + ( end - start ) + " ms hash:" + hashCode() );
	}


	@Override
	protected InputStream _getInputStream( SQLUriHandler.RepUriData repdata ) throws Exception
	{
		throw new Exception( "A1StoreData: _getInputStream not implemented!" );
	}


	@Override
	protected boolean _hasInputStream( SQLUriHandler.RepUriData repdata )
	{
		// Always false, matching _getInputStream, which always throws; document content is read
		// only through _retrieve.
		return false;
	}


	@Override
	protected void _retrieve( SQLUriHandler.RepUriData repdata, OutputStream out ) throws Exception
	{
		sysLog.debug( "A1StoreData _retrieve: start hash:" + hashCode() );

		String fname = repdata.getDocPath();

		sysLog.debug( "A1StoreData _retrieve:" + secureFSUrl );

		long start = System.currentTimeMillis();
		byte[] arr = null;

		// The whole document is loaded into one byte array before it is written to out, so memory
		// use grows with document size.
		if( secureFSUrl != null && secureFSUrl.toLowerCase().startsWith( "sec:" ) )
		{
			try( java.nio.file.FileSystem secfs = java.nio.file.FileSystems.newFileSystem( new java.net.URI( secureFSUrl ), new java.util.HashMap(), Thread.currentThread().getContextClassLoader() ) )
			{
				arr = java.nio.file.Files.readAllBytes( secfs.getPath( fname ) );
			}
		}
		else
		{
			at.tfr.securefs.client.ws.FileService svc = new at.tfr.securefs.client.ws.FileService( new java.net.URL( secureFSUrl ) );
			arr = svc.getFileServicePort().read( fname );
		}

		out.write( arr );
		// out is closed after the write; for a ByteArrayOutputStream, as used by
		// _compareAfterStore, close has no effect and toByteArray still works.
		out.close();

		long end = System.currentTimeMillis();

		sysLog.debug( "END A1StoreData Time for read " + arr.length + " Byte -> " + ( end - start ) + " ms hash:" + hashCode() );
	}


	private String createFile( String fname )
	{
		// Only the text "true" (any case) selects date folders; any other value, including the
		// default "false", gives a flat path.
		if( secureFSDatePath != null && secureFSDatePath.equalsIgnoreCase( "true" ) ) return createFileDatePath( fname );
		else return createFilePath( fname );
	}

	private String createFilePath( String fname )
	{
		// A slash is added only when the base does not already end in / or \: base "/securefs"
		// with name "abc" gives "/securefs/abc", base "/securefs/" gives the same, and an empty
		// base gives just "abc".
		if( secureFSPath != null && secureFSPath.length() != 0 )
		{
			if( !secureFSPath.endsWith( "/" ) && !secureFSPath.endsWith( "\\" ) )
				return secureFSPath+"/"+fname;

			return secureFSPath+fname;
		}
		else
		{
			return fname;
		}
	}

	private String createFileDatePath( String fname )
	{
		// Uses the current date in the JVM default time zone; Calendar.MONTH is zero-based, hence
		// the +1, so base "/securefs", year Y, month 3, day 5 and name "abc" give
		// "/securefs/Y/03/05/abc".
		Calendar today = Calendar.getInstance();

		if( secureFSPath != null && secureFSPath.length() != 0 )
		{
			if( !secureFSPath.endsWith( "/" ) && !secureFSPath.endsWith( "\\" ) )
				return secureFSPath+"/"+String.valueOf( today.get( Calendar.YEAR ) )+"/"+_toPrint( today.get( Calendar.MONTH )+1 )+"/"+_toPrint( today.get( Calendar.DAY_OF_MONTH ) )+"/"+fname;

			return secureFSPath+String.valueOf( today.get( Calendar.YEAR ) )+"/"+_toPrint( today.get( Calendar.MONTH )+1 )+"/"+_toPrint( today.get( Calendar.DAY_OF_MONTH ) )+"/"+fname;
		}
		else
		{
			return String.valueOf( today.get( Calendar.YEAR ) )+"/"+_toPrint( today.get( Calendar.MONTH )+1 )+"/"+_toPrint( today.get( Calendar.DAY_OF_MONTH ) )+"/"+fname;
		}
	}

	private String _toPrint( int val )
	{
		// Zero-pads one-digit values: 3 becomes "03", 12 stays "12".
		if( val < 10 ) return "0"+val;
		else return ""+val;
	}


	protected void _compareAfterStore( SQLUriHandler.RepUriData repdata, IdentC ident ) throws Exception
	{
		// The check runs unless the configured value is something other than "true"; the default
		// is "true".
		String mode = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.A1SecureFileServiceCompareAfterWrite, "true" );
		if( !"true".equalsIgnoreCase( mode ) ) return;

		sysLog.debug( "_compareAfterStore: start" );

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Reads the file just written back through the same transport and path used for the write.
		this._retrieve( repdata, bout );

		byte[] data = bout.toByteArray();
		// Size is compared before the digest; the digest comparison ignores case against the hex
		// string already stored in repdata.
		if( repdata.getDocsize() != data.length )
		{
			String txt = "_compareAfterStore Failed buffer should have " + repdata.getDocsize() + " but got " + data.length;
			sysLog.debug( txt );
			throw new Exception( txt );
		}

		String md5String = _getMd5String( data );
		if( !md5String.equalsIgnoreCase( repdata.getDocDataDigest() ) )
		{
			throw new Exception( "3) MD5 is different (s:" + repdata.getDocDataDigest() + " read:" + md5String + ") !" );
		}
	}


	private String _getMd5String( byte[] data ) throws NoSuchAlgorithmException
	{
		// Computes a SHA1 digest of the data and renders it as 40 lowercase hex characters, two
		// per byte.
		MessageDigest md = MessageDigest.getInstance( "SHA1" );

		md.reset();
		md.update( data );

		byte[] shaData = md.digest();

		StringBuffer newHashStringBuffer = new StringBuffer();
		for( int i = 0; i < shaData.length; i++ )
		{
			// & 0xff maps signed bytes to 0..255 so toHexString yields one or two digits: byte -1
			// gives "ff", byte 10 gives "a", padded to "0a".
			String hs = java.lang.Integer.toHexString( shaData[i] & 0xff );
			if( hs.length() == 1 ) hs = "0" + hs;
			newHashStringBuffer.append( hs );
		}

		return newHashStringBuffer.toString();
	}


	@Override
	protected SQLUriHandler.RepUriData _store( InputStream sourcein,
								String documentUniqueID,
								String repositoryUniqueID,
								String mime,
								String lastModified,
								String patID,
								boolean alreadyExists,
								String mdCreationTime ) throws Exception
	{
		sysLog.debug( "A1StoreData: start store buffer! hash:" + hashCode() + " url:" + this.secureFSUrl );

		long start = System.currentTimeMillis();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole document is buffered in memory (read 64 KiB at a time) because it is written
		// in one call, and the size and digest come from the same array.
		byte[] buffer = new byte[64*1024];
		int bytes = 0;
		while( ( bytes = sourcein.read( buffer ) ) != -1 )
		{
			out.write( buffer, 0, bytes );
		}
		// The source stream is closed here, so callers hand over ownership of it.
		sourcein.close();

		// The random GUID becomes a full path through createFile; that path is stored as the doc
		// path and is what _delete and _retrieve later use.
		String fname = Utilities.generateGUID( new Object() );
		fname = createFile( fname );
		byte[] docData = out.toByteArray();

		if( this.secureFSUrl != null && this.secureFSUrl.toLowerCase().startsWith( "sec:" ) )
		{
			try( java.nio.file.FileSystem secfs = java.nio.file.FileSystems.newFileSystem( new java.net.URI( secureFSUrl ), new java.util.HashMap(), Thread.currentThread().getContextClassLoader() ) )
			{
			java.nio.file.Files.write( secfs.getPath( fname ), docData, java.nio.file.StandardOpenOption.CREATE );
			}
		}
		else
		{
			at.tfr.securefs.client.ws.FileService svc = new at.tfr.securefs.client.ws.FileService( new java.net.URL( this.secureFSUrl ) );
			svc.getFileServicePort().write( fname, docData );
		}

		int docsize = docData.length;
		String md5String = _getMd5String( docData );

		long end = System.currentTimeMillis();

		sysLog.debug( "Time for write " + docsize + " Byte -> " + ( end - start ) + " ms. hash:" + hashCode() );

		sysLog.debug( "A1StoreData: end store buffer -> server:" + this.secureFSUrl + " Size:" + docsize + " MD5:" + md5String + " hash:" + hashCode() );

		SQLUriHandler.RepUriData repdata = new SQLUriHandler.RepUriData();
		repdata.setDocmime( mime );
		repdata.setDocuid( documentUniqueID );
		repdata.setRepuid( repositoryUniqueID );
		repdata.setDocPath( fname );
		repdata.setDocDataDigest( md5String );
		repdata.setDocsize( docsize );
		repdata.setDocDigestAlgorithm( "SHA1" );
		repdata.setStorefrm( A1StoreData.IdentStoreModeKey );
		// The store key holds the service URL used for this write.
		repdata.setStorekey( this.secureFSUrl );
		repdata.setLastModified( lastModified );

		// Runs only after repdata is fully filled, because it reads the path, size and digest from
		// it; a failed check throws, so no record is returned.
		_compareAfterStore( repdata, ident );

		sysLog.debug( repdata );
		return repdata;
	}


	@Override
	protected SQLUriHandler.RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception
	{
		return null;
	}
}

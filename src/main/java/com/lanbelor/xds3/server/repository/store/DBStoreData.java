/*
 * Keeps repository documents in the ddata database table, keyed by a generated GUID that serves as
 * the document path. _store passes the input through a byte-counting SHA1 DigestInputStream and
 * then a DeflaterInputStream straight into an INSERT, so the recorded size and digest describe the
 * uncompressed bytes while the row holds DEFLATE data. _getInputStream selects the row, undoes
 * GZIP or DEFLATE according to the record's compression format, and optionally decrypts using
 * keystore settings named by the store key. It returns a wrapper stream that closes the database
 * stream and statement when it is closed.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.CryptTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler;
import com.lanbelor.xds3.server.util.Utilities;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

public class DBStoreData extends StoreData
{
	public final static String IdentStoreModeKey = "DB";

	private final static SysOut sysLog = SysOut.getInstance( "XDS3" );

	protected DBStoreData( int mode, IdentC ident ) throws Exception
	{
		super( mode, ident );
	}

	@Override
	protected void _delete( SQLUriHandler.RepUriData repdata ) throws Exception
	{
		sysLog.debug( "DBStoreData.delete:" + repdata );

		// The connection comes from ident; only the prepared statement is closed in this method.
		Connection conn = ident.getRepositoryModifyDBConnection();
		PreparedStatement pstmt = null;
		try
		{
			pstmt = conn.prepareStatement( "delete from ddata where did = ?" );
			pstmt.setString( 1, repdata.getDocPath() );

			// The affected row count is not checked, so deleting a did with no row completes
			// without error.
			pstmt.execute();
			pstmt.close();
		}
		catch( Exception e )
		{
			if( pstmt != null ) pstmt.close();

			sysLog.error( e );
			throw e;
		}
	}


	@Override
	protected boolean _hasInputStream( SQLUriHandler.RepUriData repdata )
	{
		return true;
	}


	@Override
	protected InputStream _getInputStream( SQLUriHandler.RepUriData repdata ) throws Exception
	{
		Connection conn = ident.getRepositorySelectDBConnection();

		InputStream in = null;
		InputStream dbin = null;

		ResultSet rs = null;
		PreparedStatement stmt = null;

		try
		{
			stmt = conn.prepareStatement( "SELECT ddata FROM ddata where did = ? " );
			stmt.setString( 1, repdata.getDocPath() );
			rs = stmt.executeQuery();
			if( !rs.next() )
			{
				throw new Exception( "Can't find Document in DB. ("
										+ "docuid:" + repdata.getDocuid()
										+ ", repuid:" + repdata.getRepuid()
										+ ",did:" + repdata.getDocPath() + ")" );
			}

			dbin = rs.getBinaryStream( 1 );

			// Any format other than GZIP or DEFLATE, including null, returns the raw column bytes;
			// records written by _store say DEFLATE and are inflated.
			String compFormat = repdata.getCompressFromat();
			if( "GZIP".equals( compFormat ) )
			{
				in = new java.util.zip.GZIPInputStream( dbin );
			}
			else if( "DEFLATE".equals( compFormat ) )
			{
				in = new java.util.zip.InflaterInputStream( dbin );
			}
			else
			{
				in = dbin;
			}

			//-- Decrypt part
			String cryptKey = repdata.getStorekey();
			// A null key or one of at most one character means no decryption; otherwise the key is
			// used as a suffix, e.g. key "k2" reads crypt_KeystoreFile_k2, crypt_KeystorePasswd_k2
			// and crypt_KeystoreAlias_k2. Decryption wraps the decompressed stream.
			if( cryptKey != null && cryptKey.length() > 1 )
			{
				sysLog.debug( "cfg:" + cryptKey );

				String keystore_file = ConfigManager.getInstance().getConfigValue( ident, "crypt_KeystoreFile_" + cryptKey );
				String keystore_passwd = ConfigManager.getInstance().getConfigValue( ident, "crypt_KeystorePasswd_" + cryptKey );
				String keystore_alias = ConfigManager.getInstance().getConfigValue( ident, "crypt_KeystoreAlias_" + cryptKey );

				in = new CryptTool().getDecryptInputStream( keystore_file, keystore_alias, keystore_passwd, in );
			}

			// On success the result set, statement and streams stay open; they now belong to the
			// returned stream, which the caller must close.
			return new MyDBReaderStream( in, conn, rs, stmt );
		}
		catch( Exception ex )
		{
			// Each resource is closed in its own try, so a failing close is only logged and the
			// original exception is still rethrown.
			try
			{
				if( in != null ) in.close();
			}
			catch( Throwable w )
			{
				sysLog.error( w );
			}

			try
			{
				if( dbin != null ) dbin.close();
			}
			catch( Throwable w )
			{
				sysLog.error( w );
			}

			try
			{
				if( stmt != null ) stmt.close();
			}
			catch( Throwable w )
			{
				sysLog.error( w );
			}

			throw ex;
		}
	}


	private static int BUFFER_SIZE = 512*1024;


	/**
	 * Bundles the decoded stream with the JDBC objects it reads from, so closing it releases the
	 * database stream and the statement.
	 */
	private class MyDBReaderStream extends InputStream
	{
		private InputStream    dbinput;
		private Connection     conn  = null;
		private ResultSet      rs    = null;
		private Statement      stmt  = null;


		public MyDBReaderStream( InputStream dbinput, Connection conn, ResultSet rs, Statement stmt )
		{
			this.dbinput = dbinput;
			this.conn    = conn;
			this.rs      = rs;
			this.stmt    = stmt;
		}


		@Override
		public void close()
		{
			sysLog.debug( "close MyDBReaderStream !!" );

			// Separate catches let the statement close even when closing the stream fails.
			try{ this.dbinput.close(); }               catch( Exception e ) { e.printStackTrace(); }
			try{ this.stmt.close(); }                  catch( Exception e ) { e.printStackTrace(); }
		}

		@Override
		public int read() throws java.io.IOException
		{
			throw new java.io.IOException( "Not impemented" );
		}

		@Override
		public int read( byte[] buffer, int offset, int length ) throws java.io.IOException
		{
			// Array reads pass straight to the wrapped stream and return its count, or -1 at end.
			return dbinput.read( buffer, offset, length );
		}
	}


	@Override
	protected void _retrieve( SQLUriHandler.RepUriData repdata, OutputStream out ) throws Exception
	{
		throw new Exception( "DBStoreData -> _retrieve( SQLUriHandler.RepUriData repdata, OutputStream out ) not implemented !" );
	}


	/**
	 * Standalone check that round-trips a local file through DeflaterInputStream and
	 * InflaterInputStream, printing each chunk size and then the compressed, decompressed and file
	 * sizes; the decompressed total should equal the file length.
	 */
	public static void main( String[] args )
	{
		try
		{
			byte[] buffer = new byte[512];

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			File file = new File( "/Users/developer/Development/java/XDSCopy/src/samples/1000kdoc.txt" );
			FileInputStream in = new FileInputStream( file );

			DeflaterInputStream deflater = new DeflaterInputStream( in );

			int size = 0;

			int compsize = 0;
			int decompsize = 0;

			while( ( size = deflater.read( buffer ) ) != -1 )
			{
				System.out.println( "size:" + size );
				bout.write( buffer, 0, size );
				compsize += size;
			}

			System.out.println( "end compress ********" );

			InflaterInputStream decomp = new InflaterInputStream( new java.io.ByteArrayInputStream( bout.toByteArray() ) );

			bout = new ByteArrayOutputStream();

			while( ( size = decomp.read( buffer ) ) != -1 )
			{
				bout.write( buffer, 0, size );
				System.out.println( "size:" + size );
				decompsize += size;
			}

			System.out.println( "csize:" + compsize + " decompsize:" + decompsize + " fsize:" + file.length() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * The deflated stream is passed to the INSERT as the ddata value, and the driver consumes it
	 * during execute, so this method never holds the whole document in memory.
	 */
	private String _writeToDB( InputStream in, String did ) throws Exception
	{
		sysLog.startPart( this.getClass(), "_writeToDB" );

		Connection conn = ident.getRepositoryModifyDBConnection();

		PreparedStatement pstmt = null;
		String cryptKey = null;

		DeflaterInputStream deflater = null;

		try
		{
			deflater = new DeflaterInputStream( in );

			long start = System.currentTimeMillis();

			pstmt = conn.prepareStatement( "INSERT INTO ddata (did,ddata) VALUES (?,?)" );
			pstmt.setString( 1, did );

			pstmt.setBinaryStream( 2, deflater, -1 );

			pstmt.execute();
		}
		catch( Exception e )
		{
			sysLog.error( e );
			throw e;
		}
		finally
		{
			// Closing the deflater also closes the stream it wraps, which is the caller's
			// DigestInputStream.
			try{ deflater.close(); } catch( Exception e ) { sysLog.error( e ); }
			try{ if( pstmt != null ) pstmt.close(); } catch( Throwable e ) { sysLog.error( e ); }
		}

		sysLog.stopPart();
		
		return cryptKey;
	}


	protected boolean _encryptDocument() throws java.io.IOException
	{	
		// True only when the cryptDocument setting is "true" in any case; the default is false.
		String stat = ConfigManager.getInstance().getConfigValue( ident, ConfigKeys.cryptDocument, "false" );
		return "true".equalsIgnoreCase( stat );
	}


	/**
	 * Byte counter shared between _store and its anonymous DigestInputStream; it is reset at the
	 * start of each _store call.
	 */
	private int write_db_size = 0;

	@Override
	protected SQLUriHandler.RepUriData _store( InputStream in,
								String documentUniqueID,
								String repositoryUniqueID,
								String mime,
								String lastModified,
								String patID,
								boolean alreadyExists,
								String mdCreationTime ) throws Exception
	{
		String did = Utilities.generateGUID( new Object() );

		this.write_db_size = 0;
		MessageDigest  md  = MessageDigest.getInstance( "SHA1" );
		// counts the bytes passing through while the digest is computed
		DigestInputStream din = new java.security.DigestInputStream( in, md )
		{
			@Override
			public int read() throws java.io.IOException
			{
				System.out.println( "read()" );
				int i = super.read();
				if( i != -1 ) DBStoreData.this.write_db_size++;
				return i;
			}
			@Override
			public int read( byte[] buffer, int offset, int length ) throws java.io.IOException
			{
				int len = super.read( buffer, offset, length );
				// Only real data is counted: an end-of-stream -1 or a zero-length read adds
				// nothing.
				if( len > 0 ) DBStoreData.this.write_db_size += len;
				return len;
			}
		};


		// The digest is complete only after _writeToDB has read the stream to its end, so
		// md.digest() must come after this call.
		String cryptKey = _writeToDB( din, did );
		String md5String = _getMd5String( md.digest() );

		sysLog.debug( "size:" + write_db_size + " md5:" + md5String );

		SQLUriHandler.RepUriData repdata = new SQLUriHandler.RepUriData();
		repdata.setDocmime( mime );
		repdata.setDocuid( documentUniqueID );
		repdata.setRepuid( repositoryUniqueID );
		repdata.setDocPath( did );
		repdata.setDocDataDigest( md5String );
		// This is the uncompressed count: a 1000-byte document stored as a smaller deflated row
		// still records 1000.
		repdata.setDocsize( write_db_size );
		repdata.setDocDigestAlgorithm( "SHA1" );
		repdata.setStorefrm( DBStoreData.IdentStoreModeKey );
		repdata.setLastModified( lastModified );
		// Must match the DeflaterInputStream in _writeToDB, because _getInputStream picks its
		// decoder from this value.
		repdata.setCompressFormat( "DEFLATE" );

		if( cryptKey != null && cryptKey.length() > 1 ) repdata.setStorekey( cryptKey );

		return repdata;
	}


	private String _getMd5String( byte[] newHash )
	{
		StringBuffer newHashStringBuffer = new StringBuffer();
		for( int i = 0; i < newHash.length; i++ )
		{
			// Same hex rendering as in the other store: byte -1 gives "ff", byte 10 gives "0a", so
			// a 20-byte SHA1 digest becomes 40 characters.
			String hs = java.lang.Integer.toHexString( newHash[i] & 0xff );
			if( hs.length() == 1 ) hs = "0" + hs;
			newHashStringBuffer.append( hs );
		}

		return newHashStringBuffer.toString();
	}

	@Override
	protected SQLUriHandler.RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception
	{
		return null;
	}

}

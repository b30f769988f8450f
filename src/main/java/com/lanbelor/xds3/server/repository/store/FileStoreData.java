/*
 * Stores repository documents as files under a configured container directory and reads them back.
 * _store names each file with a generated GUID inside a year/month/day folder and writes it either
 * GZIP-compressed or through a CryptTool encrypting stream. It returns a RepUriData that records
 * the path, the SHA1 hex digest of the bytes as read from the input, the byte count, the
 * compression format and, for encrypted files, the keystore config key. _getInputStream and
 * _retrieve later use those recorded fields to choose how to unwrap the file, checking encryption
 * before compression. Deletion is skipped when the write-once setting is on.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.CryptTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;
import com.lanbelor.xds3.server.util.Utilities;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;

/**
 * Class to Handle XDS-Documents which are Stored in a Filesystem
 * 
 *
 */
public class FileStoreData extends StoreData
{
	/**
	 * Store-form value written into each RepUriData this class creates, marking the record as
	 * file-based.
	 */
	public static final String IdentStoreModeKey = "FILE";

	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	
	protected FileStoreData(int mode, IdentC ident) throws Exception
	{
		super(mode,ident);
	}


	@Override
	protected void _delete(RepUriData repdata) throws Exception
	{
		sysLog.debug("FileStoreData.delete:" + repdata);

		File f = new File(repdata.getDocPath());
		
		/*
		 * if write once then don't delete the file!!
		 */
		if (_writeOnlyOnceFS()==true)
		{
			sysLog.debug("It's a worm FS don't delete file:" + f);
			return;
		}
		
		// Reached only when write-once is off; only the file is removed here, the RepUriData
		// record is not changed.
		f.delete();
		
	}

	/**
	 * true if the filesystem is configured as write once (WORM)
	 * 
	 * @return
	 * @throws IOException
	 */
	private boolean _writeOnlyOnceFS() throws IOException
	{
		// Any value other than "true" (case ignored), including the "false" fallback for a missing
		// key, leaves deletion enabled.
		String stat = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.writeOnlyOnceFS,"false");
		
		if ("true".equalsIgnoreCase(stat))
		{
			return true;
		}
		return false;
	}


	/**
	 * Returns true for every record, since the document is a local file that _getInputStream can
	 * open.
	 */
	@Override
	protected boolean _hasInputStream(RepUriData repdata) 
	{
		return true;
	}
	
	
	@Override
	protected InputStream _getInputStream(RepUriData repdata) throws Exception
	{
		File f = new File(repdata.getDocPath());
		
		// The subclass only adds a debug log on close, so the moment the caller releases the file
		// handle shows in the log.
		FileInputStream in = new FileInputStream(f) {
			@Override
			public void close() throws IOException 
			{
				super.close();
				sysLog.debug("FileStoreData: Close DocumentStream !!");
			}
		};
		
		
		/*
		 * document crypted!?
		 */
		String cryptKey = repdata.getStorekey(); //the key to the crypt keystore file
		
		// A key of length 0 or 1 counts as no encryption, matching _store, which records only keys
		// longer than one character. Encryption is checked first because encrypted files are
		// written without GZIP and carry an empty compression format.
		if (cryptKey != null && cryptKey.length()>1)
		{
			sysLog.debug("cfg:" + cryptKey);
			
			// The three keystore settings are looked up by suffixing the stored key: key K reads
			// crypt_KeystoreFile_K, crypt_KeystorePasswd_K and crypt_KeystoreAlias_K.
			String keystore_file = 
				ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreFile_" + cryptKey);
			
			String keystore_passwd = 
				ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystorePasswd_" + cryptKey);
			
			String keystore_alias = 
				ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreAlias_" + cryptKey);

			InputStream din;
			try
			{
				din = new CryptTool().getDecryptInputStream(keystore_file, keystore_alias, keystore_passwd, in);
			}
			catch (Exception e)
			{
				// Closes the file stream if wrapping fails so the handle is not left open, then
				// rethrows.
				in.close();
				throw e;
			}
			
			return din;
		}

		/*
		 * compression
		 */
		String compFormat = repdata.getCompressFromat();
		// GZIPInputStream reads the gzip header in its constructor, so a file that is not gzip
		// data fails here with an IOException.
		if ("GZIP".equals(compFormat))
		{
			try
			{
				return new GZIPInputStream(in);
			}
			catch (IOException e)
			{
				in.close();
				throw e;
			}
		}
		
		// Neither encrypted nor GZIP: the raw file bytes are returned.
		return in;
	}
	
	/**
	 * retrieve the document
	 */
	@Override
	protected void _retrieve(RepUriData repdata, OutputStream out) throws Exception
	{
		File f = new File(repdata.getDocPath());
		
		InputStream in = null;
		
		// Same branch order as _getInputStream (encryption, then GZIP, then plain), so records
		// made by _store are decoded the way they were written.
		try
		{
			String compFormat = repdata.getCompressFromat();
			
			String cryptKey = repdata.getStorekey(); //the key to the crypt keystore file
			
			if (cryptKey != null && cryptKey.length()>1)
			{
				sysLog.debug("cfg:" + cryptKey);
				
				String keystore_file = 
					ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreFile_" + cryptKey);
				
				String keystore_passwd = 
					ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystorePasswd_" + cryptKey);
				
				String keystore_alias = 
					ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreAlias_" + cryptKey);

				in = new FileInputStream(f);
				in = new CryptTool().getDecryptInputStream(keystore_file, keystore_alias, keystore_passwd, in);
			}
			else if ("GZIP".equals(compFormat))
			{
				/*
				 * compression
				 */
				in = new FileInputStream(f);
				in = new GZIPInputStream(in);
			}
			else
			{
				/*
				 * no crypt or compression
				 */
				in = new FileInputStream(f);
			}
	
			
			// Copies decoded bytes to out in BUFFER_SIZE chunks; out is neither flushed nor closed
			// here, so the caller keeps ownership of it.
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;
			
			while ((len = in.read(buf)) !=-1)
			{
				out.write(buf, 0, len);
			}
		}
		finally
		{
			// Only the outermost stream is closed; in the GZIP case this also closes the file
			// stream beneath it.
			if (in !=null)
			{
				in.close();
			}
			
		}
		
	}

	/**
	 * crypt document if true
	 * 
	 * @return
	 * @throws IOException
	 */
	protected boolean _encryptDocument() throws IOException
	{
		String stat = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.cryptDocument,"false");
		
		// Values other than "true", ignoring case, select the compressed, unencrypted path in
		// _store.
		if ("true".equalsIgnoreCase(stat))
		{
			return true;
		}
		return false;
	}

	/**
	 * The steps run in a fixed order: the folder must exist before the file is opened, and size
	 * and digest are known only after the input is fully consumed. The metadata is returned, not
	 * persisted, here.
	 */
	@Override
	protected RepUriData _store(InputStream in,
								String documentUniqueID, 
								String repositoryUniqueID, 
								String mime, 
								String lastModified,
								String patID,
								boolean alreadyExists,
								String mdCreationTime) throws Exception
	{
		//generate a guid for the file name
		String fname = Utilities.generateGUID(new Object());
		
		//get the physical path in filesystem!
		String container= ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.documentFilesystemContainer,"/opt/spirit/archive/repository");
		
		//get the filename and the filepath
		String path = _createFilePath(container,fname,mdCreationTime);
		
		//write file to filesystem and return a SHA1 digest
		String md5String = null;
		String cryptKey = null;
		int size = 0;
		String compformat = "";
		
		// Unencrypted documents are always GZIP-compressed; compformat stays "" for encrypted
		// ones, which tells the readers not to gunzip.
		if (_encryptDocument()==false)
		{
			//encrypt = false
			FileInfo fi = _writeFile(path,in);
			md5String = fi.md5String;
			size = fi.size;
			compformat = fi.compr;
		}
		else
		{
			//encrypt = true
			cryptKey = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.cryptDBKey);
			// The config key name is passed on and later stored with the record, so readers can
			// find the same keystore settings.
			FileInfo fi = _writeEncryptedFile(path,in,cryptKey);
			md5String = fi.md5String;
			size = fi.size;
		}
		
		
		//write all informations to the repository table
		RepUriData repdata = new RepUriData();
		repdata.setDocmime(mime);
		repdata.setDocuid(documentUniqueID);
		repdata.setRepuid(repositoryUniqueID);
		repdata.setDocPath(path);
		repdata.setDocDataDigest(md5String);
		repdata.setDocsize(size);
		// Label matches the SHA1 MessageDigest used by both _writeFile and _writeEncryptedFile.
		repdata.setDocDigestAlgorithm("SHA1");
		repdata.setStorefrm(FileStoreData.IdentStoreModeKey);
		repdata.setLastModified(lastModified);
		repdata.setCompressFormat(compformat);
		
		//document crypted?
		if (cryptKey != null && cryptKey.length()>1)
		{
			repdata.setStorekey(cryptKey);
		}
		
		return repdata;
	}



	/**
	 * Turns a digest into lowercase hex, two characters per byte. The & 0xff maps a negative byte
	 * such as -5 to 251, giving "fb", and a one-digit result such as "a" is padded to "0a". A
	 * 20-byte SHA1 digest yields 40 characters.
	 */
	private String _getMd5String(byte[] newHash)
	{
		StringBuffer newHashStringBuffer = new StringBuffer();
        for (int i=0;i<newHash.length; i++) 
        {
        	String hs = Integer.toHexString(newHash[i] & 0xff);
        	if (hs.length()==1)
        	{
        		hs = "0" + hs;
        	}
        	newHashStringBuffer.append(hs);
        }
		return newHashStringBuffer.toString();
	}
	

	private static void _readDataHandler(DataHandler handler,OutputStream out) throws Exception
	{
		
		byte[] buf = new byte[BUFFER_SIZE];
		
		int len=0;
		
		InputStream in = handler.getInputStream();
		while ((len=in.read(buf))!=-1)
		{
			out.write(buf, 0, len);
		}
		out.flush();
	}
	
	/**
	 * Result of a write: size counts bytes read from the input before compression or encryption,
	 * and compr is "GZIP" only when _writeFile sets it.
	 */
	private class FileInfo
	{
		public int size=0;
		public String md5String="";
		public String compr="";
		
	}
	
	
	/**
	 * 512 KiB (524288 bytes) per read.
	 */
	private static int BUFFER_SIZE=1024*512;

	/**
	 * write the InputStream gzip compressed to the File
	 * 
	 * @param fname
	 * @param in
	 * @return
	 * @throws Exception
	 */
	private FileInfo _writeFile(String fname,InputStream in) throws Exception
	{
		MessageDigest md =  MessageDigest.getInstance("SHA1");

		File f = new File(fname);
		
		byte[] buf = new byte[BUFFER_SIZE];
		
		FileOutputStream fos= new FileOutputStream(f);
		int len=0;
		int filelen=0;
		try
		{
		GZIPOutputStream gzip = new GZIPOutputStream(fos);
		// The digest sits in front of the GZIP stream, so it hashes the original document bytes,
		// not the compressed file.
		DigestOutputStream dos = new DigestOutputStream( gzip, md);
		while ((len=in.read(buf))!=-1)
		{
			dos.write(buf, 0,len);
			filelen+=len;
		}
		dos.flush();
		// Closing the chain makes the GZIP stream write its trailer and then closes the file
		// stream.
		dos.close();
		}
		catch (Exception e)
		{
			// On any failure the partial file is closed and removed, so no truncated document is
			// left at the path.
			try { fos.close(); } catch (IOException ce) { }
			f.delete();
			throw e;
		}
		
		
		String md5str=_getMd5String(md.digest());
		
		FileInfo fi = new FileInfo();
		fi.size=filelen;
		// Checked after close, when the on-disk length is final.
		if (f.length()<1)
		{
			throw new Exception("Can't write File:" + fname + " size < 1 !!");
		}
		
		fi.md5String=md5str;
		fi.compr="GZIP";
		return fi;
	}
	


	/**
	 * write the InputStream to the File - use EncryptOutputStream
	 * 
	 * @param fname
	 * @param in
	 * @param cryptKey key of the crypt keystore entries (defined in Config file)
	 * @return
	 * @throws Exception
	 */
	private FileInfo _writeEncryptedFile(String fname,InputStream in,String cryptKey) throws Exception
	{
		
		String keystore_file = 
			ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreFile_" + cryptKey);
		
		String keystore_passwd = 
			ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystorePasswd_" + cryptKey);
		
		String keystore_alias = 
			ConfigManager.getInstance().getConfigValue(ident,"crypt_KeystoreAlias_" + cryptKey);
		
		MessageDigest md =  MessageDigest.getInstance("SHA1");

		File f = new File(fname);
		
		byte[] buf = new byte[BUFFER_SIZE];
		
		FileOutputStream fileout= new FileOutputStream(f);
		int len=0;
		int filelen=0;
		try
		{
		OutputStream cout = new CryptTool().getEncryptOutputStream(keystore_file, keystore_alias, keystore_passwd, fileout);
		BufferedOutputStream os = new BufferedOutputStream(cout);
		
		// The digest wraps the buffered encrypting stream, so it hashes the plaintext; the
		// encrypted file gets no GZIP layer.
		DigestOutputStream dos = new DigestOutputStream( os, md);
		while ((len=in.read(buf))!=-1)
		{
			dos.write(buf, 0,len);
			filelen+=len;
		}
		dos.flush();
		// Closing flushes the remaining buffered bytes into the encrypting stream.
		dos.close();
		}
		catch (Exception e)
		{
			try { fileout.close(); } catch (IOException ce) { }
			f.delete();
			throw e;
		}
		
		
		String md5str=_getMd5String(md.digest());
		
		FileInfo ret = new FileInfo();
		ret.size=filelen;
		ret.md5String=md5str;
		return ret;
	}
	

	/*
	 * don't print 1 -> 1 print 01
	 */
	private String _toPrint(int val)
	{
		// Pads 0 to 9 to two digits, e.g. month 3 becomes "03", so folder names sort in order; 10
		// and above pass through unchanged.
		if (val<10)
		{
			return "0" + val;
		}
		return "" + val;
	}
	
	/**
	 * will check if string is like document.XDSDocumentEntry.creationTime
	 * length can be 8,10,12,14
	 * @param value
	 * @return
	 */
	private boolean _checkCreationDateTime(String value)
	{
		try
		{
			if (value==null)
			{
				return false;
			}
			int len = value.length();
			
			String pattern="";
			// The length picks the pattern (8, 10, 12 or 14 characters); null or any other length
			// yields false without parsing.
			if (len==8) // yyyyMMdd
			{
				pattern="yyyyMMdd";
			}
			else if (len==10) // yyyyMMddHH 
			{
				pattern="yyyyMMddHH";
			}
			else if (len==12) // yyyyMMddHHmm
			{
				pattern="yyyyMMddHHmm";
			}
			else if (len==14) //yyyyMMddHHmmss
			{
				pattern="yyyyMMddHHmmss";
			}
			else
			{
				return false;
			}
			
			
			// Only whether parsing throws decides the result; the parsed value is discarded.
			java.text.SimpleDateFormat sdf =  new java.text.SimpleDateFormat(pattern);
			
			//try to parse
			sdf.parse(value);
			
			return true; //no exception
		}
		catch (Exception e)
		{
			// Failures are logged and reported as false, which makes _createFilePath fall back to
			// today's date.
			sysLog.error(e);
			return false;
		}
	}
	
	private String _createFilePath(String container,String fname, String mdCreationTime) throws Exception
	{
		// The default folder is container/YYYY/MM/DD from the current clock; Calendar.MONTH is
		// zero-based, hence the +1.
		Calendar today = Calendar.getInstance();
		
		//default container/y/m/d
		String path =container + File.separatorChar +
		String.valueOf(today.get(Calendar.YEAR)) + File.separatorChar + 
		_toPrint(today.get(Calendar.MONTH) + 1) + File.separatorChar + 
		_toPrint(today.get(Calendar.DAY_OF_MONTH));
		
		
		/*
		 * create a data-file-structure based on document.XDSDocumentEntry.creationTime
		 */
		if (_checkCreationDateTime(mdCreationTime)==true)
		{
			// yyyyMMdd = 0-3 year 4-5 month 6-7 day
			path = container + File.separatorChar +
			   mdCreationTime.substring(0, 4) + File.separatorChar + 
			   mdCreationTime.substring(4, 6) + File.separatorChar +
			   mdCreationTime.substring(6, 8);
			
			// Only the first 8 characters are used, so a valid 14-character time and its
			// 8-character date prefix map to the same folder.
			sysLog.debug("Create Doc-Path with XDSDocumentEntry.creationTime:" + path + ":");
		}
		
		File fl = new File(path);
		
		// Missing parent folders are created too; if creation fails, the store aborts before any
		// file is opened.
		if (!fl.exists())
		{
			if (!fl.mkdirs())
			{
				throw new Exception("unable to create dir >" +  fl.getAbsolutePath());
			}
		}
		
		// The GUID file name is appended once the folder exists, so the returned value is the full
		// file path stored as DocPath.
		path = path + File.separatorChar + fname;
		
		return path;
		
		
	}

	@Override
	protected RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception 
	{
		// The file store produces no integrated repository data and returns null.
		return null;
	}

}

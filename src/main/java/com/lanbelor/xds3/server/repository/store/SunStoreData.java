/*
 * Stores, reads back and deletes documents in an object archive through the honeycomb
 * NameValueObjectArchive client, which is reached over a host and a port. One constructor takes
 * the node from configuration for storing, and the other rebuilds the URL saved as store key in a
 * RepUriData for reading or deleting. _store streams the input through a digesting channel and
 * records the object identifier, size and hex digest in a new RepUriData. It then optionally reads
 * the object back through _compareAfterStore. _retrieve streams the object through a second
 * digesting channel and checks size and digest against that record.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;
import com.sun.honeycomb.client.NameValueObjectArchive;
import com.sun.honeycomb.client.ObjectIdentifier;
import com.sun.honeycomb.client.SystemRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public class SunStoreData extends StoreData {
	/**
	 * Client connection created by _init; every store, retrieve and delete goes through it.
	 */
	private NameValueObjectArchive	archive;

	/**
	 * Written as the store format into each RepUriData that _store builds.
	 */
	public static final String		IdentStoreModeKey	= "SUN StorageTek 5800";

	private final static SysOut		sysLog				= SysOut.getInstance("XDS3");

	/**
	 * Interimsobjekt fuer dar Speichern
	 * 
	 * @throws Exception
	 */
	protected SunStoreData(int mode, final IdentC ident) throws Exception {
		super(mode, ident);
		// Node and port come from configuration, so new documents go to the archive that is
		// currently configured.
		URL u = _getConfigURL(ident);
		_init(u);
	}

	/**
	 * Interimsobjekt um dokument auszulesen
	 * 
	 * @throws Exception
	 */
	protected SunStoreData(RepUriData repdata, int mode, final IdentC ident) throws Exception {
		super(mode, ident);
		URL u = new URL(repdata.getStorekey());
		_init(u);
	}

	/**
	 * Returning false marks that this store offers no direct input stream; _getInputStream below
	 * always throws, and reading goes through _retrieve.
	 */
	@Override
	protected boolean _hasInputStream(RepUriData repdata) {
		return false;
	}

	@Override
	protected InputStream _getInputStream(RepUriData repdata) throws Exception {
		throw new Exception("SunStoreData: _getInputStream not Implemented!");
	}

	protected void _init(URL u) throws Exception {
		try {
			// These two values only appear in the debug message.
			final String DATASETNS = "1";
			final String DATASETNSV = "1";
			sysLog.debug("INIT SunStoreData:" + u + " Version:" + DATASETNS + "." + DATASETNSV);
			String host = u.getHost();
			// URL.getPort returns -1 when the URL names no port; URLs built by _getConfigURL
			// always carry one.
			int port = u.getPort(); 
			archive = new NameValueObjectArchive(host, port);

		} catch (NoClassDefFoundError exa) {
			// A NoClassDefFoundError means the honeycomb client classes are missing at run time;
			// it is rethrown as a checked Exception carrying the URL.
			throw new Exception("Sun Config:" + u, exa);
		}
	}

	private URL _getConfigURL(final IdentC ident) throws Exception {
		String server = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekNode, "localhost");
		String tmp = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekPort, "8090");

		URL u = new URL("http://" + server + ":" + tmp);

		return u;
	}

	@Override
	protected void _retrieve(RepUriData repdata, OutputStream out) throws Exception {
		MyWritableByteChannel channel = new MyWritableByteChannel(out);
		
		sysLog.debug("_retrieve: start hash:" + hashCode());

		long start = System.currentTimeMillis();

		// The archive pushes the object's bytes into the channel, which hashes and counts them as
		// they pass to out; the return value is the size the archive reports.
		long readsize = archive.retrieveObject(new ObjectIdentifier(repdata.getDocPath()),channel);

		long end = System.currentTimeMillis();
		
		int writtenSize = channel.getWrittenSize(); 
		String md5String = channel.getMD5();

		sysLog.debug("Time for read " + writtenSize + " Byte -> " + (end - start) + " ms hash:" + this.hashCode());
		sysLog.debug("_retrieve: end size:" + readsize + " hash:" + this.hashCode());


		// Three checks run in order: archive size against the size recorded at store time, bytes
		// written against archive size, then the digest. Any mismatch throws after out has already
		// received the data.
		if (repdata.getDocsize() != readsize) {
			throw new Exception("1)Readsize (" + readsize + ") != expected Docsize (" + repdata.getDocsize() + ") !");
		}
		if (writtenSize != readsize) {
			throw new Exception("2)Readsize (" + readsize + ") != writtenSize (" + writtenSize + ") !");
		}

		// getMD5 yields lowercase hex, so this matches the digest string that _store saved.
		if (!md5String.equals(repdata.getDocDataDigest())) {
			throw new Exception("3) MD5 is different (s:" + repdata.getDocDataDigest() + " read:" + md5String + ") !");
		}
		sysLog.debug("END reading from SUN ! hash:" + this.hashCode());
	}

	@Override
	protected void _delete(RepUriData repdata) throws Exception {
		String oid = repdata.getDocPath();
		archive.delete(new ObjectIdentifier(oid));
	}

	protected void _compareAfterStore(RepUriData repdata, final IdentC ident) throws Exception {
		// Any configured value other than true, in any case, turns the read-back off; the default
		// is on.
		String mode = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekNodeCompareAfterWrite,
				"true");
		if (!"true".equalsIgnoreCase(mode)) return;

		sysLog.debug("_compareAfterStore: start");

		// kopieren in ein ByteArrayOutputStream
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The whole document is held in memory; _retrieve already checks size and digest, so this
		// length test is a second check on the buffered copy.
		_retrieve(repdata, bout);

		byte[] data = bout.toByteArray();

		if (repdata.getDocsize() != data.length) {
			String txt = "_compareAfterStore Failed buffer should have " + repdata.getDocsize() + " but got "
					+ data.length;
			sysLog.debug(txt);
			throw new Exception(txt);
		}
	}

	@Override
	protected RepUriData _store(InputStream in, final String documentUniqueID, final String repositoryUniqueID,
			final String mime, final String lastModified, final String patID, final boolean alreadyExists, final String mdCreationTime)
			throws Exception {
		URL u = _getConfigURL(ident);

		sysLog.debug("Sun: start store buffer! hash:" + this.hashCode());

		  long start = System.currentTimeMillis();

		  // Wrapping the input makes the digest and byte count cover exactly what the archive
		  // consumed.
		  MyReadableByteChannel bchan = new MyReadableByteChannel(in);
		  
		SystemRecord sr = archive.storeObject(bchan);
		
		String oid = sr.getObjectIdentifier().toString();

		long end = System.currentTimeMillis();

		// Read only after storeObject returns, because the digest is final only once the whole
		// stream has been consumed.
		String md5String = bchan.getMD5();
		int size = bchan.getWrittenSize();

		  sysLog.debug("Time for write " + size + " Byte -> " + (end - start) + " ms. hash:" + this.hashCode());
		  sysLog.debug("Sun: end store buffer -> id:" + oid + " Size:" + size + " MD5:" + md5String + " hash:" + this.hashCode());

		  RepUriData repdata = new RepUriData();
		  repdata.setDocmime(mime);
		  repdata.setDocuid(documentUniqueID);
		  repdata.setRepuid(repositoryUniqueID);
		  repdata.setDocPath(oid);
		  repdata.setDocDataDigest(md5String);
		  repdata.setDocsize(size);
		  // Matches the SHA1 MessageDigest that both channels use to build the stored digest.
		  repdata.setDocDigestAlgorithm("SHA1");
		  repdata.setStorefrm(IdentStoreModeKey);
		  repdata.setStorekey(u.toString());
		  repdata.setLastModified(lastModified);

		  // Runs once repdata is complete, because the read-back needs its path, size and digest;
		  // a failure throws and no repdata is returned.
		  _compareAfterStore(repdata, ident);

		  return repdata;
	}

	/**
	 * Adapts an OutputStream to the channel that retrieveObject writes into, hashing and counting
	 * every byte.
	 */
	private class MyWritableByteChannel implements WritableByteChannel {

		private DigestOutputStream dos = null;
		private boolean isopen = true;
		private MessageDigest md = null;
		private int writtenSize = 0;

		public MyWritableByteChannel(OutputStream out) throws Exception {
			md = MessageDigest.getInstance("SHA1");
			BufferedOutputStream os = new BufferedOutputStream(out);
			dos = new DigestOutputStream(os, md);
			
		}

		private final static int BUFFER_SIZE=8192;
		private byte[] data = new byte[BUFFER_SIZE];

		public int write(ByteBuffer src) throws IOException {
			// At most 8192 bytes are taken per call; with 20000 remaining, this call writes 8192
			// and returns 8192, leaving the rest for later calls.
			int len = Math.min(BUFFER_SIZE, src.remaining());
			sysLog.debug("write MyWritableByteChannel:" + len);
			src.get(data, 0, len);
			dos.write(data, 0, len);
			dos.flush();
			writtenSize += len;
			return len;
		}

		private String _getMd5String(byte[] newHash) {
			StringBuffer newHashStringBuffer = new StringBuffer();

			for (int i = 0; i < newHash.length; i++) {
				// Masking with 0xff maps bytes to 0 to 255, e.g. -1 becomes ff, and one digit gets
				// a leading zero, so a 20-byte SHA1 digest gives 40 characters.
				String hs = Integer.toHexString(newHash[i] & 0xff);
				if (hs.length() == 1) hs = "0" + hs;

				newHashStringBuffer.append(hs);
			}
			return newHashStringBuffer.toString();
		}

		public String getMD5() {
			// MessageDigest.digest() resets the digest, so call this once, after all data has
			// passed.
			return _getMd5String(md.digest());
		}

		public int getWrittenSize() { 
			return writtenSize;
		}

		/**
		 * Only marks the channel closed; the wrapped stream stays open.
		 */
		public void close() {
			sysLog.debug("Closed !!");
			isopen = false;
		}

		public boolean isOpen() {
			return isopen;
		}

	}

	/**
	 * Adapts an InputStream to the channel that storeObject reads from, hashing and counting every
	 * byte handed over.
	 */
	private class MyReadableByteChannel implements ReadableByteChannel{
		private DigestInputStream dos = null;
		private boolean isopen = true;
		private MessageDigest md = null;
		private int writtenSize = 0;

		public MyReadableByteChannel(InputStream in) throws Exception {
			md = MessageDigest.getInstance("SHA1");
			BufferedInputStream os = new BufferedInputStream(in);
			dos = new DigestInputStream(os, md);
			
		}
		private final static int BUFFER_SIZE=8192;
		private byte[] buf = new byte[BUFFER_SIZE];
		public int read(ByteBuffer src) throws IOException {
			// Reads at most 8192 bytes or what fits in src; at end of stream it returns -1 and
			// counts nothing.
			int maxlen = Math.min(BUFFER_SIZE, src.remaining());
			int len = dos.read(buf, 0, maxlen);
			sysLog.debug("read start MyReadableByteChannel:" + len);
			if (len==-1) return -1;

			writtenSize += len;
			src.put(buf,0,len);
			
			sysLog.debug("read end MyReadableByteChannel: len:" + len);

			return len;
		}

		private String _getMd5String(byte[] newHash) {
			StringBuffer newHashStringBuffer = new StringBuffer();

			for (int i = 0; i < newHash.length; i++) {
				String hs = Integer.toHexString(newHash[i] & 0xff);
				if (hs.length() == 1) hs = "0" + hs;

				newHashStringBuffer.append(hs);
			}
			return newHashStringBuffer.toString();
		}

		public int getWrittenSize() { 
			return writtenSize;
		}
		public String getMD5() {
			return _getMd5String(md.digest());
		}
		public void close() throws IOException {
			sysLog.debug("Closed !!");
			isopen = false;
		}
		public boolean isOpen() {
			return isopen;
		}

	}

	@Override
	protected RepUriData _createIntegratedSourceRepositoryData(final String documentUniqueID, final String repositoryUniqueID) throws Exception {
	    // Returns null, so this store builds no integrated source repository data.
	    return null;
	}
	
}

/*
 * Stores repository documents on an HTTP storage server, writing with PUT and reading with GET.
 * _store streams the input to the configured base URL plus year/month/day/GUID while computing a
 * SHA1 hex digest and a byte count. It can re-read the document through _retrieve to compare, then
 * returns a RepUriData whose store key holds the dated folder URL and whose path holds the GUID.
 * _retrieve rebuilds the URL from those two fields and checks the downloaded size and digest
 * against the record. Both requests carry an hcp-ns-auth cookie built from the login setting read
 * once in the constructor.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;
import com.lanbelor.xds3.server.util.Utilities;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

/**
 * 
 * HCAP Storage arrays!
 * 
 *
 */
public class HCAPStoreData extends StoreData
{
	/**
	 * Store-form value written into each RepUriData created here.
	 */
	public static final String IdentStoreModeKey = "HCAP";
	
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	
	/**
	 * Raw login setting read once at construction; it is null when the value is shorter than two
	 * characters, and then no auth cookie is sent.
	 */
	private String hcaplogininfo=null;

	protected HCAPStoreData(int mode, IdentC ident) throws Exception
	{
		super(mode,ident);

		hcaplogininfo = _getLoginConfig(ident);
	}

	@Override
	protected void _delete(RepUriData repdata) throws Exception
	{
		// Only logs; no request is sent to the storage server, so the remote object stays in
		// place.
		sysLog.debug("HCAPStoreData delete :" + repdata.toString());
	}

	@Override
	protected InputStream _getInputStream(RepUriData repdata) throws Exception
	{
		throw new Exception("HCAPStoreData: _getInputStream not Implemented!");
	}

	@Override
	protected boolean _hasInputStream(RepUriData repdata)
	{
		// False marks this store as having no direct stream, since _getInputStream throws;
		// documents are read with _retrieve.
		return false;
	}

	
	private String _getLoginConfig(IdentC ident) throws Exception
	{
		String up = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.HCAPLoginValue,"myuser/PASSWORD_PLACEHOLDER");
		
		// Values under two characters are treated as not configured.
		if ((up==null ) || (up.length()<2))
		{
			return null;
		}
		
		return up;
	}
	
	/**
	 * Will return null 
	 * if no or invalid configuration
	 * 
	 * Return the encoded login-info-string if config valid
	 * 
	 * Base64:Md5
	 * 
	 * @param up
	 * @return
	 * @throws Exception
	 */
	private String _getHCAPLoginInfo(String up) throws Exception
	{
		if ((up==null ) || (up.length()<2))
		{
			return null;
		}
		
		// The literal value "8080" is treated as no login.
		if ("8080".equals(up))
		{
			return null;
		}
		
		String[] userpass=new String[] {"",""};
		
		// Separators are tried in the fixed order @ , : / and the first one that occurs at all
		// wins, not the earliest in the string: for "a/b@c" the split is at @, giving user "a/b"
		// and password "c".
		int index = up.indexOf("@");
		if (index==-1)
		{
			index = up.indexOf(",");
		}
		if (index==-1)
		{
			index = up.indexOf(":");
		}
		if (index==-1)
		{
			index = up.indexOf("/");
		}
		
		// No separator, or one in last position that would leave an empty password, yields null,
		// and the request then goes out without the cookie.
		if (index==-1 || index>=up.length()-1)
		{
			sysLog.debug("Can't identify/split username and password tried to split them (used chars: @,:/)"); 
			return null;
		}
		
		userpass[0] = up.substring(0,index);
		userpass[1] = up.substring(index+1);
		
		// The cookie value is Base64 of the UTF-8 user name, a colon, then the 32-digit hex MD5 of
		// the password.
		userpass[0]=DatatypeConverter.printBase64Binary(userpass[0].getBytes("UTF-8"));
		userpass[1]=_hashPassword(userpass[1]);
		
		return userpass[0] + ":" +  userpass[1];
	}
	
	
	private void _addHCAPAuthentication(HttpURLConnection conn,String up) throws Exception
	{
		if (up==null)
		{
			return;
		}
		
		String cookie =_getHCAPLoginInfo(up);
		if (cookie==null)
		{
			return;
		}
		
		// Set as a request header before connect, while request properties can still be changed.
		conn.setRequestProperty("Cookie", "hcp-ns-auth=" + cookie);
		sysLog.debug("Auth: hcp-ns-auth cookie set");
	}
	
	/**
	 * Returns null after logging if MD5 or UTF-8 encoding is unavailable.
	 */
	private String _hashPassword(String password)
	{
        String hashword = null;
        try 
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(password.getBytes("UTF-8"));
            // The digest is formatted as exactly 32 hex digits, keeping leading zeros.
            BigInteger hash = new BigInteger(1, md5.digest());
            hashword = String.format("%032x", hash);
        } 
        catch (Exception ex) 
        {
        	sysLog.error(ex);
        }
        return hashword;
    }
	
	
	/**
	 * retrieve the document
	 */
	@Override
	protected void _retrieve(RepUriData repdata, OutputStream out) throws Exception
	{
		sysLog.debug("_retrieve: start hash:" + hashCode());
		
		int docsize=0;
		String md5String=null;
		
		
		// The store key holds the dated folder URL and the doc path holds the GUID, both as set by
		// _store, so joining them rebuilds the PUT URL.
		String server = repdata.getStorekey();
		String fname = repdata.getDocPath();
		
		
		URL u = new URL(server + "/" + fname);

		
		long start=System.currentTimeMillis();
		
		HttpURLConnection huc = (HttpURLConnection)u.openConnection();
		
		_addHCAPAuthentication(huc,hcaplogininfo);
        
		huc.setRequestMethod("GET");
		
		huc.setDoInput(true);

        huc.connect();
        
        //read the document content from the response
        
        InputStream httpin = null;
        try
        {
        httpin = huc.getInputStream();
        
        // SHA1 over the downloaded bytes, compared later with the digest recorded at store time.
        MessageDigest md =  MessageDigest.getInstance("SHA1");
        
        byte[] buf = new byte[BUFFER_SIZE];
		
		BufferedInputStream os = new BufferedInputStream(httpin);
		
		DigestInputStream dos = new DigestInputStream( os, md);
		int len=0;
		// Each chunk is counted and forwarded to out as it arrives, so out already holds the data
		// when a later status, size or digest check throws.
		while ((len=dos.read(buf))!=-1)
		{
			docsize+=len;
			out.write(buf, 0,len);
		}
		out.flush();
		
		md5String=_getMd5String(md.digest());

		
		//check respcode
        int respCode = huc.getResponseCode();
		// Status 200 to 300 inclusive counts as success; otherwise the error body is read and put
		// into the exception text.
		if (!(respCode>=200 && respCode<=300))
		{
			sysLog.debug("Error can't read from " + u.toString() + " status:" + respCode);
			
			InputStream result= huc.getErrorStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int bytes=0;
			while (result!=null && (bytes=result.read(buf))!=-1)
			{
				bout.write(buf, 0,bytes);
			}
			
			//close
			huc.disconnect();
			
			throw new Exception("Error reading from URL:" + u.toString() + " HttpErrorCode=" + respCode + " -> " + new String(bout.toByteArray()));
		}
		
        //close
        huc.disconnect();
        }
        finally
        {
        	// The finally block disconnects and closes the stream on every exit path, including
        	// thrown exceptions.
        	huc.disconnect();
        	if (httpin!=null)
        	{
        		httpin.close();
        	}
        }
		
		long end=System.currentTimeMillis();
		sysLog.debug("Time for read "+docsize + " Byte -> " +  (end-start)  + " ms hash:" + hashCode());

		sysLog.debug("_retrieve: end size:" + docsize + " hash:" + hashCode());
		
		// Size and digest checks run after the stream is fully read and closed; a mismatch throws
		// even though the bytes were already written to out.
		if (repdata.getDocsize()!=docsize)
		{
			throw new Exception("1)Readsize (" + docsize +") != expected Docsize ("+ repdata.getDocsize()  + ") !");
		}
		
		if (md5String.equalsIgnoreCase(repdata.getDocDataDigest())==false)
		{
			throw new Exception("3) MD5 is different (s:" + repdata.getDocDataDigest() + " read:" + md5String +") !");
		}
		
		sysLog.debug("END reading from HCAP ! hash:" + hashCode());
	}
	
	
	protected void _compareAfterStore(RepUriData repdata, IdentC ident) throws Exception
	{
		String mode = ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.SunStorageTekNodeCompareAfterWrite,"true");
		// The check runs unless the setting holds something other than "true" (case ignored); its
		// default is "true".
		if (!"true".equalsIgnoreCase(mode))
		{
			return;
		}
		
		sysLog.debug("_compareAfterStore: start");
		
		// Buffers the whole document in memory; _retrieve has already compared size and digest,
		// and the length check here repeats the size comparison on the buffer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		this._retrieve(repdata, bout);
		
		byte[] data = bout.toByteArray();
		
		if (repdata.getDocsize()!=data.length)
		{
			String txt = "_compareAfterStore Failed buffer should have " + repdata.getDocsize() + " but got " + data.length;
			sysLog.debug(txt);
			throw new Exception(txt);
		}
	}

	/**
	 * Two lowercase hex characters per byte, padded as needed; a SHA1 digest yields 40 characters.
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
	
	/**
	 * 512 KiB (524288 bytes) per read, for both upload and download.
	 */
	private static int BUFFER_SIZE=1024*512;

	private String _getConfigURL(IdentC ident) throws Exception
	{
		// Base URL under which the dated folders are built.
		return ConfigManager.getInstance().getConfigValue(ident,ConfigKeys.SunStorageTekNode,"http://localhost:xx/yy");
	}
	
	/**
	 * Two-digit padding for month and day, e.g. 7 becomes "07".
	 */
	private String _toPrint(int val)
	{
		if (val<10)
		{
			return "0" + val;
		}
		return "" + val;
	}
	
	private String _createFilePath(String container) throws Exception
	{
		Calendar today = Calendar.getInstance();
		
		// Uses forward slashes because the result is a URL, and uses today's date; the document
		// creation time is not consulted.
		String path =container +
		"/" + 
		String.valueOf(today.get(Calendar.YEAR)) 
		+ "/" + 
		_toPrint(today.get(Calendar.MONTH) + 1) 
		+  "/" + 
		_toPrint(today.get(Calendar.DAY_OF_MONTH));

		return path;
	}

	
	/**
	 * write the inputstream
	 */
	@Override
	protected RepUriData _store(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime,String lastModified,
			String patID, boolean alreadyExists,String mdCreationTime) throws Exception
	{
		String md5String=null;
		int docsize=0;
		
		//generate a guid for the file name
		String fname = Utilities.generateGUID(new Object());
		
		//get the physical path 
		String cfgurl = _getConfigURL(ident);
		// Base URL B gives B/YYYY/MM/DD, and the object is written to that folder plus "/" plus
		// the GUID.
		String filelocation = _createFilePath(cfgurl);
		
		URL u = new URL(filelocation+"/"+fname);

		sysLog.debug("HCAP: start store buffer! hash:" + hashCode());
		
		long start=System.currentTimeMillis();
		
		HttpURLConnection huc = (HttpURLConnection)u.openConnection();
        
		_addHCAPAuthentication(huc,hcaplogininfo);
		
		huc.setRequestMethod("PUT");

		huc.setDoOutput(true);
        huc.setUseCaches(false);
        
        // setFollowRedirects is static and changes the default for HttpURLConnection instances
        // across the JVM.
        HttpURLConnection.setFollowRedirects(true);
        
        huc.connect();
        
        //put the document content in the request body
        OutputStream httpout = null;
        try
        {
        httpout = huc.getOutputStream();
       
        
        
		MessageDigest md =  MessageDigest.getInstance("SHA1");
        
		byte[] buf = new byte[BUFFER_SIZE];
		
		BufferedInputStream in = new BufferedInputStream(sourcein);
		
		// The digest wraps the source stream, so it covers exactly the bytes sent in the PUT body.
		DigestInputStream dos = new DigestInputStream( in, md);
		int len=0;
		while ((len=dos.read(buf))!=-1)
		{
			docsize+=len;
			httpout.write(buf, 0,len);
		}
		httpout.flush();

		md5String=_getMd5String(md.digest());
		
		 //check respcode
        int respCode = huc.getResponseCode();
        sysLog.debug("respCode:" + respCode);
        
		// The response code is requested only after the body is written and flushed;
		// getResponseCode completes the request.
		if (respCode>=200 && respCode<=300)
		{
	        //close
	        huc.disconnect();
	        
			long end=System.currentTimeMillis();
			sysLog.debug("Time for write "+docsize + " Byte -> " +  (end-start)  + " ms. hash:" + hashCode());
			
			sysLog.debug("HCAP: end store buffer -> server:" + u.toString() + " Size:" + docsize + " MD5:" + md5String + " hash:" + hashCode());
			
			//write all information  to the repository table
			RepUriData repdata = new RepUriData();
			repdata.setDocmime(mime);
			repdata.setDocuid(documentUniqueID);
			repdata.setRepuid(repositoryUniqueID);
			repdata.setDocPath(fname);
			repdata.setDocDataDigest(md5String);
			repdata.setDocsize(docsize);
			repdata.setDocDigestAlgorithm("SHA1");
			repdata.setStorefrm(HCAPStoreData.IdentStoreModeKey);
			// The folder URL goes into the store key and only the GUID into the path; _retrieve
			// joins them with a slash.
			repdata.setStorekey(filelocation);
			repdata.setLastModified(lastModified);
			
			/*
			 * compare
			 */
			_compareAfterStore(repdata,ident);
			
			// Returned only after the read-back comparison, when enabled, has passed; a mismatch
			// throws instead.
			return repdata;
		}

		InputStream result= huc.getErrorStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int bytes=0;
		while (result!=null && (bytes=result.read(buf))!=-1)
		{
			bout.write(buf, 0,bytes);
		}
		
		//close
		huc.disconnect();
		
		// A failed upload throws with the server's error body as the message, which is empty when
		// no error stream is given.
		throw new Exception(new String(bout.toByteArray()));
        }
        finally
        {
        	huc.disconnect();
        	if (httpout!=null)
        	{
        		httpout.close();
        	}
        }
	}

	

	/**
	 * This store has no integrated repository data, so null is returned.
	 */
	@Override
	protected RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception 
	{
		//HCAP store data has no integrated repository data
		return null;
	}
}

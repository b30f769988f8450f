/*
 * Stores, fetches and deletes document bytes on an HTTP server with PUT, GET and DELETE against a
 * base URL taken from configuration, and hands records whose store format is FILE to FileStoreData
 * instead. _store streams the input to the server while computing a SHA-1 digest and the byte
 * count, and records both with the base URL in a RepUriData. Unless configuration turns it off,
 * _store then reads the document back through _retrieve, which rechecks size and digest. _delete
 * and _retrieve rebuild the same URL from the record's storekey, encoded document path and encoded
 * repository id. No input stream access is offered: _hasInputStream is false and _getInputStream
 * throws.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class HTTPStoreData extends StoreData {
    /**
     * Store format written into every record _store creates over HTTP; StorageFactory matches
     * records against it case-insensitively to choose this class again.
     */
    public static final String IdentStoreModeKey = "HTTP";
    private static final SysOut sysLog;

    protected HTTPStoreData(int mode, IdentC ident) throws Exception {
        super(mode, ident);
    }

    @Override
    protected void _delete(RepUriData repdata) throws Exception {
        String mode = repdata.getStorefrm();
        sysLog.debug("HTTPStoreData _delete repdata:" + repdata);
        // A record marked FILE, in any letter case, is deleted by a new FileStoreData; storefrm
        // must not be null, because equalsIgnoreCase is called on it.
        if (mode.equalsIgnoreCase("FILE")) {
            sysLog.debug("HTTPStoreData _delete switch to FileStoreData:" + repdata);
            FileStoreData fsd = new FileStoreData(1, ident);
            fsd._delete(repdata);
        } else {
            sysLog.debug("_delete: start hash:" + hashCode());
            String filelocation = repdata.getStorekey();
            String fname = this._checkValueFroUri(repdata.getDocPath());
            String docuid = this._checkValueFroUri(repdata.getDocuid());
            String repuid = this._checkValueFroUri(repdata.getRepuid());
            URL u = new URL(filelocation + "/" + fname + "?repuid=" + repuid);
            sysLog.debug("_delete:" + u.toString());
            long start = System.currentTimeMillis();
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setRequestMethod("DELETE");
            huc.setDoInput(true);
            huc.setDoOutput(true);
            huc.connect();
            byte[] buf = new byte[BUFFER_SIZE];
            int respCode = huc.getResponseCode();
            sysLog.debug("_delete respCode:" + respCode);
            // Statuses 200 through 300, both inclusive, count as done; any other status copies the
            // error body into the exception message.
            if (respCode >= 200 && respCode <= 300) {
                huc.disconnect();
                long end = System.currentTimeMillis();
                sysLog.debug("Time for _delete in " + (end - start) + " ms hash:" + hashCode());
            } else {
                sysLog.debug("_delete:Error can't read from " + u.toString() + " status:" + respCode);
                InputStream result = huc.getErrorStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int bytes = 0;
                // getErrorStream returns null when the server sent no body, so the loop stops at
                // once and the message ends with empty text.
                while (result != null && (bytes = result.read(buf)) != -1) {
                    bout.write(buf, 0, bytes);
                }
                huc.disconnect();
                throw new Exception("_delete:Error reading from URL:" + u.toString() + " HttpErrorCode=" + respCode
                        + " -> " + new String(bout.toByteArray()));
            }
        }
    }

    @Override
    protected InputStream _getInputStream(RepUriData repdata) throws Exception {
        throw new Exception("HTTPStoreData: _getInputStream not Implemented!");
    }

    @Override
    protected boolean _hasInputStream(RepUriData repdata) {
        return false;
    }

    /**
     * Encodes with URLEncoder's single-argument form, which uses the platform default charset, so
     * a space becomes + and reserved characters become %XX; null and empty values are returned
     * unchanged.
     */
    private String _checkValueFroUri(String val) {
        if (val != null && val.length() != 0) {
            return URLEncoder.encode(val);
        } else {
            return val;
        }
    }

    @Override
    protected void _retrieve(RepUriData repdata, OutputStream out) throws Exception {
        String mode = repdata.getStorefrm();
        sysLog.debug("HTTPStoreData _retrieve repdata:" + repdata);
        // FILE records are read through FileStoreData's public retrieve, so the bytes go to the
        // same out stream.
        if (mode.equalsIgnoreCase("FILE")) {
            sysLog.debug("HTTPStoreData _retrieve switch to FileStoreData:" + repdata);
            FileStoreData fsd = new FileStoreData(1, ident);
            fsd.retrieve(repdata, out);
        } else {

            sysLog.debug("HTTPStoreData _retrieve: start hash:" + hashCode());
            int docsize = 0;
            String md5String = null;
            String filelocation = repdata.getStorekey();
            String fname = this._checkValueFroUri(repdata.getDocPath());
            String docuid = this._checkValueFroUri(repdata.getDocuid());
            String repuid = this._checkValueFroUri(repdata.getRepuid());
            URL u = new URL(filelocation + "/" + fname + "?repuid=" + repuid);
            sysLog.debug("HTTPStoreData _retrieve:" + u.toString());
            long start = System.currentTimeMillis();
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setRequestMethod("GET");
            huc.setDoInput(true);
            huc.connect();
            byte[] buf = new byte[BUFFER_SIZE];
            int respCode = huc.getResponseCode();
            sysLog.debug("HTTPStoreData _retrieve respCode:" + respCode);
            if (respCode >= 200 && respCode <= 300) {
                InputStream httpin = huc.getInputStream();
                // The digest grows as bytes pass through the DigestInputStream into out, so
                // md.digest() is complete only after the loop ends; SHA1 is also the algorithm
                // _store records.
                MessageDigest md = MessageDigest.getInstance("SHA1");
                BufferedInputStream os = new BufferedInputStream(httpin);
                DigestInputStream dos = new DigestInputStream(os, md);
                int len = 0;
                while ((len = dos.read(buf)) != -1) {
                    docsize += len;
                    out.write(buf, 0, len);
                }
                out.flush();
                md5String = this._getMd5String(md.digest());
                huc.disconnect();
                long end = System.currentTimeMillis();
                sysLog.debug("HTTPStoreData Time for read " + docsize + " Byte -> " + (end - start) + " ms hash:" + hashCode());
                sysLog.debug("HTTPStoreData _retrieve: end size:" + docsize + " hash:" + hashCode());
                // Both checks run after every byte has already been written to out, so on a
                // mismatch the caller's stream already holds the data and only the exception
                // reports it; the hex digest is compared case-insensitively.
                if (repdata.getDocsize() != docsize) {
                    throw new Exception("HTTPStoreData)Readsize (" + docsize + ") != expected Docsize (" + repdata.getDocsize() + ") !");
                }

                if (!md5String.equalsIgnoreCase(repdata.getDocDataDigest())) {
                    throw new Exception("3) MD5 is different (s:" + repdata.getDocDataDigest() + " read:" + md5String + ") !");
                }

                sysLog.debug("END reading from HTTPStoreData ! hash:" + hashCode());
            } else {
                sysLog.debug("HTTPStoreData Error can't read from " + u.toString() + " status:" + respCode);
                InputStream result = huc.getErrorStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int bytes = 0;
                while (result != null && (bytes = result.read(buf)) != -1) {
                    bout.write(buf, 0, bytes);
                }
                if (result != null) {
                    result.close();
                }
                huc.disconnect();
                throw new Exception("HTTPStoreData Error reading from URL:" + u.toString() + " HttpErrorCode=" + respCode + " -> "
                        + new String(bout.toByteArray()));
            }
        }
    }

    /**
     * Reads a just-stored document back unless the configured value differs from "true" (default
     * "true"). _retrieve itself already throws on a size or digest mismatch; the whole document is
     * held in memory in a ByteArrayOutputStream.
     */
    protected void _compareAfterStore(RepUriData repdata, IdentC ident) throws Exception {
        String mode = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekNodeCompareAfterWrite, "true");
        if (!"true".equalsIgnoreCase(mode)) {
            return;
        }
        sysLog.debug("_compareAfterStore: start");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        this._retrieve(repdata, bout);
        byte[] data = bout.toByteArray();
        if (repdata.getDocsize() != data.length) {
            String txt = "_compareAfterStore Failed buffer should have " + repdata.getDocsize() + " but got " + data.length;
            sysLog.debug(txt);
            throw new Exception(txt);
        }
    }

    /**
     * Turns digest bytes into lowercase hex, two digits per byte: 0x0a gives "0a", and byte -1
     * masked with 0xff gives "ff"; a 20-byte SHA-1 digest becomes 40 characters.
     */
    private String _getMd5String(byte[] newHash) {
        StringBuffer newHashStringBuffer = new StringBuffer();
        for (int i = 0; i < newHash.length; i++) {
            String hs = Integer.toHexString(0xff & newHash[i]);
            if (hs.length() == 1) {
                hs = "0" + hs;
            }
            newHashStringBuffer.append(hs);
        }
        return newHashStringBuffer.toString();
    }

    static {
        sysLog = SysOut.getInstance("XDS3");
    }

    /**
     * Copy buffer of 524288 bytes (512 KiB), allocated anew in each call.
     */
    private static int BUFFER_SIZE = 1024 * 512;

    /**
     * Base URL of the HTTP store, read from the same configuration key as
     * StorageFactory.getConfigStorageTekNodeURL; the default text given here is used when nothing
     * is configured.
     */
    private String _getConfigURL(IdentC ident) throws Exception {
        return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekNode, "http://localhost:xx/yy");
    }

    private String _toPrint(int val) {
        if (val < 10) {
            return "0" + val;
        } else {
            return "" + val;
        }
    }

    /**
     * Returns the configured URL unchanged, so documents go directly under the base URL.
     */
    private String _createFilePath(String container) throws Exception {
        return container;
    }

    /**
     * Sends the bytes to a new FileStoreData instead of the HTTP server and passes alreadyExists
     * to it as false.
     */
    private RepUriData _storeAlreadyExistsToDisk(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime,
            String lastModified, String patID, String mdCreationTime) throws Exception {
        /*
         * Store to Disk */
        sysLog.debug("HTTPStoreData _storeAlreadyExistsToDisk:" + documentUniqueID);
        boolean alreadyExists = false;
        FileStoreData fsd = new FileStoreData(1, ident);
        return fsd.store(sourcein, documentUniqueID, repositoryUniqueID, mime, lastModified, patID, alreadyExists, mdCreationTime);
    }

    @Override
    protected RepUriData _store(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified,
            String patID, boolean alreadyExists, String mdCreationTime) throws Exception {
        sysLog.debug("HTTPStoreData:" + alreadyExists + " docuid:" + documentUniqueID);
        // When the document already exists, the bytes go to file storage and no HTTP request is
        // made.
        if (alreadyExists == true) {
            return this._storeAlreadyExistsToDisk(sourcein, documentUniqueID, repositoryUniqueID, mime, lastModified, patID, mdCreationTime);
        }
        String md5String = null;
        int docsize = 0;
        String cfgurl = _getConfigURL(ident);
        String filelocation = this._createFilePath(cfgurl);
        String docuid = this._checkValueFroUri(documentUniqueID);
        String repuid = this._checkValueFroUri(repositoryUniqueID);
        String xpatid = this._checkValueFroUri(patID);
        // Only the encoded document id forms the path; patID, mime and mdCreationTime are not sent
        // to the server.
        URL u = new URL(filelocation + "/" + docuid + "?repuid=" + repuid);
        sysLog.debug("HTTPStoreData: start store buffer! hash:" + hashCode() + " url:" + u);
        long start = System.currentTimeMillis();
        HttpURLConnection huc = (HttpURLConnection) u.openConnection();
        huc.setRequestMethod("PUT");
        huc.setDoOutput(true);
        huc.setUseCaches(false);
        // setFollowRedirects is a static method of HttpURLConnection, so it sets the default for
        // every connection in the JVM, not only this one.
        huc.setFollowRedirects(true);
        huc.connect();
        byte[] buf = new byte[BUFFER_SIZE];

        // The request body is opened before the source is read, so bytes stream to the server in
        // 512 KiB chunks while size and digest accumulate.
        OutputStream httpout = huc.getOutputStream();
        MessageDigest md = MessageDigest.getInstance("SHA1");
        BufferedInputStream in = new BufferedInputStream(sourcein);
        DigestInputStream dos = new DigestInputStream(in, md);

        int len = 0;
        while ((len = dos.read(buf)) != -1) {
            docsize += len;
            httpout.write(buf, 0, len);
        }
        httpout.flush();
        md5String = this._getMd5String(md.digest());
        // getResponseCode completes the request and waits for the reply, so it must come after the
        // full write and flush.
        int respCode = huc.getResponseCode();
        sysLog.debug("respCode:" + respCode);
        if (respCode >= 200 && respCode <= 300) {
            httpout.close();
            huc.disconnect();
            long end = System.currentTimeMillis();
            sysLog.debug("Time for write " + docsize + " Byte -> " + (end - start) + " ms. hash:" + hashCode());
            sysLog.debug("HTTPStoreData: end store buffer -> server:" + u.toString() + " Size:" + docsize + " MD5:" + md5String + " hash:"
                    + hashCode());

            // These fields are what _retrieve and _delete read later: storekey is the base URL,
            // and docPath is the unencoded document id, which they encode again to rebuild this
            // URL.
            RepUriData repdata = new RepUriData();
            repdata.setDocmime(mime);
            repdata.setDocuid(documentUniqueID);
            repdata.setRepuid(repositoryUniqueID);
            repdata.setDocPath(documentUniqueID);
            repdata.setDocDataDigest(md5String);
            repdata.setDocsize(docsize);
            repdata.setDocDigestAlgorithm("SHA1");
            repdata.setStorefrm(HTTPStoreData.IdentStoreModeKey);
            repdata.setStorekey(filelocation);
            repdata.setLastModified(lastModified);
            // The read-back runs before the record is returned, so a failed comparison makes the
            // whole store throw even though the PUT succeeded.
            this._compareAfterStore(repdata, ident);
            sysLog.debug(repdata);
            return repdata;
        } else {
            InputStream result = huc.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int bytes = 0;
            while (result != null && (bytes = result.read(buf)) != -1) {
                out.write(buf, 0, bytes);
            }
            if (result != null) {
                result.close();
            }
            huc.disconnect();
            // Unlike _retrieve and _delete, the message holds only the error body, without URL or
            // status.
            throw new Exception(new String(out.toByteArray()));
        }
    }

    @Override
    protected RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception {
        // Returns null; this store builds no integrated source repository records.
        return null;
    }

}

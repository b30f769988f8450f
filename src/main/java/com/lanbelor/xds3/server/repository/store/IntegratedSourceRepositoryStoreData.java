/*
 * Reads documents held in an external source repository over HTTP GET and builds the records that
 * point to it; it never stores bytes itself. _createIntegratedSourceRepositoryData makes a record
 * whose storekey is the configured node URL and whose store format is INTEGRATED_SR. _retrieve
 * later uses that storekey to fetch the document by id, and updates the record's MIME type,
 * last-modified time and size from the response. Delete only logs, store throws, and no input
 * stream is offered.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IntegratedSourceRepositoryStoreData extends StoreData {
    /**
     * Store format that StorageFactory matches case-insensitively to route a record back to this
     * class.
     */
    public static final String IdentStoreModeKey = "INTEGRATED_SR";
    private static final SysOut sysLog;

    protected IntegratedSourceRepositoryStoreData(int mode, IdentC ident) throws Exception {
        super(mode, ident);
    }

    @Override
    protected RepUriData _store(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified,
            String patID, boolean alreadyExists, String mdCreationTime) throws Exception {
        throw new Exception("IntegratedSourceRepositoryStoreData: _store not Implemented!");
    }

    @Override
    protected RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception {
        // Defaults are MIME application/octet-stream and the current local time as a 14-digit
        // yyyyMMddHHmmss text; _retrieve replaces them when the response carries Content-Type or
        // Last-Modified.
        RepUriData repdata = new RepUriData();

        // Same configuration key that HTTPStoreData uses for its base URL.
        String cfgurl = StorageFactory.getConfigStorageTekNodeURL(ident);
        repdata.setStorekey(cfgurl);
        repdata.setStorefrm(IntegratedSourceRepositoryStoreData.IdentStoreModeKey);

        repdata.setDocuid(documentUniqueID);
        repdata.setRepuid(repositoryUniqueID);
        repdata.setDocmime("application/octet-stream");

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        String lastModified = sdf.format(new java.util.Date());
        repdata.setLastModified(lastModified);

        return repdata;
    }

    @Override
    protected void _delete(RepUriData repdata) throws Exception {
        // Only logs; nothing is removed on the remote side.
        sysLog.debug("IntegratedSourceRepositoryStoreData delete :" + repdata.toString());
    }

    @Override
    protected InputStream _getInputStream(RepUriData repdata) throws Exception {
        throw new Exception("IntegratedSourceRepositoryStoreData: _getInputStream not Implemented!");
    }

    @Override
    protected boolean _hasInputStream(RepUriData repdata) {
        return false;
    }

    private String _checkValueFroUri(String val) {
        if (val != null && val.length() != 0) {
            return URLEncoder.encode(val);
        } else {
            return val;
        }
    }

    @Override
    protected void _retrieve(RepUriData repdata, OutputStream out) throws Exception {
        sysLog.debug("IntegratedSourceRepositoryStoreData _retrieve: start hash:" + hashCode());
        int docsize = 0;
        String server = repdata.getStorekey();
        String docuid = this._checkValueFroUri(repdata.getDocuid());
        String repuid = this._checkValueFroUri(repdata.getRepuid());
        URL u = new URL(server + "?docuid=" + docuid + "&repuid=" + repuid);
        sysLog.debug("IntegratedSourceRepositoryStoreData _retrieve:" + u.toString());
        long start = System.currentTimeMillis();
        HttpURLConnection huc = (HttpURLConnection) u.openConnection();
        huc.setRequestMethod("GET");
        huc.setDoInput(true);
        huc.connect();
        byte[] buf = new byte[BUFFER_SIZE];
        int respCode = huc.getResponseCode();
        sysLog.debug("IntegratedSourceRepositoryStoreData respCode:" + respCode);
        // Any status from 200 through 299 counts as success. Anything else copies the error body
        // into the exception message.
        if (respCode >= 200 && respCode < 300) {
            InputStream httpin = huc.getInputStream();
            // On a read or write failure the connection is disconnected before the rethrow; the
            // finally block closes the body stream in every case.
            try {
                int len = 0;
                while ((len = httpin.read(buf)) != -1) {
                    docsize += len;
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                huc.disconnect();
                throw e;
            } finally {
                httpin.close();
            }
            if (huc.getContentType() != null) {
                repdata.setDocmime(huc.getContentType());
            }
            // getLastModified returns 0 when the header is missing, so the record keeps its
            // earlier value; the time is formatted in the JVM's default time zone.
            if (huc.getLastModified() > 0) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                String lastModified = sdf.format(new java.util.Date(huc.getLastModified()));
                repdata.setLastModified(lastModified);
            }
            sysLog.debug("IntegratedSourceRepositoryStoreData MimeType:" + repdata.getDocmime() + " LastModified:" + repdata.getLastModified());
            huc.disconnect();
            long end = System.currentTimeMillis();
            // The record is changed in place, so the caller sees the number of bytes read; no
            // digest or expected-size check is done here.
            repdata.setDocsize(docsize);
            sysLog.debug("Time for IntegratedSourceRepositoryStoreData read " + docsize + " Byte -> " + (end - start) + " ms hash:"
                    + hashCode());
            sysLog.debug("IntegratedSourceRepositoryStoreData _retrieve: end size:" + docsize + " hash:" + hashCode());
            sysLog.debug("END reading from IntegratedSourceRepositoryStoreData ! hash:" + hashCode());
        } else {
            sysLog.debug("Error can't read from " + u.toString() + " status:" + respCode);
            InputStream result = huc.getErrorStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int bytes = 0;
            while (result != null && (bytes = result.read(buf)) != -1) {
                bout.write(buf, 0, bytes);
            }
            huc.disconnect();
            throw new Exception("Error IntegratedSourceRepositoryStoreData reading from URL:" + u.toString() + " HttpErrorCode=" + respCode
                    + " -> " + new String(bout.toByteArray()));
        }
    }

    static {
        sysLog = SysOut.getInstance("XDS3");
    }

    /**
     * Copy buffer of 524288 bytes, allocated anew in each _retrieve call.
     */
    private static int BUFFER_SIZE = 1024 * 512;
}

/*
 * Base type for the document stores: each public method forwards directly to a protected abstract
 * one that a subclass implements, and StorageFactory picks the subclass. It holds the store mode
 * number and the configuration identity that subclasses use for lookups and when they create a
 * FileStoreData.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StoreData {
    protected static final String COMPRESS_FORMAT_GZIP = "GZIP";
    protected static final String COMPRESS_FORMAT_DEFLATER = "DEFLATE";
    /**
     * Set by the constructor and read by subclasses for configuration lookups.
     */
    protected IdentC ident = null;

    /**
     * Holds -1 only until the constructor stores the mode passed by StorageFactory.
     */
    private int storeMode = -1;

    protected abstract void _delete(RepUriData repdata) throws Exception;

    protected abstract void _retrieve(RepUriData repdata, OutputStream out) throws Exception;

    /**
     * Says whether getInputStream can be used; both HTTP-based subclasses return false here and
     * throw from _getInputStream.
     */
    protected abstract boolean _hasInputStream(RepUriData repdata);

    protected abstract InputStream _getInputStream(RepUriData repdata) throws Exception;

    protected abstract RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception;

    protected StoreData(int mode, IdentC ident) {
        storeMode = mode;
        this.ident = ident;
    }

    public int getStoreMode() {
        return storeMode;
    }

    protected abstract RepUriData _store(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime,
            String lastModified, String patID, boolean alreadyExists, String mdCreationTime) throws Exception;

    public void retrieve(RepUriData repdata, OutputStream out) throws Exception {
        this._retrieve(repdata, out);
    }

    public boolean hasInputStream(RepUriData repdata) {
        return this._hasInputStream(repdata);
    }

    public InputStream getInputStream(RepUriData repdata) throws Exception {
        return this._getInputStream(repdata);
    }

    public void delete(RepUriData repdata) throws Exception {
        this._delete(repdata);
    }

    /**
     * alreadyExists is passed through unchanged; each subclass decides what it means, and
     * HTTPStoreData then writes to file storage.
     */
    public RepUriData store(InputStream sourcein, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified,
            String patID, boolean alreadyExists, String mdCreationTime) throws Exception {
        double time = System.currentTimeMillis();

        return this._store(sourcein, documentUniqueID, repositoryUniqueID, mime, lastModified, patID, alreadyExists, mdCreationTime);
    }

    public RepUriData createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception {
        return this._createIntegratedSourceRepositoryData(documentUniqueID, repositoryUniqueID);
    }

}

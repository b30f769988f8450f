/*
 * Builds the StoreData subclass for a document. For new documents it uses the numeric store mode
 * from configuration; for stored documents it uses the store-format text in their record. Both
 * overloads throw for an unknown value. The class also supplies the node URL that
 * IntegratedSourceRepositoryStoreData writes as storekey.
 */
package com.lanbelor.xds3.server.repository.store;

import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.repository.SQLUriHandler.RepUriData;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

public class StorageFactory {

    /**
     * Numbers expected in the documentStoreMode configuration value; each selects one subclass in
     * createStorageHandl(IdentC).
     */
    public static final int FileStorageMode = 1;
    public static final int StorageTekStorageMode = 3;
    public static final int HCAPStorageMode = 5;
    public static final int HTTPStorageMode = 7;
    public static final int IntegratedSourceRepositoryStorageMode = 9;
    public static final int DBStorageMode = 11;
    public static final int A1StorageMode = 13;

    private static int _initMode(IdentC ident) throws Exception {
        // A missing key falls back to DBStorageMode, 11; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String tmp = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.documentStoreMode, "" + DBStorageMode);
        return Integer.parseInt(tmp);
    }

    public static int getConfigStoreMode(IdentC ident) throws Exception {
        return _initMode(ident);
    }

    public static String getConfigStorageTekNodeURL(IdentC ident) throws Exception {
        return ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.SunStorageTekNode, "http://localhost:xx/yy");
    }

    /** Creates the store handler for the configured store mode. */
    public static StoreData createStorageHandl(IdentC ident) throws Exception {
        // E.g. a configured value of 7 yields HTTPStoreData, and 2 matches nothing and reaches the
        // exception below.
        int mode = _initMode(ident);
        if (mode == FileStorageMode) {
            return new FileStoreData(mode, ident);
        } else if (mode == HCAPStorageMode) {
            return new HCAPStoreData(mode, ident);
        } else if (mode == HTTPStorageMode) {
            return new HTTPStoreData(mode, ident);
        } else if (mode == IntegratedSourceRepositoryStorageMode) {
            return new IntegratedSourceRepositoryStoreData(mode, ident);
        } else if (mode == DBStorageMode) {
            return new DBStoreData(mode, ident);
        } else if (mode == StorageTekStorageMode) {
            return new SunStoreData(mode, ident);
        } else if (mode == A1StorageMode) {
            return new A1StoreData(mode, ident);
        }
        throw new Exception("XDSRepository unknown StoreMode (" + mode + ")");
    }

    /** Creates the store handler matching the store format of an already stored document. */
    public static StoreData createStorageHandl(IdentC ident, RepUriData repdata) throws Exception {
        String mode = repdata.getStorefrm();
        // Format names compare case-insensitively, and storefrm must not be null; the StorageTek
        // case is the only one that receives the record itself.
        if (mode.equalsIgnoreCase("FILE")) {
            return new FileStoreData(FileStorageMode, ident);
        } else if (mode.equalsIgnoreCase("HCAP")) {
            return new HCAPStoreData(HCAPStorageMode, ident);
        } else if (mode.equalsIgnoreCase(HTTPStoreData.IdentStoreModeKey)) {
            return new HTTPStoreData(HTTPStorageMode, ident);
        } else if (mode.equalsIgnoreCase(IntegratedSourceRepositoryStoreData.IdentStoreModeKey)) {
            return new IntegratedSourceRepositoryStoreData(IntegratedSourceRepositoryStorageMode, ident);
        } else if (mode.equalsIgnoreCase("DB")) {
            return new DBStoreData(DBStorageMode, ident);
        } else if (mode.equalsIgnoreCase("SUN StorageTek 5800")) {
            return new SunStoreData(repdata, StorageTekStorageMode, ident);
        } else if (mode.equalsIgnoreCase("A1")) {
            return new A1StoreData(A1StorageMode, ident);
        }
        throw new Exception("XDSRepository unknown StoreMode (" + mode + ")");
    }
}

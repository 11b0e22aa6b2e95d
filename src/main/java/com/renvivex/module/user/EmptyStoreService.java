/*
 * A StoreService that does nothing: all four upload overloads return an empty string without
 * uploading or calling the handler, and cancel and setDebug have no effect. UserModuleInstance
 * uses it when no store service is given.
 */
package com.renvivex.module.user;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;

import java.io.File;
import java.util.Hashtable;

public class EmptyStoreService implements StoreService {
    @Override
    public String upload(String key, String module, String operation, Hashtable<String, String> params, byte[] data, StoreServiceHandler storeServiceHandler) {
        // Callers waiting on storeServiceHandler get no result at all, only this empty id.
        return "";
    }

    @Override
    public String upload(String key, String module, String operation, Hashtable<String, String> params, File data, StoreServiceHandler storeServiceHandler) {
        return "";
    }

    @Override
    public String upload(String module, String operation, Hashtable<String, String> params, byte[] data, StoreServiceHandler storeServiceHandler) {
        return "";
    }

    @Override
    public String upload(String module, String operation, Hashtable<String, String> params, File data, StoreServiceHandler storeServiceHandler) {
        return "";
    }

    @Override
    public void cancel(String id) {

    }

    @Override
    public void setDebug(boolean isDebug) {

    }
}

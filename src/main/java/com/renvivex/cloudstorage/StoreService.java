package com.renvivex.cloudstorage;

import java.io.File;
import java.util.Hashtable;

/**
 * Stores bytes or a file in cloud storage. Each upload returns an id that names it in the handler
 * callbacks and in cancel. key may be null, then the storage picks the name.
 */
public interface StoreService {

    String upload(String key, String module, String operation, Hashtable<String, String> context, byte[] data, StoreServiceHandler handler);

    String upload(String key, String module, String operation, Hashtable<String, String> context, File data, StoreServiceHandler handler);

    String upload(String module, String operation, Hashtable<String, String> context, byte[] data, StoreServiceHandler handler);

    String upload(String module, String operation, Hashtable<String, String> context, File data, StoreServiceHandler handler);

    void cancel(String id);

    void setDebug(boolean debug);
}

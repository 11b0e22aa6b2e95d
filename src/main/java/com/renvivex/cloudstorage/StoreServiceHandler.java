package com.renvivex.cloudstorage;

/**
 * Callbacks of one upload, named by the id that StoreService.upload returned.
 */
public interface StoreServiceHandler {

    /**
     * @param key    the name the stored data got
     * @param result the storage's raw answer
     */
    void onSuccess(String id, String key, String result);

    void onException(String id, String key, Exception e);

    /**
     * @param percent 0 to 1
     */
    void onProgress(String id, String key, double percent);
}

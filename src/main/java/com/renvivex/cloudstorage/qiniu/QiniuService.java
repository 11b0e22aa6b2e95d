package com.renvivex.cloudstorage.qiniu;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.cloudstorage.qiniu.entity.QiniuResult;
import com.renvivex.log.L;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Hands each upload to its own Uploader and tracks it by a random id until it succeeds, fails or
 * is cancelled.
 */
public class QiniuService implements StoreService {

    private static final String TAG = QiniuService.class.getName();

    private String server = "";

    private boolean debug = false;

    public Hashtable<String, Uploader> uploaders = new Hashtable<String, Uploader>();
    private final Object lock = new Object();

    public QiniuService(String server) {
        this.server = server;
    }

    @Override
    public String upload(String key, String module, String operation, Hashtable<String, String> context, File file, StoreServiceHandler handler) {
        // A read failure gives null, which the byte overload reports to the handler through
        // onException instead of throwing.
        byte[] bytes = file2byte(file);
        return upload(key, module, operation, context, bytes, handler);
    }

    @Override
    public String upload(String module, String operation, Hashtable<String, String> context, byte[] image, StoreServiceHandler handler) {
        return upload(null, module, operation, context, image, handler);
    }

    @Override
    public String upload(String module, String operation, Hashtable<String, String> context, File file, StoreServiceHandler handler) {
        return upload(null, module, operation, context, file, handler);
    }

    @Override
    public String upload(String key, String module, String operation, Hashtable<String, String> context, byte[] image, StoreServiceHandler handler) {
        // The id is returned even when the input is rejected. For null or empty bytes the handler
        // is told before the caller receives the id.
        String id = UUID.randomUUID().toString();
        if(image == null || image.length == 0) {
            handler.onException(id, key, new Exception("file is null"));
        } else {
            Uploader uploader = new Uploader(server);
            uploader.setDebug(debug);
            addUploader(id, uploader);
            // The handler is wrapped so that success or failure also removes this uploader from
            // the map.
            uploader.upload(id, key, module, operation, context, image, new UploaderHandler(this, handler));
        }
        return id;
    }

    @Override
    public void cancel(String id) {
        // Unknown or already finished ids are ignored.
        if(uploaders.containsKey(id)) {
            Uploader uploader = uploaders.get(id);
            if(uploader != null) {
                uploader.cancel();
            }
            removeUploader(id);
        }
    }

    private void addUploader(String id, Uploader uploader) {
        synchronized (lock) {
            uploaders.put(id, uploader);
        }
    }

    private void removeUploader(String id) {
        synchronized (lock) {
            if(uploaders.containsKey(id)) {
                uploaders.remove(id);
            }
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private byte[] file2byte(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            try {
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
            } finally {
                fis.close();
            }
            bos.close();
            buffer = bos.toByteArray();
        } catch (Exception e) {
            L.e(TAG,"",e);
        }
        return buffer;
    }

    /**
     * Forwards callbacks to the caller's handler. On success or failure it first drops the
     * uploader from the service's map.
     */
    public static class UploaderHandler implements StoreServiceHandler {

        private QiniuService service;
        private StoreServiceHandler handler;

        public UploaderHandler(QiniuService service,StoreServiceHandler handler) {
            this.service = service;
            this.handler = handler;
        }

        @Override
        public void onSuccess(String id, String key, String result) {
            service.removeUploader(id);
            Gson gson = new Gson();
            // The key passed on is the name parsed from the JSON response, not the key the upload
            // was started with.
            QiniuResult qiniuResult = gson.fromJson(result,QiniuResult.class);
            handler.onSuccess(id,qiniuResult.getName(),result);
        }

        @Override
        public void onException(String id, String key, Exception e) {
            service.removeUploader(id);
            handler.onException(id, key, e);
        }

        @Override
        public void onProgress(String id, String key, double percent) {
            handler.onProgress(id,key,percent);
        }
    }

}

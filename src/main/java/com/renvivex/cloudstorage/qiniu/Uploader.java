package com.renvivex.cloudstorage.qiniu;

import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.cloudstorage.qiniu.entity.Uptoken;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Runs one upload in two steps: it fetches an upload token from the server, then puts the bytes
 * with the Qiniu SDK. Use one instance per upload, because the fields hold that upload's id, key,
 * data and handler.
 */
public class Uploader {

    /**
     * Filled with server, module, operation and then the context pairs, each followed by '&'. For
     * example, module "a", operation "b" and context {x=1} give
     * ".../uptoken?module=a&operation=b&x=1&". Context values are appended as given.
     */
    private static final String TokenUrlTpl = "%s/qiniustorage/api/v1/uptoken?module=%s&operation=%s&%s";

    private String id;
    private byte[] data;
    private StoreServiceHandler handler;
    private HttpClient httpClient = new HttpClient();
    private String key;
    private String server = "";
    private boolean debug = false;
    /**
     * Starts true. cancel() sets it false, and the SDK cancellation signal reads it, so a cancel
     * also stops a put already under way.
     */
    private volatile boolean isUploading = true;

    private UploadManager uploadManager;

    public Uploader(String server) {
        String up = System.getProperty("medicalnote.server");
        Configuration config = new Configuration.Builder()
                .connectTimeout(10)
                .responseTimeout(60)
                .zone(up == null ? Zone.zone0 : new Zone(new ServiceAddress(up + "/qiniuup"), new ServiceAddress(up + "/qiniuup")))
                .build();
        uploadManager = new UploadManager(config);
        this.server = server;
    }

    public void upload(String id, final String key,
                       String module, String operation,
                       Hashtable<String,String> context,
                       final byte[] image, final StoreServiceHandler handler) {

        StringBuilder sb = new StringBuilder();
        if(context != null && context.size()>0) {
            for (String pk :context.keySet()) {
                sb.append(pk).append("=").append(context.get(pk));
                sb.append("&");
            }
        }

        String url = String.format(TokenUrlTpl,server,module,operation,sb.toString());

        // Set before the request is sent because cancel() and the callbacks read these fields.
        this.id = id;
        this.handler = handler;
        this.key = key;
        this.data = image;

        if(uploadManager != null) {
            Request request = new Request(url)
                    .setTag(id)
                    .setDecoder(new GsonDecoder(Uptoken.class))
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            // Only code 200 counts as a token. Any other code is reported with its
                            // code and message.
                            if(response.getCode() == 200) {
                                Uptoken token = (Uptoken)response.getResult();
                                uploadManager.put(data, key, token.getUptoken(),
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                                if(info.isOK()) {
                                                    if(handler != null) {
                                                        handler.onSuccess(id,key,response.toString());
                                                    }
                                                } else {
                                                    // After cancel() this was already reported.
                                                    if(handler != null && isUploading) {
                                                        handler.onException(id,key,new Exception(info.error));
                                                    }
                                                }
                                            }
                                        },
                                        new UploadOptions(null, null, false,
                                                new UpProgressHandler() {
                                                    public void progress(String key, double percent) {
                                                        if(handler != null) {
                                                            handler.onProgress(id,key,percent);
                                                        }
                                                    }
                                                },
                                                new UpCancellationSignal() {
                                                    @Override
                                                    public boolean isCancelled() {
                                                        // Polled by the SDK during the put. It becomes true
                                                        // once cancel() has run.
                                                        return !isUploading;
                                                    }
                                                }));
                            } else {
                                if(handler != null) {
                                    handler.onException(id,key,new Exception(String.format("code: %d\tmessage: %s",response.getCode(),response.getMessage())));
                                }
                            }
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            // After cancel() this was already reported.
                            if(handler != null && isUploading) {
                                handler.onException(id,key,e);
                            }
                        }
                    });

            httpClient.setDebug(debug);
            httpClient.send(request);
        } else {
            if(handler != null) {
                handler.onException(id,key,new Exception("qiniu service is not inited"));
            }
        }
    }

    public void cancel() {
        // A second cancel does nothing, so "user canceled" is reported only once. The report comes
        // from here, not from the SDK.
        if(isUploading) {
            httpClient.cancel(id);
            isUploading = false;
            if(handler != null) {
                handler.onException(id, key, new Exception(
                        "user canceled"));
            }
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        httpClient.setDebug(debug);
    }
}

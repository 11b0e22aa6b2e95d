/*
 * Registers a device push token for the signed-in user by POSTing it as a form. Without a cached
 * user, start() reports failure with code 999 and sends nothing. No decoder is set on the request.
 * On a 201 reply the handler passes back the token given to the constructor rather than anything
 * from the response. Other statuses go to onFailure and transport errors to onException.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * 设置设备的推送token
 */
public class UserModuleSetPushToken extends ModuleBase {

    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/pushtoken";

    private String token;
    /**
     * Raw ModuleHandler, so onSuccess accepts the String token without generic type checks.
     */
    private ModuleHandler moduleHandler;

    /**
     * 设置设备的推送token
     * @param context 上下文对象
     * @param token 推送token
     * @param moduleHandler 回调接口
     */
    public UserModuleSetPushToken(Context context, String token, ModuleHandler moduleHandler) {
        super(context);
        this.token = token;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        if (UserModule.getUser() == null){
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            moduleHandler.onFailure(999,new Gson().toJson(errorResponse));
        } else {
            // devicetype is always sent from this class as the fixed string "0", alongside the
            // caller's token.
            RequestBody body = new FormEncodingBuilder()
                    .add("pushtoken",token)
                    .add("devicetype","0")
                    .build();
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost()))
                    .post(body)
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.getCode() == 201){
                                // The callback receives the same token the caller supplied, not
                                // the server's reply, so callers cannot read response content on
                                // success.
                                moduleHandler.onSuccess(token);
                            } else {
                                moduleHandler.onFailure(response.getCode(), response.getResult().toString());
                            }
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            moduleHandler.onException(e);
                        }
                    });
            httpClient.send(request);
        }
    }
}

/*
 * Fetches the signed-in user's list of settings from the user service and hands it to the caller's
 * ModuleHandler. start() first checks the cached user from UserModule. With none, it fails at once
 * without any network call. Otherwise it builds a CBSUserRequest whose GsonDecoder targets
 * List<Setting>, and the response handler sends status 200 to onSuccess and every other code to
 * onFailure.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 获取设置列表
 */
public class UserModuleGetSettings extends ModuleBase {

    /**
     * String.format fills only the %s with the server host; the {uid} segment stays as literal
     * text in the URL given to CBSUserRequest.
     */
    private final static String UrlTpl = "%s/user/api/v1/users/{uid}/settings";
    private ModuleHandler<List<Setting>> moduleHandler;

    /**
     * 获取设置列表
     * @param context 上下文
     * @param moduleHandler 回调接口
     */
    public UserModuleGetSettings(Context context, ModuleHandler<List<Setting>> moduleHandler) {
        super(context);
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        // Without a cached user, failure is reported synchronously with code 999 and the
        // ErrorResponse serialized to JSON, so callers get the same onFailure(int, String) shape
        // as a server error.
        if (UserModule.getUser() == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            moduleHandler.onFailure(999, new Gson().toJson(errorResponse));
        } else {
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost()))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Setting>>() {
                    }.getType()))
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.getCode() == 200) {
                                // The unchecked cast matches the decoder, which was built from the
                                // List<Setting> TypeToken.
                                List<Setting> settings = (List<Setting>) response.getResult();
                                moduleHandler.onSuccess(settings);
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

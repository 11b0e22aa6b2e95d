/*
 * Sends several user settings in one request by turning the list into a JSON object that maps each
 * attribute to its value, then POSTing it. The constructor copies the list. start() checks for a
 * cached user and fails at once with code 999 if there is none. Otherwise it builds the map,
 * serializes it with Gson and sends it. A 201 reply passes the raw result to onSuccess; other
 * statuses go to onFailure and transport errors to onException.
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
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 设置，允许同时更新多个设置
 */
public class UserModuleSetSettings extends ModuleBase {

    private final static String UrlTpl = "%s/user/api/v1/users/{uid}/settings/heap";
    private List<Setting> settings;
    private ModuleHandler moduleHandler;

    /**
     * 设置请求
     * @param context 上下文对象
     * @param settings 设置项列表
     * @param moduleHandler 回调接口
     */
    public UserModuleSetSettings(Context context, List<Setting> settings, ModuleHandler moduleHandler) {
        super(context);
        // Because the list is copied, later additions or removals in the caller's list do not
        // change what start() sends.
        this.settings = new ArrayList<>(settings);
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        if (UserModule.getUser() == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            moduleHandler.onFailure(999,new Gson().toJson(errorResponse));
        } else {
            // Hashtable rejects null keys and values, so a Setting with a null attr or value makes
            // put throw NullPointerException. When two settings share an attr, the later one in
            // the list wins; e.g. [(a,"1"), (a,"2")] sends {"a":"2"}.
            Hashtable<String, String> map = new Hashtable<>();
            Iterator<Setting> iterator = settings.iterator();
            while (iterator.hasNext()) {
                Setting setting = iterator.next();
                map.put(setting.getAttr(), setting.getValue());
            }
            Gson gson = new Gson();
            // Unlike the other update calls, this body is JSON rather than form-encoded, with
            // Content-Type application/json.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), gson.toJson(map));
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost()))
                    .post(body)
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            if (response.getCode() == 201) {
                                moduleHandler.onSuccess(response.getResult());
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

/*
 * Reads one named setting of the signed-in user and hands it to the handler, decoded as a Setting.
 * Like the profile fetch, it fails locally with status 999 and error 99997 when no user is set;
 * otherwise it sends asynchronously. A 200 goes to onSuccess, other codes go to onFailure with
 * their code and body, and send errors go to onException. Unlike the profile fetch, nothing is
 * stored in UserModule.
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

public class UserModuleGetSetting extends ModuleBase {
    /**
     * There are two format specifiers: the first %s takes the host and the second takes the
     * setting name. {uid} stays as literal text because String.format does not treat it as a
     * placeholder.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/settings/%s";

    private ModuleHandler<Setting> moduleHandler;
    private String settingName;

    public UserModuleGetSetting(Context context, String settingName, ModuleHandler<Setting> moduleHandler) {
        super(context);
        this.settingName = settingName;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        if (UserModule.getUser() == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            this.moduleHandler.onFailure(999, new Gson().toJson(errorResponse));
            return;
        }

        // The setting name goes into the path exactly as given; for example, a name of "theme"
        // produces a URL ending in "/settings/theme".
        Request request = new CBSUserRequest(String.format(UserModuleGetSetting.UrlTpl, Global.getServerHost(), settingName)).setDecoder(new GsonDecoder(Setting.class)).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 200) {
                    Setting setting = (Setting) response.getResult();

                    moduleHandler.onSuccess(setting);
                } else {
                    moduleHandler.onFailure(response.getCode(), response.getResult().toString());
                }
            }

            @Override
            public void onException(Request request, Exception e) {
                moduleHandler.onException(e);
            }
        });

        this.httpClient.send(request);
    }
}

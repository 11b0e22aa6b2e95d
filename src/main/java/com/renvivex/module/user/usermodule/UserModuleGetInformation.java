/*
 * Fetches the signed-in user's profile and stores it as the current user. start refuses locally
 * with status 999 and error 99997 when no user is set. Otherwise it sends a CBSUserRequest decoded
 * to User. On a 200 it replaces UserModule's user with the decoded one before calling onSuccess,
 * so later calls that read the current user see the new data.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.google.gson.Gson;

public class UserModuleGetInformation extends ModuleBase {
    /**
     * Only %s is a format specifier here, so String.format fills in the host and leaves {uid} in
     * the URL text unchanged.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}/informations";

    private ModuleHandler<User> moduleHandler;

    public UserModuleGetInformation(Context context, ModuleHandler<User> moduleHandler) {
        super(context);
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        // The local check means no request is sent when no user is set. The handler is called
        // directly, so it must be non-null.
        if (UserModule.getUser() == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("请先登录您的账号");
            this.moduleHandler.onFailure(999, new Gson().toJson(errorResponse));
            return;
        }

        Request request = new CBSUserRequest(String.format(UserModuleGetInformation.UrlTpl, Global.getServerHost())).setDecoder(new GsonDecoder(User.class)).setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 200) {
                    User user = (User) response.getResult();

                    UserModule.setUser(user);

                    moduleHandler.onSuccess(user);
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

/*
 * Changes the signed-in user's password with a form-encoded PATCH carrying the old and new
 * passwords, each passed through UserModule.getPassword first. With no cached user, start()
 * reports failure at once and sends nothing. A 201 reply is decoded as a User, stored through
 * UserModule.setUser so it replaces the cached user, and then passed to onSuccess. Any other
 * status goes to onFailure with the result's text, and transport errors go to onException.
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

/**
 * 修改用户密码
 */
public class UserModuleModifyPassword extends ModuleBase {

    /**
     * The username change PATCHes this same URL template; only the form fields in the body differ.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}";

    private String oldPassword;
    private String newPassword;
    private ModuleHandler<User> moduleHandler;

    /**
     * 用于修改用户密码
     * @param context 上下文对象
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param moduleHandler 回调接口
     */
    public UserModuleModifyPassword(Context context, String oldPassword, String newPassword, ModuleHandler<User> moduleHandler) {
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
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
            // Each password value goes through UserModule.getPassword before being added under the
            // keys oldpassword and newpassword.
            RequestBody body = new FormEncodingBuilder()
                    .add("oldpassword", UserModule.getPassword(oldPassword))
                    .add("newpassword", UserModule.getPassword(newPassword))
                    .build();
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost()))
                    .setDecoder(new GsonDecoder(User.class))
                    .patch(body)
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            // Only 201 counts as success here, unlike the settings fetch, which
                            // expects 200; a 200 reply would be reported through onFailure.
                            if (response.getCode() == 201) {
                                User user = (User) response.getResult();
                                // The cache is updated before onSuccess runs, so code in the
                                // callback that reads UserModule.getUser() already sees the new
                                // user.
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
            httpClient.send(request);
        }
    }
}

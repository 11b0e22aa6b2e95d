/*
 * Changes the signed-in user's username by PATCHing a form with the current password, the new
 * username and a verification code. The flow matches the password change. With no cached user
 * there is an immediate onFailure with code 999. Otherwise the request is sent, and a 201 reply is
 * decoded as a User that replaces the cached user before onSuccess. Other statuses go to onFailure
 * and transport errors to onException.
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
 * 修改用户名
 */
public class UserModuleModifyUsername extends ModuleBase{

    /**
     * Same URL template as the password change; the request is set apart only by its form fields.
     */
    private static final String UrlTpl = "%s/user/api/v1/users/{uid}";
    private String password;
    private String username;
    private String verifyCode;
    private ModuleHandler<User> moduleHandler;

    /**
     * 修改用户名
     * @param context 上下文
     * @param password 密码
     * @param username 新用户名
     * @param verifyCode 验证码
     * @param moduleHandler 回调接口
     */
    public UserModuleModifyUsername(Context context, String password, String username,String verifyCode, ModuleHandler<User> moduleHandler) {
        super(context);
        this.password = password;
        this.username = username;
        this.verifyCode = verifyCode;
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
            // The current password is sent under the key oldpassword after UserModule.getPassword,
            // while the new username and code go in as given; FormEncodingBuilder form-encodes
            // each value.
            RequestBody body = new FormEncodingBuilder()
                    .add("oldpassword",UserModule.getPassword(password))
                    .add("newusername",username)
                    .add("verifycode", verifyCode)
                    .build();
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost()))
                    .setDecoder(new GsonDecoder(User.class))
                    .patch(body)
                    .setResponseHandler(new ResponseHandler() {
                        @Override
                        public void onResponse(Response response) {
                            // Success requires exactly 201; any other status, including 200, goes
                            // to onFailure with the result's string form.
                            if (response.getCode() == 201) {
                                User user = (User) response.getResult();
                                // After this replacement, later calls to UserModule.getUser(),
                                // such as the name check in UserModuleVerifyCode, compare against
                                // the new username.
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

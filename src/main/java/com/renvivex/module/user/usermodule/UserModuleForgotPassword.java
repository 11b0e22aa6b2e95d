/*
 * Resets a user's password with an asynchronous PUT to that user's password resource. The body
 * carries the new password, transformed by UserModule.getPassword, and the verification code. A
 * 201 reply passes its result to onSuccess, any other code goes to onFailure with the code and the
 * result's string form, and send errors go to onException. The handler is used without a null
 * check, so it must be non-null.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.net.Uri;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class UserModuleForgotPassword extends ModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/users/%s/password";

    private String username;
    private String password;
    private String verifyCode;
    private ModuleHandler moduleHandler;

    public UserModuleForgotPassword(Context context, String username, String password, String verifyCode, ModuleHandler moduleHandler) {
        super(context);
        this.username = username;
        this.password = password;
        this.verifyCode = verifyCode;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        // The form sends the new password under "newpassword" and the code under "verifycode"; no
        // decoder is set on this request.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("newpassword", UserModule.getPassword(this.password))
                .add("verifycode", this.verifyCode)
                .build();

        // Only the username goes into the path, via Uri.encode. This uses a plain CBSRequest
        // rather than a CBSUserRequest.
        Request request = new CBSRequest(String.format(UserModuleForgotPassword.UrlTpl, Global.getServerHost(), Uri.encode(username))).put(requestBody).setResponseHandler(new ResponseHandler() {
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

        this.httpClient.send(request);
    }
}

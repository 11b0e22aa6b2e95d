/*
 * Asks the server whether a username exists with an asynchronous HEAD request. A 200 means it
 * exists and a 404 means it does not; both go to onSuccess as true or false. Any other code goes
 * to onFailure with its code and body, and send errors go to onException. The handler is called
 * without a null check, so it must be non-null.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.net.Uri;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;

public class UserModuleCheckUser extends ModuleBase {
    private static final String UrlTpl = "%s/user/api/v1/usernames/%s";

    private String username;
    private ModuleHandler<Boolean> moduleHandler;

    public UserModuleCheckUser(Context context, String username, ModuleHandler<Boolean> moduleHandler) {
        super(context);
        this.username = username;
        this.moduleHandler = moduleHandler;
    }

    @Override
    public void start() {
        // The username is passed through Uri.encode before it goes into the path; for example,
        // "a/b" becomes "a%2Fb" and stays a single path segment.
        Request request = new CBSRequest(String.format(UserModuleCheckUser.UrlTpl, Global.getServerHost(), Uri.encode(username))).head().setResponseHandler(new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.getCode() == 200) {
                    moduleHandler.onSuccess(true);
                } else if (response.getCode() == 404) {
                    moduleHandler.onSuccess(false);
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

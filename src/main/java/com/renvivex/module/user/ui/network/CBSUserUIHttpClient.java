/*
 * Sends requests through the base client, except that a CBSUserUIRequest made while no user is
 * signed in first opens the login UI from the request's activity. The request goes out only after
 * login succeeds; if login is cancelled, a toast appears and the request is never sent.
 */
package com.renvivex.module.user.ui.network;

import android.content.Intent;

import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.ui.toast.Toast;

public class CBSUserUIHttpClient extends HttpClient {
    @Override
    public void send(final Request request) {
        if (CBSUserUIRequest.class.isAssignableFrom(request.getClass())) {
            CBSUserUIRequest userUIRequest = (CBSUserUIRequest) request;
            if (UserModule.getUser() == null) {
                UserKit.login(userUIRequest.getContext(), new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        // The qualified super is needed because a plain super inside the anonymous
                        // handler would refer to the handler's own superclass, not HttpClient.
                        CBSUserUIHttpClient.super.send(request);
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {
                        Toast.show("尚未登录");
                    }
                });
            } else {
                super.send(request);
            }
        } else {
            super.send(request);
        }
    }
}

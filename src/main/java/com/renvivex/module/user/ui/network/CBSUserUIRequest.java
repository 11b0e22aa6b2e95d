/*
 * Wraps a user request so that it carries the activity it came from and so that every response
 * handler set on it is wrapped. The wrapper passes responses straight through except a 412 whose
 * parsed error number is 4123. For that case it opens the login UI. After a successful login it
 * resends a copy of the request on a fresh clone of the global client; a cancelled login hands the
 * original 412 to the caller's handler.
 */
package com.renvivex.module.user.ui.network;

import android.content.Intent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;

public class CBSUserUIRequest extends CBSUserRequest {
    private CBSActivity context;
    private static final String TAG = CBSUserUIRequest.class.getName();

    public CBSUserUIRequest(CBSActivity context, String url) {
        super(url);
        this.context = context;
    }

    /**
     * clone uses this copy constructor and keeps the same activity, so a resent copy can open the
     * login UI again if needed.
     */
    public CBSUserUIRequest(CBSUserUIRequest src) {
        super(src);
        this.context = src.context;
    }

    public CBSActivity getContext() {
        return context;
    }

    @Override
    public Request setResponseHandler(ResponseHandler responseHandler) {
        // Every handler passed in is wrapped before the base class stores it, so the 412 check
        // runs on each response this request receives.
        return super.setResponseHandler(new UserUIResponseHandler(responseHandler));
    }

    @Override
    protected Request clone() throws CloneNotSupportedException {
        return new CBSUserUIRequest(this);
    }

    class UserUIResponseHandler implements ResponseHandler {
        private ResponseHandler outHandler;

        public UserUIResponseHandler(ResponseHandler responseHandler) {
            this.outHandler = responseHandler;
        }

        @Override
        public void onResponse(final Response response) {
            if (response.getCode() == 412) {
                // Only the string form of the result is parsed, and the error number decides the
                // case. For example, 412 with error 4123 opens login, while 412 with any other
                // number goes straight to the caller.
                ErrorResponse errorResponse = ErrorResponse.parse(response.getResult().toString(), "");
                if (errorResponse.getErrorNo() == 4123) {
                    UserKit.login(context, new CBSSimpleActivityResultHandler() {
                        @Override
                        public void onSuccess(int requestCode, Intent data) {
                            // The retry goes through a new clone of the global client with
                            // UserKit's debug flag, not through the client that sent the first
                            // attempt.
                            HttpClient httpClient = Global.getHttpClient().clone();
                            httpClient.setDebug(UserKit.isDebug());
                            try {
                                Request request = CBSUserUIRequest.this.clone();
                                httpClient.send(request);
                            } catch (CloneNotSupportedException e) {
                                L.e(TAG, "", e);
                            }
                        }

                        @Override
                        public void onCancel(int requestCode, Intent data) {
                            // When login is cancelled, the original 412 response is delivered, so
                            // the caller still sees an outcome.
                            outHandler.onResponse(response);
                        }
                    });
                } else {
                    outHandler.onResponse(response);
                }
            } else {
                outHandler.onResponse(response);
            }
        }

        @Override
        public void onException(Request request, Exception e) {
            outHandler.onException(request, e);
        }
    }
}

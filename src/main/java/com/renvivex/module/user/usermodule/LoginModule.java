/*
 * Signs a user in on a background thread with a GET that carries the username and the password as
 * transformed by UserModule.getPassword, then reports the outcome on the UI thread. doInBackground
 * returns one of five values: false (listener veto), a Response (non-200 reply), an Exception,
 * null, or a User. onPostExecute maps each to one ModuleHandler call. Local failures get status
 * 999 and a Gson-serialized ErrorResponse, server failures get the real code and body, exceptions
 * pass through, and a User counts as success. A successful login is stored with
 * UserModule.setUser, reported to the LoginListener, and followed by a push-token refresh.
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.LoginListener;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.runtimecache.RuntimeCache;
import com.google.gson.Gson;

public class LoginModule extends AsyncTask {
    private static final String TAG = LoginModule.class.getName();
    protected RuntimeCache runtimeCache;
    protected HttpClient httpClient;
    private ModuleHandler<User> moduleHandler = null;
    private LoginListener loginListener;

    /**
     * Both query values pass through Uri.encode before formatting, so a username such as "a b"
     * appears in the URL as "a%20b".
     */
    private static final String UrlTpl = "%s/user/api/v1/users?username=%s&password=%s";

    private String username = "";
    private String password = "";

    public LoginModule(Context context, String username, String password, LoginListener loginListener, ModuleHandler<User> moduleHandler) {
        this.runtimeCache = new RuntimeCache(context, UserModule.RuntimeCacheName);

        this.httpClient = Global.getHttpClient().clone();
        this.httpClient.setDebug(UserModule.isDebug());

        this.username = username;
        this.password = password;

        // With no listener argument, the login-specific default is used when one is set; otherwise
        // the general default listener is used.
        if (loginListener == null) {
            if (UserModule.getDefaultLoginLoginListener() == null) {
                this.loginListener = UserModule.getDefaultLoginListener();
            } else {
                this.loginListener = UserModule.getDefaultLoginLoginListener();
            }
        } else {
            this.loginListener = loginListener;
        }

        this.moduleHandler = moduleHandler;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (loginListener != null) {
            // A false from beforeLogin stops the login before any request is sent; the boxed
            // Boolean becomes error 99999 in onPostExecute.
            if (!loginListener.beforeLogin()) {
                return false;
            }
        }

        User user;
        try {
            Request request = new CBSUserRequest(String.format(UrlTpl, Global.getServerHost(), Uri.encode(username), Uri.encode(UserModule.getPassword(password)))).setDecoder(new GsonDecoder(User.class));
            Response response = this.httpClient.sendSync(request);
            // A non-200 response is returned whole, so onPostExecute can pass its code and body to
            // onFailure.
            if (response.getCode() != 200) return response;
            user = (User) response.getResult();
        } catch (Exception e) {
            L.e(TAG, "", e);
            return e;
        }

        // A 200 with a null decoded user skips setUser but still calls afterLogin(null). It then
        // returns null, which onPostExecute reports as error 99997.
        if (user != null) {
            UserModule.setUser(user);
        }

        if (loginListener != null) {
            loginListener.afterLogin(user);
        }

        return user;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Branch order matters: null is checked first because getClass would throw on it. The
        // error numbers 99997, 99999 and 99998 separate a null result, a listener veto and an
        // unexpected result type, all sent with status 999.
        if (result == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99997);
            errorResponse.setErrorMsg("未知错误, 请与客服联系");
            this.onFailure(999, new Gson().toJson(errorResponse));
        } else if (result.getClass().isAssignableFrom(Boolean.class)) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99999);
            errorResponse.setErrorMsg("未知错误, 请与客服联系");
            this.onFailure(999, new Gson().toJson(errorResponse));
        } else if (result.getClass().isAssignableFrom(Response.class)) {
            Response response = (Response) result;
            this.onFailure(response.getCode(), response.getResult().toString());
        } else if (result instanceof Exception) {
            this.onException((Exception) result);
        } else if (result.getClass().isAssignableFrom(User.class)) {
            User user = (User) result;
            this.onSuccess(user);
        } else {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setErrorNo(99998);
            errorResponse.setErrorMsg("未知错误, 请与客服联系");
            this.onFailure(999, new Gson().toJson(errorResponse));
        }
    }

    /**
     * Runs on the UI thread, after afterLogin has already run in the background. It calls
     * loginFinished, then the handler, then rebinds the push token for the new user.
     */
    private void onSuccess(User user) {
        if (loginListener != null) {
            loginListener.loginFinished(user);
        }

        if (moduleHandler != null) {
            moduleHandler.onSuccess(user);
        }

        //推送重绑定
        UserModule.refreshPushToken();
    }

    private void onFailure(int statusCode, String responseString) {
        if (moduleHandler != null) {
            this.moduleHandler.onFailure(statusCode, responseString);
        }
    }

    private void onException(Exception e) {
        if (this.moduleHandler != null) {
            this.moduleHandler.onException(e);
        }
    }
}

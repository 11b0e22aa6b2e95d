/*
 * Signs the user out synchronously on the calling thread, with no network request. It clears the
 * current user in UserModule and walks the LoginListener through the same hooks as login, passing
 * null in place of a user. If the listener refuses in beforeLogin, the logout stops and the
 * handler gets a failure with status 999 and error 99997. Otherwise the user is cleared,
 * afterLogin(null) and loginFinished(null) run in that order, and the handler receives
 * onSuccess(null).
 */
package com.renvivex.module.user.usermodule;

import android.content.Context;

import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.LoginListener;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.runtimecache.RuntimeCache;
import com.google.gson.Gson;

public class LogoutModule {
    private static final String TAG = LogoutModule.class.getName();
    private LoginListener loginListener;
    protected RuntimeCache runtimeCache;
    private ModuleHandler moduleHandler = null;

    public LogoutModule(Context context, LoginListener loginListener, ModuleHandler moduleHandler) {
        this.runtimeCache = new RuntimeCache(context, UserModule.RuntimeCacheName);

        // Falls back to the general default listener when no logout-specific default is set.
        if (loginListener == null) {
            if (UserModule.getDefaultLogoutLoginListener() == null) {
                this.loginListener = UserModule.getDefaultLoginListener();
            } else {
                this.loginListener = UserModule.getDefaultLogoutLoginListener();
            }
        } else {
            this.loginListener = loginListener;
        }

        this.moduleHandler = moduleHandler;
    }

    public void start() {
        if (loginListener != null) {
            if (!loginListener.beforeLogin()) {
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrorNo(99997);
                errorResponse.setErrorMsg("未知错误, 请与客服联系");
                if (this.moduleHandler != null) {
                    this.moduleHandler.onFailure(999, new Gson().toJson(errorResponse));
                }
                return;
            }
        }

        UserModule.setUser(null);

        if (loginListener != null) {
            loginListener.afterLogin(null);
            loginListener.loginFinished(null);
        }

        this.onSuccess();
    }

    private void onSuccess() {
        if (this.moduleHandler != null) {
            this.moduleHandler.onSuccess(null);
        }
    }
}

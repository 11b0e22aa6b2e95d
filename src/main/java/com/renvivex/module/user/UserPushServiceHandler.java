/*
 * Reacts to push-service events for the user module: a new push token is written to the user
 * runtime cache and then passed to UserModule.setPushToken, whose outcome is ignored. Message and
 * notification events do nothing.
 */
package com.renvivex.module.user;

import android.content.Context;
import android.os.Bundle;

import com.renvivex.module.user.cache.PushTokenCache;
import com.renvivex.pushservice.PushServiceHandler;
import com.renvivex.runtimecache.RuntimeCache;

public class UserPushServiceHandler implements PushServiceHandler {
    private RuntimeCache runtimeCache;

    public UserPushServiceHandler(Context context){
        runtimeCache = new RuntimeCache(context, UserModule.RuntimeCacheName);
    }

    @Override
    public void onPushTokenReceived(String pushToken) {
        // The token is cached first, so refreshPushToken can resend it later even if this send
        // fails.
        runtimeCache.setValue(PushTokenCache.class, pushToken);
        // Goes through UserModule's static instance, not the object that registered this handler,
        // so init must already have stored an instance.
        UserModule.setPushToken(pushToken, new ModuleHandler<Object>() {
            @Override
            public void onSuccess(Object entity) {

            }

            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    @Override
    public void onMessageReceived(Context context, Bundle bundle) {

    }

    @Override
    public void onNotificationOpen(Context context, Bundle bundle) {

    }
}

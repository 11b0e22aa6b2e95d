package com.renvivex.pushservice.jpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.renvivex.log.L;
import com.renvivex.pushservice.LocalNotification;
import com.renvivex.pushservice.PushService;
import com.renvivex.pushservice.PushServiceHandler;

/**
 * Push through JPush. The registration id is the push token; each added handler gets it once,
 * posted to the main thread, so a handler added while its owner is still being built is called
 * after that. No push messages arrive here, so onMessageReceived and onNotificationOpen are not
 * called.
 */
public class JPushService implements PushService {

    private static final String TAG = JPushService.class.getName();

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debug = false;

    public JPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addPushServiceHandler(final PushServiceHandler handler) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = JPushInterface.getRegistrationID(context);
                if (debug) {
                    L.d(TAG, "push token: " + token);
                }
                handler.onPushTokenReceived(token);
            }
        });
    }

    @Override
    public void addLocalNotification(LocalNotification notification) {
        // No local notifications are scheduled through this service.
    }

    @Override
    public void clearLocalNotification() {
    }

    @Override
    public void removeLocalNotification(long id) {
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}

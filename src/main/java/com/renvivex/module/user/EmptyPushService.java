/*
 * A PushService whose methods all do nothing; it stores no handler, so a handler added to it never
 * receives a push token.
 */
package com.renvivex.module.user;

import com.renvivex.pushservice.LocalNotification;
import com.renvivex.pushservice.PushService;
import com.renvivex.pushservice.PushServiceHandler;

public class EmptyPushService implements PushService {
    @Override
    public void addPushServiceHandler(PushServiceHandler pushServiceHandler) {

    }

    @Override
    public void addLocalNotification(LocalNotification localNotification) {

    }

    @Override
    public void clearLocalNotification() {

    }

    @Override
    public void removeLocalNotification(long id) {

    }

    @Override
    public void setDebug(boolean isDebug) {

    }
}

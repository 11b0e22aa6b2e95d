package com.renvivex.pushservice;

/**
 * A push channel: hands its token and the messages it receives to the added handlers.
 */
public interface PushService {

    void addPushServiceHandler(PushServiceHandler handler);

    void addLocalNotification(LocalNotification notification);

    void clearLocalNotification();

    void removeLocalNotification(long id);

    void setDebug(boolean debug);
}

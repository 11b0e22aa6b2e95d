package com.renvivex.pushservice;

import android.content.Context;
import android.os.Bundle;

public interface PushServiceHandler {

    /**
     * The token (registration id) that the server sends pushes to.
     */
    void onPushTokenReceived(String token);

    void onMessageReceived(Context context, Bundle bundle);

    void onNotificationOpen(Context context, Bundle bundle);
}

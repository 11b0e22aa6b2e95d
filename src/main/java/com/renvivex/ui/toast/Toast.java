/*
 * Shows Android toasts through one shared instance and a static Handler, and each new toast
 * replaces any toast still on screen. init must run before show, and only the first Context passed
 * to it is kept. show packs the text and duration into a Bundle and posts them, and the handler
 * unpacks them and calls _show.
 */
package com.renvivex.ui.toast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Toast {

    private static Toast instance = null;
    /**
     * This handler is created when the class loads, so it binds to the Looper of the thread that
     * first loads Toast, and every toast is shown on that thread.
     */
    private static final MyHandler handler = new MyHandler();
    private android.widget.Toast toast = null;
    private Context context = null;

    private Toast(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new Toast(context);
        }
    }

    private void _show(String message, int duration) {
        // Cancelling first means a new message replaces the old toast at once instead of waiting
        // behind it.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = android.widget.Toast.makeText(context,
                message, duration);
        toast.show();
    }

    public static void show(String message, int duration) {
        if (instance == null) {
            throw new NullPointerException("didn't inited");
        }
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putInt("duration", duration);
        Message msg = handler.obtainMessage(0, instance);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    public static void show(String message) {
        show(message, android.widget.Toast.LENGTH_SHORT);
    }

    private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Toast instance = (Toast) msg.obj;
            Bundle data = msg.getData();
            String message = data.getString("message");
            int duration = data.getInt("duration");
            instance._show(message, duration);

        }
    }
}

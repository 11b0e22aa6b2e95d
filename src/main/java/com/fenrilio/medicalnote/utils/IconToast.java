/*
 * Shows a centered toast with an icon and a message from a custom layout. init must run once to
 * create the single instance; show then packs the message, duration and icon id into a Bundle and
 * posts it to a static handler. The handler calls _show on the instance, which cancels any earlier
 * toast before building the new one, so a new call replaces an older toast instead of queuing
 * after it.
 */
package com.fenrilio.medicalnote.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrilio.medicalnote.R;

/**
 * 带图标的Toast
 * 只能是一个单例模式
 */
public class IconToast {
    /**
     * Most recent toast, kept so the next _show can cancel it.
     */
    private Toast toast = null;

    private static IconToast instance = null;
    /**
     * Created in the static initializer with the no-argument Handler constructor, so it is bound
     * to the Looper of the thread that first loads this class, and the toasts appear on that
     * thread.
     */
    private static final MyHandler handler = new MyHandler();

    private Context context = null;

    private IconToast(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls ignore their context. The context is
     * then held in a static field for as long as the class stays loaded.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new IconToast(context);
        }
    }

    /**
     * Throws NullPointerException if init has not run. It only posts a message, so the actual
     * toast is built later on the handler's thread.
     */
    public static void show(String message, int duration, @DrawableRes int id) {
        if (instance == null) {
            throw new NullPointerException("didn't inited");
        }
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putInt("duration", duration);
        data.putInt("resid", id);
        Message msg = handler.obtainMessage(0, instance);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Uses Toast.LENGTH_SHORT as the duration.
     */
    public static void show(String message, @DrawableRes int id) {
        show(message, Toast.LENGTH_SHORT, id);
    }

    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            IconToast ins = (IconToast) msg.obj;
            Bundle data = msg.getData();
            String message = data.getString("message");
            int duration = data.getInt("duration");
            int resId = data.getInt("resid");
            ins._show(message, duration, resId);
        }
    }

    private void _show(String message, int duration, @DrawableRes int id) {
        // Cancelling first removes the previous toast right away.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // makeText supplies duration and context; the default view is replaced by the inflated
        // layout via setView below.
        toast = Toast.makeText(context, message, duration);
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);

        TextView tv = (TextView) view.findViewById(R.id.toast_content);
        ImageView iv = (ImageView) view.findViewById(R.id.toast_icon);
        tv.setText(message);
        iv.setImageResource(id);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.show();
    }
}

/*
 * Requests an SMS verification code through SMSSDK and reports the outcome to a
 * VerifyServiceHandler on the thread whose looper myHandler was created on. Each getVerifyCode
 * call drops pending results, replaces every registered SDK event handler with a new
 * MyEventHandler bound to the caller's handler, and then asks the SDK for a code. The SDK's
 * afterEvent copies its arguments into a HandlerParam and posts the MyEventHandler itself as
 * message 0. MyHandler then calls handleMessage on it, which turns success into onCodeReceived("")
 * and failure into onFailure with a status parsed from the exception message. The debug flag only
 * controls logging.
 */
package com.renvivex.verifyservice.mob;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.renvivex.log.L;
import com.renvivex.verifyservice.VerifyService;
import com.renvivex.verifyservice.VerifyServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MobVerifyService implements VerifyService {

    private static final String TAG = MobVerifyService.class.getName();

    /**
     * Shared by every MyEventHandler; it is built with no looper argument, so it delivers messages
     * on the thread that constructs this service, and that thread needs a Looper.
     */
    private final MyHandler myHandler = new MyHandler();

    /**
     * Read only in handleMessage to decide whether outcomes are logged; it never changes which
     * callback fires.
     */
    private boolean debug = false;

    public MobVerifyService(Context context, String appKey,
                            String appSecret) {
        // Initialises SMSSDK with the app credentials before this instance can request any code.
        SMSSDK.initSDK(context, appKey, appSecret);
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void getVerifyCode(String phoneNum, VerifyServiceHandler handler) {
        // 清除原有过期消息
        myHandler.removeMessages(0);
        // 注册验证短信回调接口
        SMSSDK.unregisterAllEventHandler();
        // Because all earlier handlers were unregistered just before, only this request's callback
        // is notified of later SDK events.
        SMSSDK.registerEventHandler(new MyEventHandler(handler));
        // The outcome arrives asynchronously through afterEvent rather than as a return value.
        SMSSDK.getVerificationCode("86", phoneNum);
    }

    /**
     * Binds one request's VerifyServiceHandler to SDK events, and also serves as the message
     * object that MyHandler receives.
     */
    private class MyEventHandler extends EventHandler {

        private VerifyServiceHandler handler;
        /**
         * Written by afterEvent and read later by handleMessage on myHandler's thread; it stays
         * null until the first event arrives.
         */
        private HandlerParam handlerParam = null;

        public MyEventHandler(VerifyServiceHandler handler) {
            this.handler = handler;
        }

        @Override
        public void afterEvent(int event, int result, Object data) {
            // 记录短信发送结果
            // 将发送结果交给 myHandler 所在线程处理
            handlerParam = new HandlerParam();
            handlerParam.event = event;
            handlerParam.result = result;
            handlerParam.data = data;
            handlerParam.handler = handler;
            // Sends this event handler, not the param, as msg.obj; the what value 0 is the one
            // getVerifyCode removes when a new request starts.
            myHandler.obtainMessage(0, this).sendToTarget();
        }

        /**
         * Called only from MyHandler after afterEvent has filled handlerParam, which it reads
         * without a null check.
         */
        private void handleMessage() {
            int result = handlerParam.result;
            int event = handlerParam.event;
            VerifyServiceHandler handler = handlerParam.handler;
            Object data = handlerParam.data;
            // -1: 操作完成
            if (result == -1) {
                // 3: 提交验证码, 2: 获取验证码
                if (event == 3) {
                } else if (event == 2) {
                    if (debug) {
                        L.d(TAG, "mob send success!");
                    }
                    // 发送验证码成功，则返回空字符串
                    handler.onCodeReceived("");
                }
            } else {
                // For any result other than complete, data is cast to a Throwable whose message
                // should be JSON with an integer status; for example, status 467 yields
                // onFailure(467, the too-frequent text).
                Throwable throwable = (Throwable) data;
                String message = throwable.getMessage();
                try {
                    JSONObject object = new JSONObject(message);
                    int code = object.getInt("status");
                    if (debug) {
                        L.d(TAG, "mob send failed: code: " + code
                                + " message: " + StatusCode.getMessage(code));
                    }
                    handler.onFailure(code, StatusCode.getMessage(code));
                } catch (JSONException e) {
                    if (debug) {
                        L.d(TAG, "mob send failed: code: " + StatusCode.Unknown
                                + " message: " + StatusCode.getMessage(StatusCode.Unknown));
                    }
                    // Reached when the message does not parse as JSON or lacks an integer status;
                    // the failure is reported as Unknown (999) with the generic text.
                    handler.onFailure(StatusCode.Unknown, StatusCode.getMessage(StatusCode.Unknown));
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the service; the event handler it needs travels in
     * msg.obj instead.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            MyEventHandler handler = (MyEventHandler) msg.obj;
            handler.handleMessage();
        }
    }

    /**
     * Carries afterEvent's arguments plus the target callback from the SDK's thread to myHandler's
     * thread.
     */
    private class HandlerParam {

        public int event;
        public int result;
        public Object data;
        public VerifyServiceHandler handler;
    }
}

/*
 * Extends the base forgot-password screen, asks for the new password twice and throttles the
 * get-code button. A click within 60 seconds of the last send only shows the seconds left.
 * Otherwise an 11-character number gets a verification code request, and the countdown view and
 * timestamp are set right after the request is issued. If sending fails, the countdown and the
 * timestamp are reset so the user can try again at once.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.activity.ForgotPasswordActivity;
import com.renvivex.ui.toast.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.renvivex.widget.countdownview.CountDownView;
import com.fenrilio.medicalnote.R;

public class MyForgotPasswordActivity extends ForgotPasswordActivity {
    /**
     * Seconds between code requests, used both for the countdown deadline and the click throttle.
     */
    private static final int VerifyCodeRetryInterval = 60;
    private static final String TAG = MyForgotPasswordActivity.class.getName();
    private CountDownView getVerifyCodeView;
    /**
     * Millisecond time of the last send; 0 means no code is pending, so the next click passes the
     * wait check.
     */
    private long lastVerifyCodeTimestamp = 0;
    private EditText userNameView;

    @Override
    protected boolean needPwd2() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userNameView = (EditText) findViewById(R.id.cbs_user_forgotpassword_username);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_forgotpassword_getverifycode);
        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long curtime = System.currentTimeMillis();
                // Example: 20 s after a send this gives (60000 - 20000) / 1000 = 40 and blocks; at
                // 59.5 s it truncates to 0 and allows a send; with a 0 timestamp the result is far
                // below zero.
                int timeleft = (int) ((VerifyCodeRetryInterval * 1000L
                        - (curtime - lastVerifyCodeTimestamp)) / 1000L);
                if (timeleft > 0) {
                    Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
                    return;
                }
                String username = userNameView.getText().toString().trim();
                // Only the trimmed length is checked, not whether the characters are digits.
                if (username.length() != 11) {
                    Toast.show("请输入有效的手机号码");
                    return;
                }
                UserModule.sendVerifyCode(username, new VerifyServiceHandler() {
                    @Override
                    public void onCodeReceived(String verifyKey) {
                        Toast.show("验证码已发送, 请查收");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Any failure code shows the same phone-number message.
                        Toast.show("请输入有效的手机号码");
                        getVerifyCodeView.stop();
                        getVerifyCodeView.setText("获取验证码");
                        // Clearing the timestamp lets the next click skip the 60-second wait.
                        lastVerifyCodeTimestamp = 0;
                    }
                });
                // The countdown starts as soon as the request is issued, without waiting for the
                // callback; onFailure undoes it.
                getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval * 1000L);
                getVerifyCodeView.start();
                lastVerifyCodeTimestamp = curtime;
            }
        });
    }

}

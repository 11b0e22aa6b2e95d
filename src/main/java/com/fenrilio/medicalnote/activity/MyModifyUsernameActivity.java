/*
 * Adds a rate-limited verification-code button to the username-change screen. A tap is refused if
 * fewer than sixty seconds have passed since the last send. Otherwise an 11-character entry is
 * checked with UserModule.checkUser. Only a name that is not yet taken gets a code sent, the
 * countdown started and the time recorded. Each failure callback stops the countdown, restores the
 * button label and resets the timestamp to zero, so the next tap goes through.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.activity.ModifyUserNameActivity;
import com.renvivex.ui.toast.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.renvivex.widget.countdownview.CountDownView;
import com.fenrilio.medicalnote.R;

public class MyModifyUsernameActivity extends ModifyUserNameActivity {

    private static final String TAG = MyModifyUsernameActivity.class.getName();

    private static final int VerifyCodeRetryInterval = 60;

    private EditText userNameView;
    private CountDownView getVerifyCodeView;

    /**
     * Zero means no code has been sent yet. Against an epoch-millisecond clock, timeleft then
     * comes out far below zero, so the first tap always passes.
     */
    private long lastVerifyCodeTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userNameView = (EditText) findViewById(R.id.cbs_user_modifyusername_username);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_modifyusername_getverifycode);
        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long curtime = System.currentTimeMillis();
                // Example: a send 15 000 ms ago gives (60 000 - 15 000) / 1000 = 45 seconds left.
                // Integer division truncates, so 59 500 ms elapsed gives 0 and the tap is allowed.
                int timeleft = (int) ((VerifyCodeRetryInterval*1000 - (curtime-lastVerifyCodeTimestamp)) / 1000);

                if (timeleft > 0){
                    Toast.show("验证码已发送, 请"+timeleft+"秒后再发送");
                    return;
                }

                String username = userNameView.getText().toString().trim();

                // Only the length of the trimmed text is checked, not whether it is all digits.
                if (username.length() != 11){
                    Toast.show("请输入有效的手机号码");
                } else {

                    UserModule.checkUser(username, new ModuleHandler<Boolean>() {

                        @Override
                        public void onSuccess(Boolean entity) {

                            // true means the name is already registered, so no code is sent and
                            // nothing is reset.
                            if (entity)
                            {
                                Toast.show("用户已存在");
                            } else {
                                UserModule.sendVerifyCode(username, new MyVerifyServiceHandler());

                                // The countdown and timestamp are set as soon as the send request
                                // is issued, before its outcome is known.
                                // MyVerifyServiceHandler.onFailure undoes both.
                                getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval*1000);
                                getVerifyCodeView.start();

                                lastVerifyCodeTimestamp = System.currentTimeMillis();

                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            getVerifyCodeView.stop();
                            getVerifyCodeView.setText("获取验证码");
                            // Resetting to zero lets the next tap through at once instead of
                            // waiting out the interval.
                            lastVerifyCodeTimestamp = 0;
                            L.w(TAG, "code: " + code + "\tmessage: " + message);
                        }

                        @Override
                        public void onException(Exception exception) {
                            getVerifyCodeView.stop();
                            getVerifyCodeView.setText("获取验证码");
                            lastVerifyCodeTimestamp = 0;
                            L.w(TAG, "", exception);
                        }
                    });
                }
            }

        });
    }

    /**
     * Callbacks for the code request. Its onFailure repeats the button reset used by the checkUser
     * failure callbacks.
     */
    private class MyVerifyServiceHandler implements VerifyServiceHandler{
        @Override
        public void onCodeReceived(String code) {
            L.e(TAG, "verify code received");
            Toast.show("验证码已发送, 请查收");
        }

        @Override
        public void onFailure(int code, String message) {
            Toast.show("请输入有效的手机号码");
            getVerifyCodeView.stop();
            getVerifyCodeView.setText("获取验证码");
            lastVerifyCodeTimestamp = 0;
        }
    }
}

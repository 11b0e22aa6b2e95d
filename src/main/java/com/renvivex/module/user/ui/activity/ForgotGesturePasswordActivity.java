/*
 * Lets a user who forgot their gesture pattern prove ownership of a phone number before setting a
 * new pattern. The user requests a verification code by SMS and then submits it. A successful
 * check opens ForgotModifyGesturePasswordActivity and closes this screen. The get-code handler
 * reads and writes lastVerifyCodeTimestamp, which limits how often a code can be requested.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

public class ForgotGesturePasswordActivity extends CBSActivity {

    private static final String TAG = ForgotGesturePasswordActivity.class.getName();

    /**
     * Minimum number of seconds between two code requests, compared against the time elapsed since
     * lastVerifyCodeTimestamp.
     */
    private static final int VerifyCodeRetryInterval = 60;

    private LoadingFrameLayout loadingView;
    private EditText usernameView;
    private EditText verifycodeView;
    /**
     * Milliseconds of the last issued code request. The starting value of zero makes the elapsed
     * time huge, so timeleft is negative and the first click always passes the wait check.
     */
    private long lastVerifyCodeTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_user_forgotgesturepassword);

        loadingView = (LoadingFrameLayout) findViewById(R.id.forgotgesturepassword_loading);
        usernameView = (EditText) findViewById(R.id.forgotgesturepassword_username);
        verifycodeView = (EditText) findViewById(R.id.forgotgesturepassword_verifycode);

        findViewById(R.id.forgotgesturepassword_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ForgotGesturePasswordActivity.this.finish();
                    }
                });
        findViewById(R.id.forgotgesturepassword_getcode).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long curtime = System.currentTimeMillis();
                        long delta = VerifyCodeRetryInterval * 1000;
                        // Seconds still to wait, truncated by integer division. Example: a code
                        // sent 15000 ms ago gives (60000 - 15000) / 1000 = 45. After 59500 ms it
                        // gives (60000 - 59500) / 1000 = 0, which already allows another request.
                        int timeleft = (int) ((delta - (curtime - lastVerifyCodeTimestamp)) / 1000);

                        if (timeleft > 0) {
                            Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
                        } else {
                            String username = usernameView.getText().toString().trim();
                            // Only the trimmed length is checked, so 10 or 12 characters both get
                            // this message.
                            if (username.length() != 11) {
                                Toast.show("手机号不足11位");
                            } else {
                                // The timestamp below is recorded as soon as the request is
                                // issued. DefaultVerifyServiceHandler's failure path only shows a
                                // toast, so the wait still applies after a failed send.
                                UserModule.sendVerifyCode(username, new DefaultVerifyServiceHandler());
                                Toast.show("验证码已发送, 请查收");

                                lastVerifyCodeTimestamp = System.currentTimeMillis();
                            }
                        }
                    }
                });
        findViewById(R.id.forgotgesturepassword_submit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String username = usernameView.getText().toString().trim();
                        if (username.length() != 11) {
                            Toast.show("手机号不足11位");
                            return;
                        }

                        String verifyCode = verifycodeView.getText().toString().trim();
                        if (verifyCode.length() < 1) {
                            Toast.show("请填写验证码");
                            return;
                        }

                        // The overlay is started before the asynchronous check, and each of the
                        // three callbacks stops it.
                        loadingView.startLoading();
                        UserModule.verifyCode(username, verifyCode, new ModuleHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                loadingView.stopLoading();
                                Intent intent = new Intent(ForgotGesturePasswordActivity.this, ForgotModifyGesturePasswordActivity.class);
                                // The lock screen's request passes on to the next screen, so its result
                                // (the new pattern is saved) reaches the lock screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                ForgotGesturePasswordActivity.this.startActivity(intent);
                                // Finishing here means going back from the new-pattern screen does
                                // not return to this form.
                                ForgotGesturePasswordActivity.this.finish();
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                // For code 999 the message's error text is shown; every other code
                                // gets a generic retry text.
                                if(code == 999) {
                                    Toast.show(ErrorResponse.parse(message, "验证失败，请重试").getErrorMsg());
                                } else {
                                    Toast.show("验证失败，请重试");
                                }
                                loadingView.stopLoading();
                            }

                            @Override
                            public void onException(Exception exception) {
                                Toast.show("验证失败，请重试");
                                loadingView.stopLoading();
                            }
                        });
                    }
                });
    }

    /**
     * Receives the outcome of a code request: a received code is only logged, and a failure shows
     * the handler's message as a toast.
     */
    protected class DefaultVerifyServiceHandler implements VerifyServiceHandler {
        @Override
        public void onCodeReceived(String code) {
            L.e(TAG, "verify code received");
        }

        @Override
        public void onFailure(int code, String message) {
            Toast.show(message);
        }
    }
}

/*
 * Registers a new account whose username is an 11-character phone number. The user asks for a
 * verification code, which is sent only when UserModule.checkUser reports that the number is not
 * taken, and then submits number, password and code to UserModule.register.
 * lastVerifyCodeTimestamp and the CountDownView enforce a 60-second wait between code requests. A
 * second password field is shown and checked only when a subclass makes needPwd2() return true.
 * The screen closes at once if a user is already signed in, and it returns RESULT_OK only after a
 * successful registration.
 */
package com.renvivex.module.user.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.renvivex.widget.countdownview.CountDownView;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

public class RegisterActivity extends CBSActivity
        implements View.OnClickListener {
    private static final String TAG = RegisterActivity.class.getName();

    private static final int VerifyCodeRetryInterval = 60; // second

    /**
     * Minimum password length after trimming; it applies to both fields when the second one is in
     * use.
     */
    private static final int PasswordLength = 6;

    /**
     * Millis of the last code request, or 0 when none is pending, which lets the next tap through
     * at once.
     */
    private long lastVerifyCodeTimestamp = 0;

    private EditText userNameView;
    private EditText passwordView;
    private EditText passwordView2;
    private EditText verifyCodeView;
    private LoadingFrameLayout loadingView;
    private CountDownView getVerifyCodeView;

    /**
     * Hook for subclasses. With false, the confirm field is hidden and only the first password is
     * validated. With true, it is shown and must match.
     */
    protected boolean needPwd2() {
        return false;
    };

    protected int getContentView() {
        return R.layout.cbs_user_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so any exit before a successful registration reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        super.setContentView(getContentView());

        userNameView = (EditText) findViewById(R.id.cbs_user_register_username);
        passwordView = (EditText) findViewById(R.id.cbs_user_register_password);
        passwordView2 = (EditText) findViewById(R.id.cbs_user_register_password2);
        verifyCodeView = (EditText) findViewById(R.id.cbs_user_register_verifycode);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_register_loading);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_register_getverifycode);

        findViewById(R.id.cbs_user_register_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_register_getverifycode).setOnClickListener(this);
        findViewById(R.id.cbs_user_register_submit).setOnClickListener(this);

        // GONE rather than INVISIBLE, so the hidden field takes up no space in the layout.
        if (needPwd2()) {
            passwordView2.setVisibility(View.VISIBLE);
        } else {
            passwordView2.setVisibility(View.GONE);
        }

        getVerifyCodeView.setTextFormat("ss秒后重试");
        getVerifyCodeView.setFinalText("获取验证码");

        User user = UserModule.getUser();
        // A signed-in user cannot register again. The activity closes with a cancel and a
        // "message" extra saying the user is already registered.
        if (user != null) {
            Intent intent = new Intent();
            intent.putExtra("message", "用户已经注册");
            setResult(Activity.RESULT_CANCELED, intent);

            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbs_user_register_back) {
            finish();
        } else if (v.getId() == R.id.cbs_user_register_getverifycode) {
            long curtime = System.currentTimeMillis();
            // Example: after a tap sets the timestamp to T, a second tap at T+2300 ms gives
            // (60000-2300)/1000 = 57 and is refused, even while the user check is still running.
            int timeleft = (int) ((VerifyCodeRetryInterval * 1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);
            if (timeleft > 0) {
                Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
                return;
            }

            // Only the trimmed length is checked; any input that is not exactly 11 characters is
            // refused.
            String username = userNameView.getText().toString().trim();
            // 验证用户名是手机号
            if (username.length() != 11) {
                Toast.show("手机号不足11位");
                return;
            }

            // Set before the check, so a second tap while it runs is refused; every path that sends
            // no code clears it.
            lastVerifyCodeTimestamp = curtime;
            //检测用户是否存在
            UserModule.checkUser(username, new ModuleHandler<Boolean>() {
                @Override
                public void onSuccess(Boolean entity) {
                    // The number is taken. The countdown is stopped and the guard is cleared, so
                    // another number can be tried at once.
                    if (entity) {
                        Toast.show("用户已存在");
                        getVerifyCodeView.stop();
                        getVerifyCodeView.setText("获取验证码");

                        lastVerifyCodeTimestamp = 0;
                    } else {
                        //发送验证码
                        UserModule.sendVerifyCode(username, new VerifyServiceHandler() {
                            @Override
                            public void onCodeReceived(String code) {
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show(message);
                                getVerifyCodeView.stop();
                                getVerifyCodeView.setText("获取验证码");

                                lastVerifyCodeTimestamp = 0;
                            }
                        });
                        // The countdown starts right after sendVerifyCode is called; the send's
                        // onFailure handler stops it again.
                        getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval*1000);
                        getVerifyCodeView.start();
                        Toast.show("验证码已发送, 请查收");

                        // Restarts the 60 s window from the send rather than from the tap that
                        // began the check.
                        lastVerifyCodeTimestamp = System.currentTimeMillis();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    L.w(TAG, "code: " + code + "\tmessage: " +message);
                    getVerifyCodeView.stop();
                    getVerifyCodeView.setText("获取验证码");

                    lastVerifyCodeTimestamp = 0;
                }

                @Override
                public void onException(Exception exception) {
                    L.w(TAG, "", exception);
                    getVerifyCodeView.stop();
                    getVerifyCodeView.setText("获取验证码");

                    lastVerifyCodeTimestamp = 0;
                }
            });
        } else if (v.getId() == R.id.cbs_user_register_submit) {
            String username = userNameView.getText().toString().trim();
            // 验证用户名是手机号
            if (username.length() != 11) {
                Toast.show("手机号不足11位");
                return;
            }

            String pwd1 = passwordView.getText().toString().trim();
            String pwd2 = passwordView2.getText().toString().trim();

            // With the second field in use, the checks run in this order: mismatch, then empty,
            // then length. For example, "abc" entered twice passes the first two checks and is
            // refused as shorter than 6.
            if (needPwd2()) {
                if (!pwd1.equals(pwd2)) {
                    Toast.show("两次密码输入不一致");
                    return;
                } else if (pwd1.equals("") || pwd2.equals("") ) {
                    Toast.show("密码不能为空");
                    return;
                } else if (pwd1.length() < PasswordLength || pwd2.length() < PasswordLength) {
                    Toast.show("密码长度不能小于" + PasswordLength + "位");
                    return;
                }
            } else {
                // An empty password has length 0, so it gets the too-short message from this first
                // test.
                if (pwd1.length() < PasswordLength) {
                    Toast.show("密码长度不能小于" + PasswordLength + "位");
                    return;
                } else if (pwd1.equals("")) {
                    Toast.show("密码不能为空");
                    return;
                }
            }

            loadingView.startLoading();
            // The fields are read again and trimmed. The confirm field is not sent.
            UserModule.register(userNameView.getText().toString().trim(), passwordView.getText().toString().trim(), verifyCodeView.getText().toString().trim(), new ModuleHandler<User>() {
                @Override
                public void onSuccess(User entity) {
                    // The loading view is left running because the activity finishes.
                    setResult(Activity.RESULT_OK);

                    finish();
                }

                @Override
                public void onFailure(int code, String message) {
                    try {
                        // The server's error text is shown, or the screen's own failure text when
                        // the message is not an ErrorResponse.
                        ErrorResponse errorResponse = ErrorResponse.parse(message, "注册错误, 请重启应用后重试");
                        Toast.show(errorResponse.getErrorMsg());
                    } catch (Exception e) {}
                    // Runs even when parsing throws, because the catch above swallows the
                    // exception, so the loading view is always cleared.
                    loadingView.stopLoading();
                    L.w(TAG, "code: " + code + "\tmessage: " + message);
                }

                @Override
                public void onException(Exception exception) {
                    loadingView.stopLoading();
                    // Exceptions get a fixed text asking the user to restart the app and retry,
                    // never a server message.
                    Toast.show("注册错误, 请重启应用后重试");
                    L.w(TAG, "", exception);
                }
            });
        }
    }

    /**
     * Passes every message to Handler's default handling and adds nothing of its own.
     */
    private static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    /**
     * Shows the failure message only. Unlike the inline send handler above, it leaves the
     * countdown and lastVerifyCodeTimestamp as they are.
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

/*
 * Resets an account password with a phone number, an SMS verification code and a new password.
 * Clicks on the back, get-code and submit views all route through onClick, which branches on the
 * view id. Code requests are limited both by lastVerifyCodeTimestamp and by a CountDownView on the
 * button, and a failed send resets both. Subclasses choose the layout through getContentView and
 * can require a repeated password through needPwd2. Calling setContentView directly is blocked.
 */
package com.renvivex.module.user.ui.activity;

import android.app.Activity;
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
import com.renvivex.widget.countdownview.CountDownView;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

/*
 *
 *  忘记密码界面, 输入手机号和验证码后重置密码.
 *
 */
public class ForgotPasswordActivity extends CBSActivity implements View.OnClickListener {

    private static final String TAG = ForgotPasswordActivity.class.getName();

    /**
     * Minimum trimmed length for the new password.
     */
    private static final int PasswordLength = 6;
    private static final int VerifyCodeRetryInterval = 60;

    private LoadingFrameLayout loadingView;
    private EditText userNameView;
    private EditText verifyCodeView;
    private EditText passwordView;
    private EditText passwordView2;
    private CountDownView getVerifyCodeView;

    private long lastVerifyCodeTimestamp = 0;

    /**
     * Layout hook for subclasses. The layout must contain every id looked up in onCreate, because
     * the found views are used without null checks.
     */
    protected int getContentView() {
        return R.layout.cbs_user_forgotpassword;
    }

    /**
     * Returning true shows the second password field and requires both fields to match on submit.
     */
    protected boolean needPwd2() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No path in this class sets another result, including a successful reset.
        setResult(Activity.RESULT_CANCELED);
        // Goes through super because this class's own setContentView override always throws.
        super.setContentView(getContentView());

        userNameView = (EditText) findViewById(R.id.cbs_user_forgotpassword_username);
        verifyCodeView = (EditText) findViewById(R.id.cbs_user_forgotpassword_verifycode);
        passwordView = (EditText) findViewById(R.id.cbs_user_forgotpassword_password);
        passwordView2 = (EditText) findViewById(R.id.cbs_user_forgotpassword_password2);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_forgotpassword_loading);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_forgotpassword_getverifycode);

        findViewById(R.id.cbs_user_forgotpassword_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_forgotpassword_getverifycode).setOnClickListener(this);
        findViewById(R.id.cbs_user_forgotpassword_submit).setOnClickListener(this);

        if (needPwd2())
            passwordView2.setVisibility(View.VISIBLE);
        else
            passwordView2.setVisibility(View.GONE);

        getVerifyCodeView.setTextFormat("ss秒后重试");
        getVerifyCodeView.setFinalText("获取验证码");
    }

    @Override
    public void setContentView(int layoutResourceID) {
        // Throws on every call, including calls from subclasses, so the layout can only come from
        // getContentView.
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbs_user_forgotpassword_back) {
            ForgotPasswordActivity.this.finish();
        } else if (v.getId() == R.id.cbs_user_forgotpassword_getverifycode) {
            long curtime = System.currentTimeMillis();
            long delta = VerifyCodeRetryInterval * 1000;
            // Same truncating arithmetic as a countdown. Example: 20000 ms after a send gives
            // (60000 - 20000) / 1000 = 40.
            int timeleft = (int) ((delta - (curtime - lastVerifyCodeTimestamp)) / 1000);

            if (timeleft > 0) {
                Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
            } else {
                String username = userNameView.getText().toString().trim();
                if (username.length() != 11) {
                    Toast.show("手机号不足11位");
                } else {
                    UserModule.sendVerifyCode(username,
                            new VerifyServiceHandler() {
                                @Override
                                public void onCodeReceived(String code) {
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    Toast.show(message);
                                    getVerifyCodeView.stop();
                                    getVerifyCodeView.setText("获取验证码");
                                    // Stopping the countdown, restoring the label and zeroing the
                                    // timestamp lets the next click request a code at once.
                                    lastVerifyCodeTimestamp = 0;
                                }
                            });
                    // The button's countdown uses the same 60-second span as the timestamp check,
                    // shown through the format set in onCreate.
                    getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval * 1000);
                    getVerifyCodeView.start();

                    Toast.show("验证码已发送, 请查收");
                    // Stores the time captured at the click, the same value the wait check used,
                    // and not a fresh clock reading.
                    lastVerifyCodeTimestamp = curtime;
                }
            }
        } else if (v.getId() == R.id.cbs_user_forgotpassword_submit) {
            String pwd1 = passwordView.getText().toString().trim();
            // The second field is read even when hidden, but it is only validated when needPwd2
            // returns true.
            String pwd2 = passwordView2.getText().toString().trim();

            if (needPwd2()) {
                // A trimmed length below 6 is rejected first. For example, "12345" stops here.
                if (pwd1.length() < PasswordLength || pwd2.length() < PasswordLength) {
                    Toast.show("密码长度不得小于" + PasswordLength + "位");
                    return;
                }

                if (pwd1.equals("") || pwd2.equals("")) {
                    Toast.show("密码不能为空");
                    return;
                }

                if (!pwd1.equals(pwd2)) {
                    Toast.show("两次密码输入不一致");
                    return;
                }
            } else {
                if (pwd1.length() < PasswordLength) {
                    Toast.show("密码长度不得小于" + PasswordLength + "位");
                    return;
                }

                if (pwd1.equals("")) {
                    Toast.show("密码不能为空");
                    return;
                }
            }

            loadingView.startLoading();
            // The fields are read and trimmed again. Only the first password field is sent, and
            // the verification code is sent without any local check, even when empty.
            UserModule.forgotPassword(userNameView.getText().toString().trim(),
                    passwordView.getText().toString().trim(),
                    verifyCodeView.getText().toString().trim(), new ModuleHandler() {
                        @Override
                        public void onSuccess(Object object) {
                            // 重置成功
                            Toast.show("重置成功");
                            // The loading overlay is not stopped here; the activity finishes right
                            // after.
                            ForgotPasswordActivity.this.finish();
                        }

                        @Override
                        public void onFailure(int stateCode, String responseString) {
                            loadingView.stopLoading();
                            // The body is expected to be ErrorResponse JSON. For a body that is not,
                            // a plain failure text is shown.
                            try {
                                // "重置失败" is the fallback text passed to the parser. If parsing
                                // throws, the exception is swallowed, no toast appears, and the
                                // warning below is still logged.
                                ErrorResponse rsp = ErrorResponse.parse(responseString, "重置失败");
                                Toast.show(rsp.getErrorMsg());
                            } catch (Exception ignore) {
                            }
                            L.w(TAG, "code: " + stateCode + "\tmessage: " + responseString);
                        }

                        @Override
                        public void onException(Exception e) {
                            // Exceptions only stop the overlay and log the error; the user sees no
                            // message.
                            loadingView.stopLoading();
                            L.w(TAG, "", e);
                        }
                    });
        }
    }

    /**
     * Same behaviour as the handler of that name in ForgotGesturePasswordActivity: a received code
     * is only logged, and a failure shows its message as a toast.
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

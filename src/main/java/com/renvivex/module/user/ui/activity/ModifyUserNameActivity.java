/*
 * Lets a signed-in user change their account name to a new phone number. The user first asks for a
 * verification code, which is sent only when UserModule.checkUser reports that the number is not
 * taken, and then submits password, new name and code to UserModule.modifyUsername.
 * lastVerifyCodeTimestamp and the CountDownView together enforce a 60-second wait between code
 * requests. A failed send resets both. The activity returns RESULT_OK only after a successful
 * change; every other exit leaves RESULT_CANCELED.
 */
package com.renvivex.module.user.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class ModifyUserNameActivity extends CBSActivity
        implements View.OnClickListener {
    private static final String TAG = ModifyUserNameActivity.class.getName();

    /**
     * Wait between code requests, in seconds; it is multiplied by 1000 both for the tap guard and
     * for the countdown deadline.
     */
    private static final int VerifyCodeRetryInterval = 60; // second

    /**
     * Wall-clock millis of the last code sent. 0 means none, so the first tap always passes the
     * wait check.
     */
    private long lastVerifyCodeTimestamp = 0;

    private EditText passwordView;
    private EditText userNameView;
    private EditText verifyCodeView;
    private LoadingFrameLayout loadingView;
    private CountDownView getVerifyCodeView;

    protected int getContentView() {
        return R.layout.cbs_user_modifyusername;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so any exit before a successful change reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        // Calls the superclass directly, because this class's own setContentView throws.
        super.setContentView(getContentView());

        passwordView = (EditText) findViewById(R.id.cbs_user_modifyusername_password);
        userNameView = (EditText) findViewById(R.id.cbs_user_modifyusername_username);
        verifyCodeView = (EditText) findViewById(R.id.cbs_user_modifyusername_verifycode);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_modifyusername_loading);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_modifyusername_getverifycode);

        findViewById(R.id.cbs_user_modifyusername_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifyusername_getverifycode).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifyusername_submit).setOnClickListener(this);

        User user = UserModule.getUser();
        // With no signed-in user there is no name to change. The activity closes with a cancel and
        // a "message" extra saying the user is not registered, and the countdown texts are never
        // set.
        if (user == null) {
            Intent intent = new Intent();
            intent.putExtra("message", "用户尚未注册");
            setResult(Activity.RESULT_CANCELED, intent);

            finish();
        } else {
            // The countdown shows the remaining seconds with a retry hint, then the "get code"
            // label once the deadline passes.
            getVerifyCodeView.setTextFormat("ss秒后重试");
            getVerifyCodeView.setFinalText("获取验证码");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Blocks the usual way of setting a layout, so getContentView() stays the only source of
        // this screen's layout.
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbs_user_modifyusername_back) {
            finish();
        } else if (v.getId() == R.id.cbs_user_modifyusername_getverifycode) {
            long curtime = System.currentTimeMillis();
            // Seconds left in the 60 s window, truncated by long division. Example: for a code
            // sent at T, a tap at T+15500 ms gives (60000-15500)/1000 = 44 and is refused. A tap
            // at T+59500 gives 0 and goes through.
            int timeleft = (int) ((VerifyCodeRetryInterval * 1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);
            if (timeleft > 0) {
                Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
                return;
            }

            // Only the trimmed length is checked, so any name that is not exactly 11 characters is
            // refused, whatever its content.
            String username = userNameView.getText().toString().trim();
            // 验证用户名是手机号
            if (username.length() != 11) {
                Toast.show("手机号不足11位");
                return;
            }

            //检测用户是否存在
            UserModule.checkUser(username, new ModuleHandler<Boolean>() {
                @Override
                public void onSuccess(Boolean entity) {
                    // true means the name is already taken, so no code is sent and no wait is
                    // started.
                    if (entity) {
                        Toast.show("用户已存在");
                    } else {
                        //发送验证码
                        UserModule.sendVerifyCode(username, new DefaultVerifyServiceHandler());
                        // The deadline is taken from the current time, separately from the guard
                        // timestamp set just after.
                        getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval*1000);
                        getVerifyCodeView.start();
                        Toast.show("验证码已发送, 请查收");

                        // Arms the tap guard. DefaultVerifyServiceHandler.onFailure sets it back
                        // to 0 if the send fails.
                        lastVerifyCodeTimestamp = System.currentTimeMillis();
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // The check failed before any code was sent, so only the button is reset;
                    // lastVerifyCodeTimestamp is not touched on this path.
                    getVerifyCodeView.stop();
                    getVerifyCodeView.setText("获取验证码");
                    L.w(TAG, "code: " + code + "\tmessage: " +message);
                }

                @Override
                public void onException(Exception exception) {
                    getVerifyCodeView.stop();
                    getVerifyCodeView.setText("获取验证码");
                    L.w(TAG, "", exception);
                }
            });
        } else if (v.getId() == R.id.cbs_user_modifyusername_submit) {
            String username = userNameView.getText().toString().trim();
            // 验证用户名是手机号
            if (username.length() != 11) {
                Toast.show("手机号不足11位");
                return;
            }

            loadingView.startLoading();
            // Password and code are only trimmed here, not checked for length or emptiness.
            UserModule.modifyUsername(passwordView.getText().toString().trim(), userNameView.getText().toString().trim(), verifyCodeView.getText().toString().trim(), new ModuleHandler<User>() {
                @Override
                public void onSuccess(User entity) {
                    // The loading view is left running because the activity finishes.
                    setResult(Activity.RESULT_OK);

                    finish();
                }

                @Override
                public void onFailure(int code, String message) {
                    loadingView.stopLoading();
                    try {
                        // Shows the server's error text, or a plain failure text when the message
                        // is not an ErrorResponse. The raw message is logged as well.
                        ErrorResponse errorResponse = ErrorResponse.parse(message, "修改失败");
                        Toast.show(errorResponse.getErrorMsg());
                    } catch (Exception ex) {
                    }
                    L.w(TAG, "code: " + code + "\tmessage: " + message);
                }

                @Override
                public void onException(Exception exception) {
                    // An exception is only logged; no toast is shown.
                    loadingView.stopLoading();
                    L.w(TAG, "", exception);
                }
            });
        }
    }

    /**
     * Used for code delivery. On failure it shows the server message and resets the button label
     * and the resend wait.
     */
    protected class DefaultVerifyServiceHandler implements VerifyServiceHandler {

        @Override
        public void onCodeReceived(String code) {
            L.e(TAG, "verify code received");
        }

        @Override
        public void onFailure(int code, String message) {
            // Resets the request state: the service's message is shown, the countdown is cut short
            // and the guard is cleared, so the user can ask again at once.
            Toast.show(message);
            getVerifyCodeView.stop();
            getVerifyCodeView.setText("获取验证码");
            lastVerifyCodeTimestamp = 0;
        }

    }
}

/*
 * Collects a user name and password, calls UserModule.login with both trimmed, and finishes with
 * RESULT_OK once the login succeeds. The result starts as RESULT_CANCELED, so leaving with the
 * back view or the system back reports a cancel. Clicks from the back, forgot-password, register
 * and submit views all go to one onClick that branches on view id. The show-password checkbox
 * toggles the password field's input type. A successful registration also ends this screen with
 * RESULT_OK.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

public class LoginActivity extends CBSActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = LoginActivity.class.getName();

    private EditText userNameView;
    private EditText passwordView;
    private CheckBox showPasswordView;
    private LoadingFrameLayout loadingView;

    protected int getContentView() {
        return R.layout.cbs_user_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so any exit other than a successful login or registration
        // reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        // Calls the superclass directly because this class's own setContentView throws; subclasses
        // change the layout through getContentView instead.
        super.setContentView(getContentView());

        // 用户名和密码输入框
        userNameView = (EditText) findViewById(R.id.cbs_user_login_username);
        passwordView = (EditText) findViewById(R.id.cbs_user_login_password);
        // 显示密码CheckBox
        showPasswordView = (CheckBox) findViewById(R.id.cbs_user_login_showpassword);
        // 加载动画
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_login_loading);

        // 返回按钮
        findViewById(R.id.cbs_user_login_back).setOnClickListener(this);
        // 忘记密码按钮
        findViewById(R.id.cbs_user_login_forgotpassword).setOnClickListener(this);
        // 注册按钮
        findViewById(R.id.cbs_user_login_register).setOnClickListener(this);
        // 登录按钮
        findViewById(R.id.cbs_user_login_submit).setOnClickListener(this);

        showPasswordView.setOnCheckedChangeListener(this);
    }

    /**
     * 禁止调用本方法直接设置 Activity 的布局
     */
    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.cbs_user_login_back) { // 返回按钮

            finish();

        } else if (id == R.id.cbs_user_login_submit) { // 登录按钮

            // The loading view stays up on success because the activity finishes; both failure
            // callbacks stop it so the form can be used again.
            loadingView.startLoading();
            // Both fields are trimmed, so leading or trailing spaces in the password are not sent.
            UserModule.login(userNameView.getText().toString().trim(), passwordView.getText().toString().trim(), new ModuleHandler<User>() {
                @Override
                public void onSuccess(User entity) {

                    setResult(RESULT_OK);

                    finish();

                }

                @Override
                public void onFailure(int code, String message) {

                    loadingView.stopLoading();

                    // message is expected to be JSON in the ErrorResponse form, and its error text
                    // is what the user sees; any other body shows the login failure text.
                    ErrorResponse errorResponse = ErrorResponse.parse(message, "登录失败, 请重新登录");
                    Toast.show(errorResponse.getErrorMsg());
                    // The raw code and message are logged even though the user only sees the
                    // parsed text or the fallback text.
                    L.e(TAG, "code: " + code + "\tmessage: " + message);

                }

                @Override
                public void onException(Exception exception) {

                    loadingView.stopLoading();
                    Toast.show("登录失败, 请重新登录");
                    L.e(TAG, "", exception);

                }
            });

        } else if (id == R.id.cbs_user_login_forgotpassword) { // 忘记密码

            // The forgot-password result is ignored; whatever that flow returns, this screen stays
            // open.
            UserKit.forgotPassword(this, new CBSActivityResultHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {

                }
            });

        } else if (id == R.id.cbs_user_login_register) { // 注册按钮

            // A successful registration counts as a login: this screen finishes with RESULT_OK. A
            // cancelled registration leaves the login form open.
            UserKit.register(this, new CBSSimpleActivityResultHandler() {
                @Override
                public void onSuccess(int requestCode, Intent data) {

                    setResult(RESULT_OK);

                    finish();

                }

                @Override
                public void onCancel(int requestCode, Intent data) {

                }
            });

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the text as a visible password; unchecked restores a masked text password.
        if (isChecked) {
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        }
        // The cursor is placed after the last character, at position 8 for an 8-character
        // password, so typing continues at the end after the toggle.
        Editable ea = passwordView.getText();
        Selection.setSelection(ea, ea.length());
    }


}

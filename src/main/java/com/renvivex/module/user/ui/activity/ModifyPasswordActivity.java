/*
 * Changes the account password: the user types the old password and the new one twice, and after
 * local checks UserModule.modifyPassword is called with the trimmed old and new values. The
 * activity starts with RESULT_CANCELED and switches to RESULT_OK only when the request succeeds.
 * If no user is logged in at creation, it finishes at once with RESULT_CANCELED and a "message"
 * extra.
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
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

public class ModifyPasswordActivity extends CBSActivity implements View.OnClickListener {

    /**
     * Minimum length for the new password, checked after trimming; the same number appears in the
     * toast.
     */
    private static final int PasswordLength = 6;
    private static final String TAG = ModifyPasswordActivity.class.getName();

    private EditText oldPasswordView;
    private EditText newPasswordView;
    private EditText newPasswordView2;
    private LoadingFrameLayout loadingView;

    protected int getContentView() {
        return R.layout.cbs_user_modifypassword;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so back and any early exit report RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.setContentView(getContentView());

        oldPasswordView = (EditText) findViewById(R.id.cbs_user_modifypassword_oldpassword);
        newPasswordView = (EditText) findViewById(R.id.cbs_user_modifypassword_newpassword);
        newPasswordView2 = (EditText) findViewById(R.id.cbs_user_modifypassword_newpassword2);
        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_modifypassword_loading);

        findViewById(R.id.cbs_user_modifypassword_back).setOnClickListener(this);
        findViewById(R.id.cbs_user_modifypassword_submit).setOnClickListener(this);

        // 检查用户是否登录
        User user = UserModule.getUser();
        // 若未登录
        if (user == null) {
            // With no user, the result carries a "message" extra for the caller. finish does not
            // stop onCreate, which still returns normally with the views already set up.
            Intent intent = new Intent();
            intent.putExtra("message", "用户尚未注册");
            setResult(RESULT_CANCELED, intent);
            finish();
        }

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
        if (v.getId() == R.id.cbs_user_modifypassword_back) { // 返回按钮

            finish();

        } else if (v.getId() == R.id.cbs_user_modifypassword_submit) { // 确定按钮

            // 获取两次密码
            String pwd1 = newPasswordView.getText().toString().trim();
            String pwd2 = newPasswordView2.getText().toString().trim();

            // The length check uses the trimmed values, so "  12345 " counts as 5 characters and
            // is rejected, while "123456" passes.
            if (pwd1.length() < PasswordLength || pwd2.length() < PasswordLength) { // 若密码长度小于6位

                Toast.show("密码长度不得小于" + PasswordLength + "位");

            } else if (pwd1.equals("") || pwd2.equals("")) { // 若密码输入为空

                Toast.show("密码不能为空");

            } else {

                // The comparison is exact and case-sensitive after trimming, so "abc123" and
                // "Abc123" are reported as different.
                if (!pwd1.equals(pwd2)) { // 两次输入的密码不一致

                    Toast.show("两次密码输入不一致");

                } else { // 两次输入密码一致

                    // 提交修改密码
                    loadingView.startLoading();
                    // The new field is read and trimmed again here, so the value sent equals pwd1;
                    // the old password is sent without any length or empty check.
                    UserModule.modifyPassword(oldPasswordView.getText().toString().trim(),
                            newPasswordView.getText().toString().trim(),
                            new ModuleHandler<User>() {
                                @Override
                                public void onSuccess(User entity) {

                                    // On success the loading view is left running, since the
                                    // activity finishes right after the toast.
                                    setResult(RESULT_OK);
                                    Toast.show("修改成功");
                                    finish();

                                }

                                @Override
                                public void onFailure(int code, String message) {

                                    loadingView.stopLoading();

                                    // message may not be ErrorResponse JSON; then a plain failure
                                    // text is shown.
                                    try {
                                        ErrorResponse errorResponse = ErrorResponse.parse(message, "修改失败");
                                        Toast.show(errorResponse.getErrorMsg());
                                    } catch (Exception ignore) {
                                    }
                                    // Logged as a warning with the raw code and message, whether
                                    // or not a toast was shown.
                                    L.w(TAG, "code: " + code + "\tmessage: " + message);

                                }

                                @Override
                                public void onException(Exception exception) {

                                    // An exception from the request only stops the loading view
                                    // and logs it; no toast is shown, so the form just becomes
                                    // usable again.
                                    loadingView.stopLoading();
                                    L.w(TAG, "", exception);

                                }
                            });

                }

            }

        }
    }

}

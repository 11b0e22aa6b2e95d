/*
 * Adds three things to the registration screen: an underlined link that opens the user agreement
 * page in WebviewActivity, a gate that forwards the submit tap to the activity's onClick only when
 * the agreement box is checked, and a verification-code button throttled to one request per sixty
 * seconds. The code flow first asks UserModule.checkUser whether the number is taken, and only
 * then sends the code and starts the countdown. lastVerifyCodeTimestamp holds the time of the last
 * attempt. It is reset to zero on each path that ends without a code, so a later tap is not
 * blocked.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.applicationutils.Global;
import com.renvivex.log.L;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.activity.RegisterActivity;
import com.renvivex.ui.toast.Toast;
import com.renvivex.verifyservice.VerifyServiceHandler;
import com.renvivex.widget.countdownview.CountDownView;
import com.fenrilio.medicalnote.R;

public class MyRegisterActivity extends RegisterActivity {

    private static final String TAG = MyRegisterActivity.class.getName();

    private static final int VerifyCodeRetryInterval = 60;

    private EditText userNameView;
    private CountDownView getVerifyCodeView;
    private CheckBox agreeView;

    private long lastVerifyCodeTimestamp = 0;

    @Override
    protected boolean needPwd2() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userNameView = (EditText) findViewById(R.id.cbs_user_register_username);
        getVerifyCodeView = (CountDownView) findViewById(R.id.cbs_user_register_getverifycode);
        agreeView = (CheckBox) findViewById(R.id.cbs_user_register_agree);
        TextView textView = (TextView) findViewById(R.id.cbs_user_register_agreement);
        // Setting the underline on the text paint makes the agreement label look like a link.
        textView.getPaint().setUnderlineText(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyRegisterActivity.this, WebviewActivity.class);
                intent.putExtra("title", "用户协议");
                // The page address is the configured server host followed by a fixed path.
                intent.putExtra("url", Global.getServerHost() + "/storage/api/v1/public/binary/html/extra/userregister.htm");
                startActivity(intent);
            }
        });

        findViewById(R.id.cbs_user_register_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeView.isChecked()) {
                    // Passes the same view to the activity's own onClick, so the inherited submit
                    // handling runs only after the agreement box is checked.
                    MyRegisterActivity.this.onClick(v);
                } else {
                    Toast.show("请先同意用户协议");
                }
            }
        });

        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long curtime = System.currentTimeMillis();
                // Example: 30 500 ms since the last attempt gives (60 000 - 30 500) / 1000 = 29
                // seconds left after truncation, so the tap is refused.
                int timeleft = (int) ((VerifyCodeRetryInterval * 1000 - (curtime - lastVerifyCodeTimestamp)) / 1000);

                if (timeleft > 0){
                    Toast.show("验证码已发送, 请" + timeleft + "秒后再发送");
                    return;
                }


                String username = userNameView.getText().toString().trim();

                if (username.length() != 11) {
                    Toast.show("请输入有效的手机号码");
                } else {
                    // Set before the check, so a second tap while it runs is refused; every path
                    // that sends no code clears it.
                    lastVerifyCodeTimestamp = curtime;
                    UserModule.checkUser(username, new ModuleHandler<Boolean>() {

                        @Override
                        public void onSuccess(Boolean entity) {

                            if (entity)
                            {
                                Toast.show("用户已存在");

                                // The number is already registered. Clearing the timestamp that
                                // was set before the check lets the user try another number at
                                // once.
                                getVerifyCodeView.stop();
                                getVerifyCodeView.setText("获取验证码");
                                lastVerifyCodeTimestamp = 0;

                            } else {

                                UserModule.sendVerifyCode(username, new VerifyServiceHandler() {
                                    @Override
                                    public void onCodeReceived(String code) {
                                        Toast.show("验证码已发送, 请查收");
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        // A failed send undoes the countdown and the timestamp
                                        // that were set just after the request was issued.
                                        Toast.show("请输入有效的手机号码");
                                        getVerifyCodeView.stop();
                                        getVerifyCodeView.setText("获取验证码");
                                        lastVerifyCodeTimestamp = 0;
                                    }
                                });

                                // The countdown starts right after the request is issued, not when
                                // the code arrives.
                                getVerifyCodeView.setDeadline(System.currentTimeMillis() + VerifyCodeRetryInterval * 1000);
                                getVerifyCodeView.start();

                                // Overwrites the time set before the check with the send time, so
                                // the sixty seconds count from the actual send.
                                lastVerifyCodeTimestamp = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            L.w(TAG, "code: " + code + "\tmessage: " + message);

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


                }
            }

        });

    }

}

/*
 * Extends the base user information screen by wiring its logout button to UserModule.logout; on
 * success it shows a toast, returns RESULT_OK and closes, while failure and exception do nothing
 * and the screen stays open.
 */
package com.fenrilio.medicalnote.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.ui.activity.InformationActivity;
import com.renvivex.ui.toast.Toast;
import com.fenrilio.medicalnote.R;

public class MyInformationActivity extends InformationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        findViewById(R.id.cbs_user_information_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModule.logout(new ModuleHandler<User>() {
                    @Override
                    public void onSuccess(User cbsUser) {
                        Toast.show("退出登录成功");
                        // RESULT_OK tells the activity that started this screen for a result that
                        // logout happened.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    // No message is shown and the screen stays open on a failed logout.
                    @Override
                    public void onFailure(int code, String description) {

                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            }
        });

    }
}

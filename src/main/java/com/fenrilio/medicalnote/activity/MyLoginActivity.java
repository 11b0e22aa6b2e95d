/*
 * Turns the back key on the login screen into a double-press exit. The first press shows a toast
 * and sets exitFlag. A delayed handler message clears the flag after one second. A second press
 * while the flag is set calls exitApp.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.renvivex.module.user.ui.activity.LoginActivity;
import com.renvivex.ui.toast.Toast;

public class MyLoginActivity extends LoginActivity {

    private boolean exitFlag = false;
    private Handler exitHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            exitFlag = false;
        }
    };

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base class handles the key first. For the back key its result is then replaced with
        // false.
        boolean res = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (exitFlag)
                exitApp();
            else{
                exitFlag = true;
                Toast.show("再次点击返回键退出应用");
                exitHandler.sendEmptyMessageDelayed(0,1000);
            }
            res = false;
        }
        return res;
    }
}

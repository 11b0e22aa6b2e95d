/*
 * Splash screen: it shows the welcome layout, then after a 3000 ms delay starts MainActivity and
 * finishes itself through the base class's finish(0, 0). The back key is consumed, so back cannot
 * close it early and the delayed task still runs.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.utils.DelayedTask;
import com.fenrilio.medicalnote.R;

public class WelcomeActivity extends CBSActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        doDelayed(new DelayedTask()
        {
            @Override
            public void doDelayed(Bundle data)
            {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish(0, 0);
            }
        },3000);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}

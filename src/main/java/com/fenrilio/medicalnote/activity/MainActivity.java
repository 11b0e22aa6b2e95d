/*
 * Hosts four tabs (calendar, timeline, find and me) in one container. Each tab's fragment is
 * created the first time that tab is chosen, and after that it is only hidden and shown. Each
 * switch goes through setFragment, which hides every existing fragment, adds or shows the chosen
 * one, repaints the tab bar through resetTab and commits. The chosen index comes from the
 * launching intent, is kept across recreation through the saved state, and is reset to the first
 * tab by logout, which discards all four fragments. onResume opens login whenever no user is
 * signed in, and leaving by the back key takes two presses within a second.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.ui.toast.Toast;
import com.fenrilio.medicalnote.R;

public class MainActivity extends CBSActivity {
    private static final String TAG = MainActivity.class.getName();
    private CalendarFragment calendarFragment;
    private TimelineFragment timelineFragment;
    private FindFragment findFragment;
    private MeFragment meFragment;

    private ImageView calendarImageView, timelineImageView, findImageView, meImageView;
    private TextView calendarTextView, timelineTextView, findTextView, meTextView;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Selected tab, 0 to 3. resetTab highlights the tab at this index, so setFragment assigns it
     * before calling resetTab.
     */
    private int fragmentIndex = 0;
    /**
     * Set in onCreate to the latest instance and cleared when that one is destroyed.
     * getInstance() returns null before that and after it.
     */
    private static MainActivity instance;
    /**
     * True for one second after a first back press; exitHandler clears it.
     */
    private boolean exitFlag = false;

    @Override
    protected boolean enableGesture() {
        return false;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        fragmentManager = getSupportFragmentManager();
        calendarImageView = (ImageView) findViewById(R.id.main_tab_calendar_image);
        timelineImageView = (ImageView) findViewById(R.id.main_tab_timeline_image);
        findImageView = (ImageView) findViewById(R.id.main_tab_find_image);
        meImageView = (ImageView) findViewById(R.id.main_tab_me_image);
        calendarTextView = (TextView) findViewById(R.id.main_tab_calendar_text);
        timelineTextView = (TextView) findViewById(R.id.main_tab_timeline_text);
        findTextView = (TextView) findViewById(R.id.main_tab_find_text);
        meTextView = (TextView) findViewById(R.id.main_tab_me_text);
        // The launching intent may pick the starting tab with an "index" extra; without it the
        // first tab opens.
        fragmentIndex = getIntent().getIntExtra("index", 0);
        setFragment(fragmentIndex);

        findViewById(R.id.main_tab_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(0);
            }
        });
        findViewById(R.id.main_tab_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(1);
            }
        });
        findViewById(R.id.main_tab_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(2);
            }
        });
        findViewById(R.id.main_tab_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFragment(3);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UserModule.getUser() == null) {
            // The result handler is empty; the next onResume repeats the user check.
            UserModuleUI.login(this, new CBSActivityResultHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Clear the static reference only if it still points here, so destroying an older instance
        // after a newer one's onCreate does not erase the newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Removes all four fragments and clears their fields so every tab is rebuilt when next chosen,
     * then opens the first tab. The removals go into the same pending transaction that
     * setFragment(0) reuses and commits, so they and the new calendar fragment are applied
     * together.
     */
    public void logout() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        if (calendarFragment != null) {
            transaction.remove(calendarFragment);
        }
        if (timelineFragment != null) {
            transaction.remove(timelineFragment);
        }
        if (findFragment != null) {
            transaction.remove(findFragment);
        }
        if (meFragment != null) {
            transaction.remove(meFragment);
        }
        calendarFragment = null;
        timelineFragment = null;
        findFragment = null;
        meFragment = null;
        setFragment(0);
    }

    /**
     * Expects 0 to 3; any other value changes nothing on screen and commits an empty transaction.
     * A pending transaction left by logout is reused instead of starting a new one. Example: with
     * calendar and find already created, setFragment(2) hides both and then shows the existing
     * find fragment rather than adding a second one.
     */
    public void setFragment(int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        switch (position) {
            case 0:
                fragmentIndex = position;
                resetTab();
                hideFragment(transaction);
                if (calendarFragment == null) {
                    calendarFragment = new CalendarFragment();
                    transaction.add(R.id.main_content, calendarFragment);
                } else {
                    transaction.show(calendarFragment);
                }
                break;
            case 1:
                fragmentIndex = position;
                resetTab();
                hideFragment(transaction);
                if (timelineFragment == null) {
                    timelineFragment = new TimelineFragment();
                    transaction.add(R.id.main_content, timelineFragment);
                } else {
                    transaction.show(timelineFragment);
                }
                break;
            case 2:
                fragmentIndex = position;
                resetTab();
                hideFragment(transaction);
                if (findFragment == null) {
                    findFragment = new FindFragment();
                    transaction.add(R.id.main_content, findFragment);
                } else {
                    transaction.show(findFragment);
                }
                break;
            case 3:
                fragmentIndex = position;
                resetTab();
                hideFragment(transaction);
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    transaction.add(R.id.main_content, meFragment);
                } else {
                    transaction.show(meFragment);
                }
                break;
        }
        // commitAllowingStateLoss lets the switch run even after the activity's state has been
        // saved, where commit() would throw. Clearing the field makes the next call begin a fresh
        // transaction.
        transaction.commitAllowingStateLoss();
        transaction = null;
    }


    private void hideFragment(FragmentTransaction transaction) {
        if (calendarFragment != null) {
            transaction.hide(calendarFragment);
        }
        if (timelineFragment != null) {
            transaction.hide(timelineFragment);
        }
        if (findFragment != null) {
            transaction.hide(findFragment);
        }
        if (meFragment != null) {
            transaction.hide(meFragment);
        }
    }

    /**
     * Paints all four tabs unselected, then gives the tab at fragmentIndex its checked icon and
     * purple text.
     */
    private void resetTab() {
        calendarImageView.setImageResource(R.mipmap.button_main_tab_calendar);
        calendarTextView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
        timelineImageView.setImageResource(R.mipmap.button_main_tab_timeline);
        timelineTextView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
        findImageView.setImageResource(R.mipmap.button_main_tab_find);
        findTextView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
        meImageView.setImageResource(R.mipmap.button_main_tab_me);
        meTextView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
        switch (fragmentIndex) {
            case 0:
                calendarImageView.setImageResource(R.mipmap.button_main_tab_calendar_checked);
                calendarTextView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                break;
            case 1:
                timelineImageView.setImageResource(R.mipmap.button_main_tab_timeline_checked);
                timelineTextView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                break;
            case 2:
                findImageView.setImageResource(R.mipmap.button_main_tab_find_checked);
                findTextView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                break;
            case 3:
                meImageView.setImageResource(R.mipmap.button_main_tab_me_checked);
                meTextView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the index stored by onSaveInstanceState and reapplies it before the base restore
        // runs.
        fragmentIndex = savedInstanceState.getInt("position");
        setFragment(fragmentIndex);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the selected tab index.
        outState.putInt("position", fragmentIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, the base result is replaced with false after the double-press check
        // below.
        boolean res = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // a second back press within one second exits the app
            if (exitFlag) {
                exitApp();
            } else {
                exitFlag = true;
                Toast.show("再次点击返回键退出应用");
                // Message 0 after 1000 ms resets exitFlag, closing the window for the second
                // press.
                exitHandler.sendEmptyMessageDelayed(0, 1000);
            }
            res = false;
        }
        return res;
    }

    private Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            exitFlag = false;
        }
    };

    /**
     * A message of any kind resets count to 0.
     */
    private static class HostHandler extends Handler {
        public int count = 0;

        @Override
        public void handleMessage(Message msg) {
            count = 0;
        }
    }
}

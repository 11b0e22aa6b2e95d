/*
 * Shows a full-screen gesture lock that fetches the stored pattern through UserModule under the
 * key "gesturepassword", turns it into block indices and gives them to a GestureLock through an
 * adapter with depth 3. Until a reply arrives, the password field holds a 99-entry array that
 * marks it as not loaded, and a gesture then starts another load instead of a check. A matched
 * gesture records the unlock time in a static field and closes the activity. The back key is
 * consumed, and the only finish() call here follows a match. Returning from the forgot-password
 * screen reloads the pattern, and needShow compares the static unlock time with the static lock
 * period.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

public class GestureLockActivity extends CBSActivity {
    /**
     * Wall-clock time of the last matched gesture. It is static so that needShow can read it
     * without an instance, and its initial 0 makes needShow true until the first unlock.
     */
    private static long lastUnLockTimestamp = 0;
    private GestureLock gestureLockView;

    /**
     * Time when the unmatched count last passed its boundary. Gestures made within
     * exceedLockPeriod seconds after it are refused and get a wait message.
     */
    private long lastExceededTimestamp = 0;

    /**
     * Number of unmatched gestures the view allows before onUnmatchedExceedBoundary fires.
     * onCreate copies it into maxCount, so a subclass changes it by overriding this method.
     */
    protected int getMaxCount() {
        return 6;
    }

    /**
     * Lock period in seconds, used both for the lockout after too many misses and by needShow.
     * With 0, needShow's test curTimestamp - lastUnLockTimestamp >= 0 holds unless the clock has
     * moved backward.
     */
    protected int getExceedLockPeriod() {
        return 0;
    }

    /**
     * Returns true once at least exceedLockPeriod seconds have passed since the last unlock.
     * Example: with a period of 30 and an unlock 10000 ms ago, 10000 >= 30000 fails, so the result
     * is false. Before any onCreate runs, the period is still its initial 0.
     */
    public static boolean needShow() {
        long curTimestamp = System.currentTimeMillis();
        if (curTimestamp - lastUnLockTimestamp >= exceedLockPeriod * 1000) {
            return true;
        }
        return false;
    }

    /**
     * The length 99 is the marker that onGestureEvent checks to mean no load has finished yet.
     * initPassword replaces this array with the stored pattern.
     */
    private int[] password = new int[99];

    private int maxCount = 6;
    /**
     * Static copy of getExceedLockPeriod, shared with needShow. Each onCreate overwrites it.
     */
    private static int exceedLockPeriod = 0;

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_user_gesturelock);
        gestureLockView = (GestureLock) findViewById(R.id.cbs_user_gesturelock);
        // Both limits are read before the adapter and listener are installed, because those read
        // the fields.
        maxCount = getMaxCount();
        exceedLockPeriod = getExceedLockPeriod();

        gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {

            @Override
            public int getDepth() {
                return 3;
            }

            @Override
            public int[] getCorrectGestures() {
                // Returns whatever array the field holds when the view asks. initPassword replaces
                // the reference and then calls notifyDataChanged.
                return password;
            }

            @Override
            public int getUnmatchedBoundary() {
                return maxCount;
            }

            @Override
            public int getBlockGapSize() {
                return 80;
            }

            @Override
            public GestureLockView getGestureLockViewInstance(Context context, int id) {
                return new MyStyleLockView(context);
            }
        });
        gestureLockView.setOnGestureEventListener(new GestureLock.OnGestureEventListener() {

            @Override
            public void onBlockSelected(int cId) {
            }

            @Override
            public void onGestureEvent(boolean matched) {
                // 密码输入之后进行判断, 正确则解锁, 锁定期内提示等待
                if (password.length == 99) {
                    Toast.show("加载中, 请稍后");
                    // A load that failed left the placeholder, so the pattern is asked for again.
                    loadPassword();
                } else {
                    // A gesture is judged only after the lock period since the last boundary hit
                    // has passed. Inside the period the unmatched count is reset and the remaining
                    // wait is shown.
                    long time = System.currentTimeMillis();
                    if (time - lastExceededTimestamp > exceedLockPeriod * 1000) {
                        if (matched) {
                            // Stored in the static field so that needShow sees the unlock from
                            // outside this instance.
                            lastUnLockTimestamp = time;
                            finish();
                        } else {
                            Toast.show("密码不正确");
                        }
                    } else {
                        // Remaining seconds, truncated by integer division. Example: with a period
                        // of 30 s and a boundary hit 12500 ms ago, (30000 - 12500) / 1000 = 17.
                        Toast.show(String.format("输入%d次密码错误, 请%d秒后重试", maxCount, (int) ((exceedLockPeriod * 1000 + lastExceededTimestamp - time) / 1000)));
                        gestureLockView.resetUnmatchedCount();
                    }
                }
            }

            @Override
            public void onUnmatchedExceedBoundary() {
                // 错误次数超过上限, 记录锁定开始时间
                lastExceededTimestamp = System.currentTimeMillis();
                Toast.show(String.format("输入%d次密码错误, 请%d秒后重试", maxCount, exceedLockPeriod));
            }

        });
        findViewById(R.id.cbs_user_gesturelock_forgot).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GestureLockActivity.this, ForgotGesturePasswordActivity.class);
                // Request code 0 is the code that onActivityResult checks before it reloads the
                // pattern.
                startActivityForResult(intent, 0);
            }

        });

        loadPassword();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, triggers a reload.
        if (requestCode == 0) {
            loadPassword();
        }
    }

    private void loadPassword() {
        // A reply, even a null entity or value, ends in initPassword. A failure or exception keeps
        // the loading placeholder, so no gesture unlocks until the stored pattern is known.
        UserModule.getSetting("gesturepassword", new ModuleHandler<Setting>() {

            @Override
            public void onSuccess(Setting entity) {
                if (null != entity) {
                    if (entity.getValue() != null) {
                        initPassword(entity.getValue());
                    } else {
                        initPassword("");
                    }
                } else {
                    initPassword("");
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }

            @Override
            public void onException(Exception exception) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截BACK按键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so back does not dismiss this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initPassword(String passwordString) {
        if (passwordString == null || passwordString.equals("")) {
            // An empty or missing stored value becomes {0}, a length-1 array, so onGestureEvent
            // stops treating the pattern as not loaded.
            password = new int[]{0};
        } else {
            password = new int[passwordString.length()];
            for (int i = 0; i < passwordString.length(); i++) {
                // Each character is turned into a block index by subtracting '0'.
                // Example: "157" becomes {1, 5, 7}.
                password[i] = passwordString.charAt(i) - '0';
            }
        }
        // Needed because the array reference was replaced, not only changed in place.
        gestureLockView.notifyDataChanged();
    }

}

/*
 * Records a new gesture pattern twice on a grid widget and saves it once both passes agree. The
 * step field drives a small state machine: 0 collects the first pass, 1 collects the confirmation,
 * and 2 waits for the save. onBlockSelected appends block ids to the list for the current step,
 * and each finger lift moves to the next step. A mismatch or a failed save clears both lists and
 * returns to step 0. A successful save sets RESULT_OK and finishes.
 */
package com.renvivex.module.user.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

import java.util.ArrayList;
import java.util.List;

public class ForgotModifyGesturePasswordActivity extends CBSActivity {

    private GestureLock gestureLockView;
    private LoadingFrameLayout loadingView;
    /**
     * Block ids of the first pass, in the order they were selected.
     */
    private List<Integer> pwdList0 = new ArrayList<>();
    /**
     * Block ids of the confirmation pass, compared with pwdList0 once the finger lifts.
     */
    private List<Integer> pwdList1 = new ArrayList<>();
    /**
     * Also 2 while the save is pending; in that state selections are stored nowhere and finger
     * lifts are ignored.
     */
    private int step = 0;

    @Override protected boolean enableGesture() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_user_gesturepassword);
        // Cancelled is the default, so the back button and system back both report cancel. Only a
        // successful save in updatePassword changes it.
        setResult(Activity.RESULT_CANCELED);

        loadingView = (LoadingFrameLayout) findViewById(R.id.cbs_user_gesturepassword_loading);

        findViewById(R.id.cbs_user_gesturepassword_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForgotModifyGesturePasswordActivity.this.finish();
            }
        });

        gestureLockView = (GestureLock) findViewById(R.id.cbs_user_gesturepassword_password);
        gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {

            @Override
            public int getDepth() {
                return 3;
            }

            @Override
            public int[] getCorrectGestures() {
                // No stored pattern is given, and the widget's match events are ignored below. The
                // check is instead the comparison between the two passes.
                return new int[0];
            }

            @Override
            public int getUnmatchedBoundary() {
                return 0;
            }

            @Override
            public int getBlockGapSize() {
                return 80;
            }

            @Override
            public GestureLockView getGestureLockViewInstance(Context context, int n) {
                return new MyStyleLockView(context);
            }
        });

        gestureLockView.setOnGestureEventListener(new GestureLock.OnGestureEventListener() {

            @Override
            public void onUnmatchedExceedBoundary() {
            }

            @Override
            public void onGestureEvent(boolean matched) {
            }

            @Override
            public void onBlockSelected(int cId) {
                // Blocks selected while step is 2 fall through both branches and are dropped.
                if (step == 0) {
                    pwdList0.add(cId);
                } else if (step == 1) {
                    pwdList1.add(cId);
                }
            }
        });

        gestureLockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lift ends one pass. Returning false lets the widget still handle every
                // touch event itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (step == 0) {
                        step = 1;
                        gestureLockView.clear();
                        Toast.show("请再次输入密码");
                    } else if (step == 1) {
                        step = 2;
                        StringBuilder pwd = new StringBuilder();
                        for (int n : pwdList0) {
                            // Each id becomes the character '0' + n, so ids 0, 4, 8 turn into
                            // "048". Both passes are encoded the same way before comparing.
                            pwd.append((char) ('0' + n));
                        }
                        StringBuilder pwdCheck = new StringBuilder();
                        for (int n : pwdList1) {
                            pwdCheck.append((char) ('0' + n));
                        }

                        if (!pwd.toString().equals(pwdCheck.toString())) {
                            Toast.show("两次输入密码不一致,请重新输入新密码");
                            gestureLockView.clear();
                            // Restarts from the first pass. Clearing both lists keeps the earlier
                            // attempt's ids from being prepended to the next one.
                            step = 0;
                            pwdList0.clear();
                            pwdList1.clear();
                        } else {
                            loadingView.startLoading();
                            // The step stays 2 here, so touches are ignored until the save
                            // callback resets or finishes the screen.
                            updatePassword(pwdCheck.toString());
                        }
                    }
                }
                return false;
            }
        });
        Toast.show("请输入新密码");
    }

    /**
     * Stores the encoded pattern under the setting key "gesturepassword".
     * ForgotGesturePasswordActivity starts this screen with FLAG_ACTIVITY_FORWARD_RESULT, so
     * RESULT_OK goes to whoever started that screen.
     */
    private void updatePassword(String pwd) {
        UserModule.setSetting("gesturepassword", pwd, new ModuleHandler() {
            @Override
            public void onSuccess(Object entity) {
                loadingView.stopLoading();
                ForgotModifyGesturePasswordActivity.this.setResult(Activity.RESULT_OK);
                ForgotModifyGesturePasswordActivity.this.finish();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("密码设置失败, 请重新输入密码");

                // Failure and exception reset the same state, so the user must draw both passes
                // again.
                step = 0;
                gestureLockView.clear();
                pwdList0.clear();
                pwdList1.clear();

                loadingView.stopLoading();
            }

            @Override
            public void onException(Exception exception) {
                Toast.show("密码设置失败, 请重新输入密码");

                step = 0;
                gestureLockView.clear();
                pwdList0.clear();
                pwdList1.clear();

                loadingView.stopLoading();
            }
        });
    }
}

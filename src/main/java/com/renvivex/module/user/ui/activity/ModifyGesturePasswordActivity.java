/*
 * Changes the gesture password in three gestures: the user draws the current pattern, then a new
 * one, then the new one again. Each selected block id is added to the list for the current step,
 * and each finger lift moves step from 0 to 1 to 2. After the third gesture the patterns become
 * digit strings. If the two new ones match, the stored "gesturepassword" setting is fetched and
 * compared with the first, and only then is the new value saved through updatePassword. A mismatch
 * or a failed request clears the affected lists and sends the user back to an earlier step.
 */
package com.renvivex.module.user.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.Setting;
import com.renvivex.module.user.ui.R;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.sevenheaven.gesturelock.GestureLock;
import com.sevenheaven.gesturelock.GestureLockView;
import com.sevenheaven.gesturelock.widget.MyStyleLockView;

import java.util.ArrayList;
import java.util.List;

public class ModifyGesturePasswordActivity extends CBSActivity {

    private GestureLock gestureLockView;

    /**
     * Block ids for each step: pwdList0 holds the current pattern, pwdList1 the new one and
     * pwdList2 its repeat. onBlockSelected fills them, and they are read when the third gesture
     * ends.
     */
    private List<Integer> pwdList0=new ArrayList<>();
    private List<Integer> pwdList1=new ArrayList<>();
    private List<Integer> pwdList2=new ArrayList<>();

    /**
     * 0 while drawing the current pattern, 1 for the new one, 2 for the confirmation; the touch
     * listener moves it forward and the reset paths move it back.
     */
    private int step=0;

    private LoadingFrameLayout loadingView;

    @Override
    protected boolean enableGesture() {
        return false;
    }

    protected int getContentView() {
        return R.layout.cbs_user_gesturepassword;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(getContentView());
        setResult(RESULT_CANCELED);

        loadingView=(LoadingFrameLayout)findViewById(R.id.cbs_user_gesturepassword_loading);
        findViewById(R.id.cbs_user_gesturepassword_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gestureLockView = (GestureLock) findViewById(R.id.cbs_user_gesturepassword_password);
        // The adapter supplies no correct gestures and a zero boundary, and onGestureEvent is
        // empty, so the widget's own matching decides nothing here; the comparison is made on the
        // recorded ids after the last gesture.
        gestureLockView.setAdapter(new GestureLock.GestureLockAdapter() {
            @Override
            public int getDepth() {
                return 3;
            }

            @Override
            public int[] getCorrectGestures() {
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
            public GestureLockView getGestureLockViewInstance(Context context, int position){
                return new MyStyleLockView(context);
            }
        });

        gestureLockView.setOnGestureEventListener(new GestureLock.OnGestureEventListener() {
            @Override
            public void onBlockSelected(int cId) {
                if(step==0){
                    pwdList0.add(cId);
                }else if(step==1){
                    pwdList1.add(cId);
                }else{
                    pwdList2.add(cId);
                }
            }
            @Override
            public void onGestureEvent(boolean matched) {

            }

            @Override
            public void onUnmatchedExceedBoundary() {

            }
        });

        // 手势结束时进入下一步: 原密码 -> 新密码 -> 确认新密码
        gestureLockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger lifts change the step; down and move events fall through to the
                // final return.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(step==0){
                        step=1;
                        gestureLockView.clear();
                        Toast.show("请输入新密码");
                        return false;
                    }else if(step==1){
                        step=2;
                        gestureLockView.clear();
                        Toast.show("请再次输入密码");
                        return false;
                    }
                    else{
                        // Each id becomes the character id + '0', so ids 2, 4, 6 give "246", while
                        // an id of 10 would give ':' rather than two digits.
                        final StringBuilder password0 = new StringBuilder();
                        for (Integer pwd : pwdList0){
                            password0.append((char)(pwd+'0'));
                        }
                        final StringBuilder password1 = new StringBuilder();
                        for (Integer pwd : pwdList1){
                            password1.append((char) (pwd + '0'));
                        }
                        StringBuilder password2 = new StringBuilder();
                        for (Integer pwd : pwdList2){
                            password2.append((char)(pwd+'0'));
                        }
                        // When the two new patterns differ, pwdList0 is kept, so only the new
                        // pattern and its repeat are drawn again, starting from step 1.
                        if(!password1.toString().equals(password2.toString())){
                            Toast.show("两次输入密码不一致,请重新输入新密码");
                            gestureLockView.clear();
                            step=1;
                            pwdList1.clear();
                            pwdList2.clear();
                        }else{
                            loadingView.startLoading();
                            // The current pattern is checked against the stored setting only after
                            // the new ones agree, so a wrong current pattern is reported only at
                            // the end.
                            UserModule.getSetting("gesturepassword", new ModuleHandler<Setting>() {
                                @Override
                                public void onSuccess(Setting setting) {
                                    // A wrong current pattern clears all three lists and returns
                                    // to step 0, because that pattern itself has to be drawn
                                    // again.
                                    if(!password0.toString().equals(setting.getValue())){
                                        Toast.show("原密码不正确,请重新输入原密码");
                                        step=0;
                                        gestureLockView.clear();
                                        pwdList0.clear();
                                        pwdList1.clear();
                                        pwdList2.clear();
                                        loadingView.stopLoading();
                                    }else{
                                        // The loading view stays visible here; updatePassword
                                        // stops it on failure, and on success the activity
                                        // finishes.
                                        updatePassword(password1.toString());
                                    }
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    Toast.show("密码设置失败, 请重新输入原密码");
                                    step=0;
                                    gestureLockView.clear();
                                    pwdList0.clear();
                                    pwdList1.clear();
                                    pwdList2.clear();
                                    loadingView.stopLoading();
                                }

                                @Override
                                public void onException(Exception exception) {
                                    Toast.show("密码设置失败, 请重新输入原密码");
                                    step=0;
                                    gestureLockView.clear();
                                    pwdList0.clear();
                                    pwdList1.clear();
                                    pwdList2.clear();
                                    loadingView.stopLoading();
                                }
                            });


                        }
                    }
                }
                // Returning false, here and in the earlier branches, lets the GestureLock handle
                // the touch event itself as well.
                return false;
            }
        });
        // Prompts for the current pattern, which is what step 0 records.
        Toast.show("请输入原密码");
    }

    /**
     * 禁止调用本方法直接设置 Activity 的布局
     */
    @Override
    public void setContentView(int layoutResID) {
        throw new RuntimeException("can not call this method directly, override getContentView() instead");
    }

    /**
     * Saves the new pattern string as the "gesturepassword" setting. Success finishes with
     * RESULT_OK; failure resets to step 0 and clears all lists, so the user starts again from the
     * current pattern.
     */
    private void updatePassword(String password){
        UserModule.setSetting("gesturepassword", password, new ModuleHandler() {
            @Override
            public void onSuccess(Object entity) {
                loadingView.stopLoading();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("密码设置失败, 请重新输入原密码");
                step=0;
                gestureLockView.clear();
                pwdList0.clear();
                pwdList1.clear();
                pwdList2.clear();
                loadingView.stopLoading();
            }

            @Override
            public void onException(Exception exception) {
                Toast.show("密码设置失败, 请重新输入原密码");
                step=0;
                gestureLockView.clear();
                pwdList0.clear();
                pwdList1.clear();
                pwdList2.clear();
                loadingView.stopLoading();
            }
        });
    }
}

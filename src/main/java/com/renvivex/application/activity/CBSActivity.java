/*
 * Base activity with shared screen behaviour. It keeps a static set of living instances so exitApp
 * can finish them all, sets the application's foreground flag on resume, and passes every
 * onActivityResult to the handlers registered on it. Opening and closing go through
 * startActivityForResult and finish, so the default slide animations apply. A fling detector fed
 * from dispatchTouchEvent closes the screen on a right swipe. Delayed tasks run on the main thread
 * through a per-instance handler whose queue is emptied in onDestroy.
 */
package com.renvivex.application.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvivex.application.CBSApplication;
import com.renvivex.application.R;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.application.utils.DelayedTaskHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 基础Activity: 默认切换动画, 主线程延迟任务, 结果回调, 右滑返回, 前后台切换通知
 */
public class CBSActivity extends FragmentActivity {

	/**
	 * 存活的界面, 用于exitApp
	 */
	private static final Set<CBSActivity> activities = new LinkedHashSet<CBSActivity>();

	/**
	 * 是否已有界面显示过; 冷启动时的第一次显示不算回到前台
	 */
	private static boolean resumedBefore = false;

	/**
	 * Per-instance queue behind doDelayed; pending tasks are dropped in onDestroy, so none runs
	 * after the screen is destroyed.
	 */
	private final DelayedTaskHandler delayedTaskHandler = new DelayedTaskHandler();

	/**
	 * A set, so adding the same handler twice keeps one entry; linked, so handlers are called in
	 * the order they were added.
	 */
	private final Set<CBSActivityResultHandler> activityResultHandlers = new LinkedHashSet<CBSActivityResultHandler>();

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector has no recorded down event, leaving no start
				// point to measure from.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = Math.abs(e2.getY() - e1.getY());
				// A right swipe closes the screen when it travels more than a third of the window
				// width (integer division) and more than twice as far sideways as vertically; e.g.
				// on a 1080-wide window dx must exceed 360, and dx 400 with dy 150 passes since
				// 400 > 300.
				if (dx > getWindow().getDecorView().getWidth() / 3 && dx > 2 * dy) {
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first screen to resume while the flag is false reports a return; resumedBefore
		// keeps the very first resume after a cold start from counting.
		if (!CBSApplication.isForeground()) {
			CBSApplication.setIsForeground(true);
			if (resumedBefore && CBSApplication.getListener() != null) {
				CBSApplication.getListener().onEnterForeground(this);
			}
		}
		// Set after the check, so the first resume ever still sees false.
		resumedBefore = true;
	}

	@Override
	protected void onDestroy() {
		delayedTaskHandler.removeCallbacksAndMessages(null);
		activities.remove(this);
		super.onDestroy();
	}

	/**
	 * 是否允许右滑关闭界面, 默认允许
	 */
	protected boolean enableGesture() {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling that finished the screen is consumed here and not passed on to the views.
		if (enableGesture() && gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	protected int getDefaultFinishInAnim() {
		return R.anim.cbs_slide_in_left;
	}

	protected int getDefaultFinishOutAnim() {
		return R.anim.cbs_slide_out_right;
	}

	@Override
	public void finish() {
		// Every plain finish, including the swipe and exitApp, uses the overridable default close
		// animations.
		finish(getDefaultFinishInAnim(), getDefaultFinishOutAnim());
	}

	public void finish(int enterAnim, int exitAnim) {
		// overridePendingTransition must follow finish directly to affect this transition.
		super.finish();
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * startActivity也经过这里, 使用默认的打开动画
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Both overloads end in the four-argument form, so the slide-in-right / slide-out-left
		// pair applies by default.
		startActivityForResult(intent, requestCode, R.anim.cbs_slide_in_right, R.anim.cbs_slide_out_left);
	}

	public void startActivityForResult(Intent intent, int requestCode, int enterAnim, int exitAnim) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 同一个handler只保存一次
	 */
	public void addActivityResultHandler(CBSActivityResultHandler handler) {
		activityResultHandlers.add(handler);
	}

	public void removeActivityResultHandler(CBSActivityResultHandler handler) {
		activityResultHandlers.remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Iterates a copy because handlers may remove themselves during the call, as
		// CaptureModule's pick wrapper does; every handler sees every result and must check
		// requestCode itself.
		for (CBSActivityResultHandler handler : new ArrayList<CBSActivityResultHandler>(activityResultHandlers)) {
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 在主线程执行, 可在任意线程调用; 同样延迟的任务按调用顺序执行
	 */
	public void doDelayed(DelayedTask task) {
		doDelayed(task, 0, null);
	}

	public void doDelayed(DelayedTask task, int delayMillis) {
		doDelayed(task, delayMillis, null);
	}

	public void doDelayed(DelayedTask task, Bundle data) {
		doDelayed(task, 0, data);
	}

	private void doDelayed(DelayedTask task, int delayMillis, Bundle data) {
		// The task travels as the message object, and the optional Bundle rides as the message
		// data.
		Message msg = delayedTaskHandler.obtainMessage(0, task);
		if (data != null) {
			msg.setData(data);
		}
		// A delay of 0 still queues the message, so the task never runs inside this call.
		delayedTaskHandler.sendMessageDelayed(msg, delayMillis);
	}

	public void hideSoftInput() {
		View view = getCurrentFocus();
		if (view == null) {
			// With no focused view, the decor view's window token still identifies this window.
			view = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 关闭所有界面
	 */
	public void exitApp() {
		// Iterates a copy because the static set shrinks as finished screens reach onDestroy.
		for (CBSActivity activity : new ArrayList<CBSActivity>(activities)) {
			activity.finish();
		}
	}
}

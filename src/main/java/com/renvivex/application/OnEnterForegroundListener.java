/*
 * Called by CBSActivity.onResume when the app comes back to the foreground.
 */
package com.renvivex.application;

import android.app.Activity;

/**
 * 应用从后台回到前台时回调, activity为回到前台的界面
 */
public interface OnEnterForegroundListener {
	void onEnterForeground(Activity activity);
}

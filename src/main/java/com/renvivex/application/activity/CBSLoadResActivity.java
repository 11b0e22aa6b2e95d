/*
 * Shows a loading layout with one view animated while MultiDex installs on a worker thread. When
 * the install returns, the thread reports to the application through installFinish and closes the
 * screen. Back presses are ignored the whole time.
 */
package com.renvivex.application.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.renvivex.application.CBSApplication;
import com.renvivex.application.R;

/**
 * 在:mini进程中安装第二个dex, 完成后通知主进程({@link CBSApplication#installFinish})并退出
 */
public class CBSLoadResActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View root = getLayoutInflater().inflate(R.layout.cbs_application_loadres, null);
		setContentView(root);
		// Animates the first child when the root is a non-empty group, otherwise the root itself.
		View icon = root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0 ? ((ViewGroup) root).getChildAt(0) : root;
		icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cbs_application_loadres));

		// The install runs off the main thread so the animation keeps playing.
		new Thread() {
			@Override
			public void run() {
				MultiDex.install(getApplication());
				((CBSApplication) getApplication()).installFinish(CBSLoadResActivity.this);
				// Called from the worker thread, after installFinish has returned.
				finish();
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// 安装完成前不能退出
	}
}

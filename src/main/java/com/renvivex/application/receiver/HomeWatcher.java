/*
 * Listens for the system's close-dialogs broadcast and maps its reason extra to home events:
 * homekey to onHomePressed, recentapps to onHomeLongPressed. setOnHomePressedListener builds the
 * receiver, so it must come before startWatch, and each startWatch needs a matching stopWatch on
 * the same context.
 */
package com.renvivex.application.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听Home键(系统关闭对话框广播的reason)
 */
public class HomeWatcher {
	private static final String REASON = "reason";
	private static final String REASON_HOME = "homekey";
	private static final String REASON_RECENT = "recentapps";

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private final Context context;
	private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private OnHomePressedListener listener;
	private BroadcastReceiver receiver;

	public HomeWatcher(Context context) {
		this.context = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.listener = listener;
		// Each call builds a new receiver, so call stopWatch before changing the listener, or the
		// registered receiver can no longer be unregistered.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String reason = intent.getStringExtra(REASON);
				// Broadcasts with no reason, or with any other reason, are ignored.
				if (HomeWatcher.this.listener == null || reason == null) {
					return;
				}
				if (reason.equals(REASON_HOME)) {
					HomeWatcher.this.listener.onHomePressed();
				} else if (reason.equals(REASON_RECENT)) {
					HomeWatcher.this.listener.onHomeLongPressed();
				}
			}
		};
	}

	public void startWatch() {
		if (receiver != null) {
			context.registerReceiver(receiver, filter);
		}
	}

	public void stopWatch() {
		// unregisterReceiver throws if the receiver was never registered, so only call this after
		// startWatch.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}
}

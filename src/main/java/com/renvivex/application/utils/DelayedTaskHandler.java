/*
 * Runs the DelayedTask carried in a message's obj on this handler's thread, handing it the
 * message's Bundle.
 */
package com.renvivex.application.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DelayedTaskHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		DelayedTask task = (DelayedTask) msg.obj;
		Bundle data = msg.getData();
		task.doDelayed(data);
	}
}

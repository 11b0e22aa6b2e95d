/*
 * Work posted through doDelayed and run later on the main thread.
 */
package com.renvivex.application.utils;

import android.os.Bundle;

/**
 * 在主线程延迟执行的任务, 见{@link DelayedTaskHandler}
 */
public interface DelayedTask {
	void doDelayed(Bundle data);
}

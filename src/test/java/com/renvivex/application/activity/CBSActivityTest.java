/*
 * Checks two behaviours of CBSActivity under Robolectric. Calls to doDelayed made from a worker
 * thread are queued on the main looper and run there, in the order they were posted, with the
 * optional Bundle passed through. A result handler that is registered twice still receives a
 * single OK result.
 */
package com.renvivex.application.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.renvivex.application.CBSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CBSApplication.class)
public class CBSActivityTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own created and
	 * resumed activity.
	 */
	private final CBSActivity activity = Robolectric.buildActivity(CBSActivity.class).setup().get();

	@Test
	public void doDelayedFromWorkerRunsOnMainThreadInOrder() throws Exception {
		final List<String> ran = new ArrayList<String>();
		Thread worker = new Thread(() -> {
			activity.doDelayed(data -> ran.add("first:" + (Looper.myLooper() == Looper.getMainLooper())));
			Bundle bundle = new Bundle();
			bundle.putInt("action", 2);
			activity.doDelayed(data -> ran.add("second:" + data.getInt("action")), bundle);
		});
		worker.start();
		worker.join();
		// The worker has finished, but neither callback has run yet. This shows that doDelayed
		// posts to the main looper rather than calling the callback at once.
		assertEquals(0, ran.size());
		// Idling the main looper runs both queued callbacks. The first records true because it
		// runs on the main thread, and the second reads action 2 from the Bundle it was given.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("first:true", "second:2"), ran);
	}

	@Test
	public void resultReachesRegisteredHandlerOnce() {
		final List<String> got = new ArrayList<String>();
		CBSSimpleActivityResultHandler handler = new CBSSimpleActivityResultHandler() {
			@Override
			public void onSuccess(int requestCode, Intent data) {
				got.add(requestCode + ":" + data.getStringExtra("k"));
			}

			@Override
			public void onCancel(int requestCode, Intent data) {
				got.add("cancel");
			}
		};
		activity.addActivityResultHandler(handler);
		// The same handler is added a second time. The single entry expected later shows the
		// duplicate does not cause a second call.
		activity.addActivityResultHandler(handler);
		Intent intent = new Intent(activity, CBSActivity.class);
		activity.startActivityForResult(intent, 6);
		// The result for request code 6 carries the extra k=v, so onSuccess is expected to record
		// "6:v".
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
		assertEquals(Arrays.asList("6:v"), got);
	}
}

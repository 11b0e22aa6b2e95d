/*
 * Splits results into two callbacks with the same requestCode and Intent: RESULT_OK goes to
 * onSuccess, any other code, RESULT_CANCELED included, to onCancel. data may be null on either
 * path.
 */
package com.renvivex.application.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * RESULT_OK时调用onSuccess, 其它结果调用onCancel
 */
public abstract class CBSSimpleActivityResultHandler implements CBSActivityResultHandler {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			onSuccess(requestCode, data);
		} else {
			onCancel(requestCode, data);
		}
	}

	public abstract void onSuccess(int requestCode, Intent data);

	public abstract void onCancel(int requestCode, Intent data);
}

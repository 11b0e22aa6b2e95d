/*
 * Receives every result CBSActivity gets; implementations filter by requestCode.
 */
package com.renvivex.application.activity;

import android.content.Intent;

public interface CBSActivityResultHandler {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}

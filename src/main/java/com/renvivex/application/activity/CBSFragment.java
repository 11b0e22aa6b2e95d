/*
 * Fragment base whose host must be a CBSActivity, as the cast requires.
 */
package com.renvivex.application.activity;

import android.support.v4.app.Fragment;

public class CBSFragment extends Fragment {
	public CBSActivity getCBSActivity() {
		return (CBSActivity) getActivity();
	}
}

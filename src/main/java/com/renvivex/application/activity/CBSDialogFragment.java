/*
 * Base dialog fragment that applies a no-title style with the MyDialogFrame theme, caches the
 * input method manager and offers a delayed-task queue like CBSActivity's. The cancel action
 * starts as one that dismisses the dialog and can be replaced through a setter that returns this,
 * so it chains.
 */
package com.renvivex.application.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.InputMethodManager;

import com.renvivex.application.R;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.application.utils.DelayedTaskHandler;

/**
 * 无标题, 背景为cbs_dialogfragment_background的对话框; 取消按钮默认关闭对话框
 */
public class CBSDialogFragment extends DialogFragment {

	public interface DialogFragmentClickListener {
		void onClick(CBSDialogFragment dialogFragment);
	}

	protected DialogFragmentClickListener onCancelListener = new DialogFragmentClickListener() {
		@Override
		public void onClick(CBSDialogFragment dialogFragment) {
			dialogFragment.dismiss();
		}
	};

	protected InputMethodManager inputMethodManager;

	private final DelayedTaskHandler delayedTaskHandler = new DelayedTaskHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run in onCreate, before the dialog is built, to take effect.
		setStyle(STYLE_NO_TITLE, R.style.MyDialogFrame);
		// Relies on the fragment being attached, so getActivity() is not null here.
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public CBSDialogFragment setOnCancelClickListener(DialogFragmentClickListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		return this;
	}

	public void doDelayed(DelayedTask task, int delayMillis) {
		// Tasks queued here carry no Bundle; the message holds only the task.
		delayedTaskHandler.sendMessageDelayed(delayedTaskHandler.obtainMessage(0, task), delayMillis);
	}

	public CBSActivity getCBSActivity() {
		// The cast throws if the host activity is not a CBSActivity.
		return (CBSActivity) getActivity();
	}
}

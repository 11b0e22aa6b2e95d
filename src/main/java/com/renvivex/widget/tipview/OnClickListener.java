package com.renvivex.widget.tipview;

import android.view.View;

/**
 * 点击某条提示时回调
 */
public interface OnClickListener {

	/**
	 * @param position 被点击的提示在适配器中的位置
	 */
	void onClick(View v, int position);
}

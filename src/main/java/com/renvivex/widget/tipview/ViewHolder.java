/*
 * Wraps one tip's view in a final field that only the constructor sets.
 */
package com.renvivex.widget.tipview;

import android.view.View;

/**
 * 持有一条提示的视图
 */
public class ViewHolder {
	public final View itemView;

	public ViewHolder(View itemView) {
		this.itemView = itemView;
	}
}

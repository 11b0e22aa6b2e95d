/*
 * Minimal adapter contract for TipView, in which subclasses report a count and view types and
 * create and bind holders. notifyDataSetChanged marks the Observable as changed and notifies its
 * observers, which TipView, registered as one, handles by rebuilding its items.
 */
package com.renvivex.widget.tipview;

import android.view.ViewGroup;

import java.util.Observable;

/**
 * 自定义的Adapter类，只保留核心的几个接口。此类可以被继承为具体的适配器
 */
public abstract class Adapter extends Observable {
	private TipView tipView = null;

	void setTipView(TipView tipView) {
		this.tipView = tipView;
	}

	/**
	 * 返回数据集合大小
	 */
	public abstract int getItemCount();

	/**
	 * 获取视图的类型，存在多个不同视图的时候可改写
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * 创建视图holder
	 */
	public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

	/**
	 * 绑定视图
	 */
	public abstract void onBindViewHolder(ViewHolder holder, int position);

	/**
	 * 通知数据集合有更新
	 */
	public final void notifyDataSetChanged() {
		// Observable's notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers();
	}
}

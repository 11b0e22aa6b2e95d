/*
 * Shows an adapter's items stacked in one FrameLayout and cycles through them: each item holds for
 * three seconds, then the next slides up from below while the current one slides up and out.
 * setAdapter and every adapter change post a message to RefreshHandler, whose reload rebuilds all
 * holders, adds their views as children and starts the loop at index 0. The loop runs through
 * animIn's end callback, which calls updateTipAndPlayAnimation to advance index. stopAnimate and
 * startAnimate pause and resume it when this view is detached from or attached to an ancestor
 * RecyclerView, and clicks report the item on screen.
 */
package com.renvivex.widget.tipview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.renvivex.log.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 循环滚动显示提示条目的视图
 */
public class TipView extends FrameLayout implements Observer {
	private static final String TAG = TipView.class.getName();
	private static final int ANIM_DELAY_MILLIS = 3000;  // 动画显示的时长，单位毫秒
	private static final int ANIM_DURATION = 1000;          // 动画切换的速度，单位毫秒

	private Adapter adapter = null;
	private List<ViewHolder> viewHolders = new ArrayList<ViewHolder>();

	private Animation animIn;
	private Animation animOut;
	private RefreshHandler refreshHandler = new RefreshHandler();
	/**
	 * Position of the item that the latest updateTipAndPlayAnimation brought in; getIndex derives
	 * the item on screen from it.
	 */
	private int index = 0;
	private com.renvivex.widget.tipview.OnClickListener onClickListener = null;
	/**
	 * Set by stopAnimate, so the end callback that clearing a running animation fires does not
	 * start the loop again; startAnimate clears it.
	 */
	private boolean stopped = false;
	/**
	 * One listener for the view's whole life, so attaching again does not add another.
	 */
	private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			if (view == TipView.this)
				startAnimate();
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {
			if (view == TipView.this)
				stopAnimate();
		}
	};

	public TipView(Context context) {
		super(context);
		initAnimation();
	}

	public TipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	public TipView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAnimation();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAnimation();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// 在祖先RecyclerView中监听此视图的附着与分离，以启动和停止动画
		ViewParent cview = this;
		// Walks every ancestor, not just the direct parent; the listener acts only when this view
		// is itself a child of that RecyclerView.
		while (cview.getParent() != null) {
			if (RecyclerView.class.isAssignableFrom(cview.getParent().getClass())) {
				RecyclerView parentView = (RecyclerView) cview.getParent();
				// Removing first keeps a repeated attach from registering the same listener twice
				// on one RecyclerView.
				parentView.removeOnChildAttachStateChangeListener(attachStateListener);
				parentView.addOnChildAttachStateChangeListener(attachStateListener);
			}
			cview = cview.getParent();
		}
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		this.adapter.addObserver(this);
		// The first load is posted with a 100 ms delay instead of running inline, so reload runs
		// on the thread whose Looper the handler was created with.
		refreshHandler.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observers may be notified on any thread, so the rebuild is handed to the handler instead
		// of being done here.
		refreshHandler.sendEmptyMessage(0);
	}

	public void stopAnimate() {
		stopped = true;
		// Leaves the current and next items visible, hides the rest, then clears animations; with
		// 3 items and index 1, item 0 is hidden and items 1 and 2 stay visible.
		if (viewHolders.size() > 0) {
			int curIndex = index;
			int nextIndex = (index + 1) % viewHolders.size();
			for (int i = 0; i < viewHolders.size(); i++) {
				if (i != curIndex && i != nextIndex) {
					viewHolders.get(i).itemView.setVisibility(View.INVISIBLE);
				} else {
					viewHolders.get(i).itemView.setVisibility(View.VISIBLE);
				}
				viewHolders.get(i).itemView.clearAnimation();
			}
		}
	}

	public void startAnimate() {
		stopped = false;
		updateTipAndPlayAnimation();
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener l) {
		// Clicks must go through the overload below, so that the listener receives the position of
		// the item shown.
		throw new RuntimeException("this method is forbitted");
	}

	public void setOnClickListener(com.renvivex.widget.tipview.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		super.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so it reflects whichever item is on screen
				// then.
				if (TipView.this.onClickListener != null)
					TipView.this.onClickListener.onClick(v, getIndex());
			}
		});
	}

	/**
	 * 返回当前显示的条目位置
	 */
	public int getIndex() {
		if (adapter == null) {
			L.w(TAG, "adapter is null");
			return 0;
		} else if (adapter.getItemCount() <= 0) {
			L.w(TAG, "adapter.size <= 0");
			return 0;
		} else {
			// index already points at the incoming item, which waits out the 3000 ms start offset,
			// so the item on screen is the one before it: with 4 items and index 0, this returns
			// 3.
			int preIndex = index - 1;
			if (preIndex >= 0) {
				return preIndex;
			} else {
				preIndex += adapter.getItemCount();
				return preIndex;
			}
		}
	}

	/**
	 * 重新加载所有数据
	 */
	private void reload() {
		if (adapter == null) {
			L.w(TAG, "adapter is null");

		} else if (adapter.getItemCount() <= 0) {
			L.w(TAG, "adapter.size <= 0");

		} else {
			// Running animations are cleared before the old holders and views are dropped; then
			// every item is created and bound afresh.
			for (int i = 0; i < viewHolders.size(); i++) {
				viewHolders.get(i).itemView.clearAnimation();
			}
			viewHolders.clear();
			removeAllViews();

			for (int i = 0; i < adapter.getItemCount(); i++) {
				int viewType = adapter.getItemViewType(i);
				ViewHolder viewHolder = adapter.onCreateViewHolder(this, viewType);
				adapter.onBindViewHolder(viewHolder, i);
				viewHolders.add(viewHolder);
				addView(viewHolder.itemView);
			}

			// Restarts from item 0, so the next call shows items 0 and 1 and animates from 0 to 1.
			index = 0;
			updateTipAndPlayAnimation();
		}
	}

	/**
	 * 初始化动画，动画分为进入和退出
	 */
	private void initAnimation() {
		// Slides in from one full own height below to its resting place, after a 3000 ms hold and
		// over 1000 ms.
		animIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		animIn.setDuration(ANIM_DURATION);
		animIn.setStartOffset(ANIM_DELAY_MILLIS);
		animIn.setInterpolator(new DecelerateInterpolator());

		// Moves from its place up by one full own height on the same timing, so both items travel
		// together.
		animOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		animOut.setDuration(ANIM_DURATION);
		animOut.setStartOffset(ANIM_DELAY_MILLIS);
		animOut.setInterpolator(new DecelerateInterpolator());

		animIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only animIn drives the loop: each time it ends, the next pair is set up and
				// animated, unless stopAnimate has stopped it.
				if (!stopped)
					updateTipAndPlayAnimation();
			}
		});
	}

	/**
	 * 显示当前与下一条，并播放切换动画
	 */
	private void updateTipAndPlayAnimation() {
		if (viewHolders.size() > 0) {
			int curIndex = index;
			// Wraps around: with 3 items and index 2, the next item is 0.
			int nextIndex = (index + 1) % viewHolders.size();
			for (int i = 0; i < viewHolders.size(); i++) {
				if (i != curIndex && i != nextIndex) {
					viewHolders.get(i).itemView.setVisibility(View.INVISIBLE);
				} else {
					viewHolders.get(i).itemView.setVisibility(View.VISIBLE);
				}
				viewHolders.get(i).itemView.clearAnimation();
			}
			// Raises the incoming item so it is drawn above the others while it slides in.
			bringChildToFront(viewHolders.get(nextIndex).itemView);

			// With a single item both indices are 0, so no animation starts, and the loop, which
			// depends on animIn ending, does not run.
			if (curIndex != nextIndex) {
				viewHolders.get(curIndex).itemView.startAnimation(animOut);
				viewHolders.get(nextIndex).itemView.startAnimation(animIn);
			}
			index = nextIndex;
		}
	}

	/**
	 * 刷新数据的handler，UI线程处理数据
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler's thread, so every rebuild, whether from setAdapter or an
			// adapter change, touches the views there.
			reload();
		}
	}
}

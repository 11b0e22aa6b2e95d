// Stand-in for the GestureLock library's pattern grid (com.sevenheaven.gesturelock), which no Maven
// repository serves; written from this app's callers only.
package com.sevenheaven.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A depth x depth grid of blocks numbered 0.. row by row. Dragging over a block picks it once;
 * lifting the finger after picking at least one block compares the picked ids with the adapter's
 * correct gestures. A new touch starts a new gesture.
 */
public class GestureLock extends ViewGroup {

    public interface GestureLockAdapter {
        int getDepth();

        int[] getCorrectGestures();

        int getUnmatchedBoundary();

        int getBlockGapSize();

        GestureLockView getGestureLockViewInstance(Context context, int position);
    }

    public interface OnGestureEventListener {
        void onBlockSelected(int id);

        void onGestureEvent(boolean matched);

        void onUnmatchedExceedBoundary();
    }

    private GestureLockAdapter adapter;
    private OnGestureEventListener listener;
    private final List<Integer> picked = new ArrayList<>();
    private int unmatchedCount = 0;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GestureLock(Context context) {
        this(context, null);
    }

    public GestureLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        linePaint.setColor(Color.rgb(33, 150, 243));
        linePaint.setStrokeWidth(6);
    }

    public void setAdapter(GestureLockAdapter adapter) {
        this.adapter = adapter;
        notifyDataChanged();
    }

    public void setOnGestureEventListener(OnGestureEventListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the blocks from the adapter and drops the current gesture. */
    public void notifyDataChanged() {
        removeAllViews();
        picked.clear();
        if (adapter == null) return;
        int depth = adapter.getDepth();
        for (int i = 0; i < depth * depth; i++) {
            addView(adapter.getGestureLockViewInstance(getContext(), i));
        }
    }

    public void resetUnmatchedCount() {
        unmatchedCount = 0;
    }

    /** Drops the current gesture. */
    public void clear() {
        picked.clear();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null || adapter.getDepth() == 0) return;
        int depth = adapter.getDepth();
        int gap = adapter.getBlockGapSize();
        int block = Math.max(1, (Math.min(r - l, b - t) - gap * (depth - 1)) / depth);
        for (int i = 0; i < getChildCount(); i++) {
            int x = (i % depth) * (block + gap);
            int y = (i / depth) * (block + gap);
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(block, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(block, MeasureSpec.EXACTLY));
            child.layout(x, y, x + block, y + block);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                // then picks the block under the finger, as a move does
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (!picked.contains(i) && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                            && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                        picked.add(i);
                        child.setSelected(true);
                        invalidate();
                        if (listener != null) listener.onBlockSelected(i);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!picked.isEmpty() && adapter != null && listener != null) {
                    int[] correct = adapter.getCorrectGestures();
                    boolean matched = correct != null && correct.length == picked.size();
                    for (int i = 0; matched && i < correct.length; i++) {
                        matched = correct[i] == picked.get(i);
                    }
                    listener.onGestureEvent(matched);
                    if (!matched && adapter.getUnmatchedBoundary() > 0 && ++unmatchedCount >= adapter.getUnmatchedBoundary()) {
                        unmatchedCount = 0;
                        listener.onUnmatchedExceedBoundary();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 1; i < picked.size(); i++) {
            View a = getChildAt(picked.get(i - 1));
            View b = getChildAt(picked.get(i));
            canvas.drawLine((a.getLeft() + a.getRight()) / 2f, (a.getTop() + a.getBottom()) / 2f,
                    (b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f, linePaint);
        }
    }
}

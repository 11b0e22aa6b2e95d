// Stand-in for the GestureLock library's default block style, which no Maven repository serves;
// written from this app's callers only.
package com.sevenheaven.gesturelock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sevenheaven.gesturelock.GestureLockView;

/**
 * A grey ring; filled blue while picked.
 */
public class MyStyleLockView extends GestureLockView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyStyleLockView(Context context) {
        super(context);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f - 4;
        paint.setStyle(isSelected() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(isSelected() ? Color.rgb(33, 150, 243) : Color.GRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}

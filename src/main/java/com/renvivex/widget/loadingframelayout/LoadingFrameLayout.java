/*
 * Puts a full-size mask with a centred icon over the inflated children and spins the icon while
 * loading. onFinishInflate builds the mask as the last child and hides it, so it draws above the
 * content. startLoading, stopLoading and stopLoadingDelayed post messages with what 1 or 0 to a
 * handler. The handler calls _startLoading or _stopLoading on its own thread, and these show or
 * hide the mask and start or stop the rotation and any frame animation of the icon.
 */
package com.renvivex.widget.loadingframelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LoadingFrameLayout extends FrameLayout {

    private Context context = null;
    private ImageView rotatingView = null;
    private FrameLayout loadingView = null;

    /**
     * Rotation applied to the icon while loading; when null, no rotation is started.
     */
    private Animation loadingAnimation = null;
    private Drawable loadingIcon = null;
    private int maskColor = 0;

    /**
     * Bound to the looper of the thread that creates the layout, so view changes posted from other
     * threads are run there.
     */
    private final Handler handler = new MyHandler();

    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LoadingFrameLayout view = (LoadingFrameLayout) msg.obj;
            // Any what other than 1 hides the mask, so only the message from startLoading shows
            // it.
            if (what == 0) {
                view._stopLoading();
            } else if (what == 1) {
                view._startLoading();
            } else {
                view._stopLoading();
            }
        }
    }

    /**
     * Does not call initAttrs, so maskColor stays 0, loadingIcon stays null and no animation is
     * loaded.
     */
    public LoadingFrameLayout(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttrs(context, attrs);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAttrs(context, attrs);
    }

    public Animation getLoadingAnimation() {
        return loadingAnimation;
    }

    public void setLoadingAnimation(Animation animation) {
        this.loadingAnimation = animation;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingFrameLayout);
        // Uses the library's mask colour resource when the attribute is absent; loadingIcon stays
        // null when unset.
        maskColor = typedArray.getColor(R.styleable.LoadingFrameLayout_maskColor, getResources().getColor(R.color.cbs_loadingframelayout_maskcolor));
        loadingIcon = typedArray.getDrawable(R.styleable.LoadingFrameLayout_loadingIcon);
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.cbs_loadingframelayout_loading);
        // Replaces the interpolator loaded with the animation so the rotation runs at a constant
        // speed.
        loadingAnimation.setInterpolator(new LinearInterpolator());
        typedArray.recycle();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // loadingView and rotatingView are created only here, so start, stop and isLoading need
        // the layout to have been inflated first.
        loadingView = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams;

        //遮罩层布局
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        loadingView.setBackgroundColor(maskColor);
        // Added after the inflated children, so the mask is drawn over them and gets touches
        // first.
        addView(loadingView, layoutParams);

        //旋转布局的图片控件
        rotatingView = new ImageView(context);
        if (loadingIcon == null) {
            rotatingView.setImageResource(R.drawable.cbs_loadingframelayout_loading);
        } else {
            rotatingView.setImageDrawable(loadingIcon);
        }
        rotatingView.setScaleType(ImageView.ScaleType.CENTER); // 不拉伸图片
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        loadingView.addView(rotatingView, layoutParams);

        // Swallow touches so the content beneath the mask can't be used while loading
        loadingView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.GONE);
    }

    private void _startLoading() {
        loadingView.setVisibility(View.VISIBLE);
        if (loadingAnimation != null) {
            rotatingView.startAnimation(loadingAnimation);
        }
        // Only a custom loadingIcon that is an AnimationDrawable has its frames started; the
        // default image relies on the rotation alone.
        if (loadingIcon != null && AnimationDrawable.class.isAssignableFrom(loadingIcon.getClass())) {
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon;
            animationDrawable.start();
        }
    }

    private void _stopLoading() {
        // Ends the rotation started in _startLoading so it does not keep running while the mask is
        // hidden.
        rotatingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        if (loadingIcon != null && AnimationDrawable.class.isAssignableFrom(loadingIcon.getClass())) {
            AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon;
            animationDrawable.stop();
        }
    }

    public void startLoading() {
        final Message message = handler.obtainMessage(1, LoadingFrameLayout.this);
        message.sendToTarget();
    }

    public void stopLoading() {
        final Message message = handler.obtainMessage(0, LoadingFrameLayout.this);
        message.sendToTarget();
    }

    public void stopLoadingDelayed(int delayMillis) {
        final Message message = handler.obtainMessage(0, LoadingFrameLayout.this);
        // A later startLoading does not remove this pending message, so it still hides the mask
        // when the delay ends.
        handler.sendMessageDelayed(message, delayMillis);
    }

    public boolean isLoading() {
        // Reads the mask's visibility, so it is still false right after startLoading until the
        // handler has processed the message.
        return loadingView.getVisibility() == View.VISIBLE;
    }
}

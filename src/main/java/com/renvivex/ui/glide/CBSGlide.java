/*
 * Builds an image load through chained setters and hands it to a Glide request manager bound to
 * the given context, activity or fragment. into() keeps only a weak reference to the target view.
 * If the view has no size yet, it posts this builder to a handler and retries once after 300 ms.
 * startLoad() rewrites the url through the current PreProcessType using the view's pixel size,
 * then adds the placeholder, error drawable and transformations before loading.
 */
package com.renvivex.ui.glide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.renvivex.log.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CBSGlide {
    private static final String TAG = CBSGlide.class.getName();
    /**
     * Shared by every instance; when true, startLoad logs each final url.
     */
    private static boolean debug = false;

    private Context context = null;
    private RequestManager requestManager = null;
    private String url = null;
    private Drawable placeHolderDrawable = null;
    private Drawable errorDrawable = null;
    private final List<BitmapTransformation> transformations = new ArrayList<>();

    /**
     * Defaults to the plain thumbnail rewrite; set it to null to load the url unchanged.
     */
    private PreProcessType preProcessType = new PreProcessTypeDefaultQiniu();

    /**
     * Held weakly so a pending delayed retry does not keep the view alive; startLoad returns early
     * once the view has been cleared.
     */
    private WeakReference<ImageView> imageViewWeakReference = null;
    /**
     * Built with no Looper argument, so it binds to the thread that creates this builder, and that
     * thread must have a Looper.
     */
    private final MyHandler handler = new MyHandler();

    // Retries the load once the view has been laid out
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The message object is the builder itself, set by into().
            CBSGlide glide = (CBSGlide) msg.obj;
            ImageView imageView = glide.imageViewWeakReference.get();
            // This is the only retry, so a view that is still unsized here gets the unprocessed
            // url.
            if (imageView != null) {
                glide.startLoad();
            }
        }
    }

    private CBSGlide(Context context) {
        this.requestManager = Glide.with(context);
        this.context = context;
    }

    private CBSGlide(FragmentActivity fragmentActivity) {
        this.requestManager = Glide.with(fragmentActivity);
        this.context = fragmentActivity;
    }

    private CBSGlide(Activity activity) {
        this.requestManager = Glide.with(activity);
        this.context = activity;
    }

    private CBSGlide(android.support.v4.app.Fragment fragment) {
        this.requestManager = Glide.with(fragment);
        // getActivity() is null until the fragment is attached, and placeholder(int) and
        // error(int) dereference this context.
        this.context = fragment.getActivity();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private CBSGlide(Fragment fragment) {
        this.requestManager = Glide.with(fragment);
        this.context = fragment.getActivity();
    }

    public static void setDebug(boolean debug) {
        CBSGlide.debug = debug;
    }

    public static CBSGlide with(Context context) {
        return new CBSGlide(context);
    }

    public static CBSGlide with(Activity activity) {
        return new CBSGlide(activity);
    }

    public static CBSGlide with(FragmentActivity fragmentActivity) {
        return new CBSGlide(fragmentActivity);
    }

    public static CBSGlide with(android.support.v4.app.Fragment fragment) {
        return new CBSGlide(fragment);
    }

    public static CBSGlide with(Fragment fragment) {
        return new CBSGlide(fragment);
    }

    public CBSGlide preProcessType(PreProcessType preProcessType) {
        this.preProcessType = preProcessType;
        return this;
    }

    public CBSGlide load(String url) {
        this.url = url;
        return this;
    }

    public CBSGlide placeholder(@DrawableRes int placeHolderResId) {
        context.obtainStyledAttributes(placeHolderResId, new int[]{});
        placeHolderDrawable = context.getResources().getDrawable(placeHolderResId);
        return this;
    }

    public CBSGlide placeholder(@NonNull Drawable placeHolderDrawable) {
        this.placeHolderDrawable = placeHolderDrawable;
        return this;
    }

    public CBSGlide error(@DrawableRes int errorResId) {
        errorDrawable = context.getResources().getDrawable(errorResId);
        return this;
    }

    public CBSGlide error(@NonNull Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
        return this;
    }

    /**
     * Appends in call order, so repeated calls add to the list rather than replace it.
     */
    public CBSGlide transform(BitmapTransformation... transformations) {
        Collections.addAll(this.transformations, transformations);
        return this;
    }

    public void into(ImageView imageView) {
        final int width = imageView.getWidth();
        final int height = imageView.getHeight();
        imageViewWeakReference = new WeakReference<>(imageView);
        // Only a view with both sizes at zero is deferred. A view with one zero dimension loads at
        // once, and startLoad then skips the url rewrite because it needs both sizes above zero.
        if (width == 0 && height == 0) {
            // Not measured yet: wait before building the sized url
            Message msg = handler.obtainMessage(0, this);
            // This is a fixed wait, not a layout callback, and the builder travels in msg.obj to
            // MyHandler.
            handler.sendMessageDelayed(msg, 300);
        } else {
            startLoad();
        }
    }

    /**
     * Reads the size again at load time so the rewrite uses the laid-out size; for example,
     * 200x120 with the default type gives url + "?imageMogr2/thumbnail/!200x120r".
     */
    private void startLoad() {
        final ImageView imageView = imageViewWeakReference.get();
        if (imageView == null) {
            return;
        }
        final int width = imageView.getWidth();
        final int height = imageView.getHeight();
        String finalUrl = url;
        if (width > 0 && height > 0 && preProcessType != null) {
            finalUrl = preProcessType.processUrl(url, width, height);
        }
        if (debug) {
            L.e(TAG, "final url: " + finalUrl);
        }
        // Stays null until an option is set. The first option chains off the request and later
        // ones chain off builder, so if nothing is set the bare request is loaded.
        DrawableRequestBuilder builder = null;
        final DrawableTypeRequest<String> request = requestManager.load(finalUrl);
        if (placeHolderDrawable != null) {
            builder = request.placeholder(placeHolderDrawable);
        }
        if (errorDrawable != null) {
            if (builder == null) {
                builder = request.error(errorDrawable);
            } else {
                builder = builder.error(errorDrawable);
            }
        }
        if (transformations.size() > 0) {
            // Copied into an array because transform takes varargs, keeping the order of the
            // transform() calls.
            BitmapTransformation[] trans = new BitmapTransformation[transformations.size()];
            for (int i = 0; i < trans.length; ++i) {
                trans[i] = transformations.get(i);
            }
            if (builder == null) {
                builder = request.transform(trans);
            } else {
                builder = builder.transform(trans);
            }
        }
        if (builder == null) {
            request.into(imageView);
        } else {
            builder.into(imageView);
        }
    }

}

/*
 * Turns text into QR code bitmaps through bga-zxing's QRCodeEncoder, then hands each result to a
 * caller's Delegate or puts it in an ImageView. Every public method passes its encoded bitmap to
 * deliver, which chooses success or failure by whether the bitmap is null. The encodeQRCode
 * overloads encode at once on the calling thread at a size the caller gives. The fillQRCode
 * overloads wait 300 ms on a Handler, size the code to the view, and set it through MyDelegate.
 */
package com.renvivex.ui.qrcodegen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import java.lang.ref.WeakReference;

public class QRCodeGenerator {

    /**
     * Each encode makes exactly one of these two calls, on the thread that did the encoding.
     */
    public interface Delegate {
        void onEncodeQRCodeSuccess(Bitmap bitmap);

        void onEncodeQRCodeFailure();
    }

    /**
     * bga-zxing encodes synchronously and gives null on failure.
     */
    private static void deliver(Bitmap bitmap, Delegate delegate) {
        if (bitmap != null) {
            delegate.onEncodeQRCodeSuccess(bitmap);
        } else {
            delegate.onEncodeQRCodeFailure();
        }
    }

    public static void encodeQRCode(String content, int size, Delegate delegate) {
        deliver(QRCodeEncoder.syncEncodeQRCode(content, size), delegate);
    }

    public static void fillQRCode(final String content, final ImageView imageView) {

        // A Handler made with no arguments binds to the calling thread's Looper, so the caller's
        // thread needs one, and the encode later runs on that thread.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The size is read when the message fires, 300 ms after the call, because a view
                // that has not been laid out yet reports 0. Taking the smaller side keeps the
                // square code inside the view, so 400 by 300 gives 300.
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                int size = (w < h) ? w : h;
                deliver(QRCodeEncoder.syncEncodeQRCode(content, size), new MyDelegate(imageView));
            }
        }.sendEmptyMessageDelayed(0, 300);
    }

    public static void encodeQRCode(String content, int size, int color, Delegate delegate) {
        deliver(QRCodeEncoder.syncEncodeQRCode(content, size, color), delegate);
    }

    public static void fillQRCode(final String content, final int color,
                                  final ImageView imageView) {

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                int size = (w < h) ? w : h;
                deliver(QRCodeEncoder.syncEncodeQRCode(content, size, color), new MyDelegate(imageView));
            }
        }.sendEmptyMessageDelayed(0, 300);
    }

    public static void encodeQRCode(String content, int size, int color, Bitmap logo, Delegate delegate) {
        deliver(QRCodeEncoder.syncEncodeQRCode(content, size, color, logo), delegate);

    }

    public static void fillQRCode(final String content, final int color, final Bitmap logo,
                                  final ImageView imageView) {

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                int size = (w < h) ? w : h;
                deliver(QRCodeEncoder.syncEncodeQRCode(content, size, color, logo), new MyDelegate(imageView));
            }
        }.sendEmptyMessageDelayed(0, 300);
    }

    /**
     * The view is held weakly, so a pending fill does not keep it alive; if it has been collected,
     * the bitmap is dropped, and a failure is ignored either way.
     */
    static class MyDelegate implements Delegate {

        private WeakReference<ImageView> imageViewWeakReference;

        public MyDelegate(ImageView imageView) {
            imageViewWeakReference = new WeakReference<>(imageView);
        }

        @Override
        public void onEncodeQRCodeSuccess(Bitmap bitmap) {
            if (imageViewWeakReference.get() != null) {
                ImageView imageView = imageViewWeakReference.get();
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onEncodeQRCodeFailure() {

        }
    }
}

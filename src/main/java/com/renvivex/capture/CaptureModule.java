/*
 * Launches ImagePickActivity with a request code and catches its result through a one-shot handler
 * registered on the CBSActivity. The single-pick path crops the first picked file to the requested
 * size and returns a cache-file Uri; a picture that can't be read or saved is reported as
 * onCancel. The multi-pick path hands the picker's result through unchanged. Results arrive
 * through the activity's onActivityResult, so the same activity instance has to receive them.
 */
package com.renvivex.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSActivityResultHandler;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.log.L;
import com.renvivex.ui.imagepick.ImagePickActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Picks pictures from the device's gallery. capture gives data.getData() = a file Uri of the
 * picture cut to width x height (centred); captureMulti gives the extra "result" = an ArrayList of
 * file Uris of up to maxCount pictures.
 */
public class CaptureModule {
    private static final String TAG = CaptureModule.class.getName();

    /**
     * Request codes that tell these picks apart from other results the activity receives.
     */
    private static final int Capture = 0xCA01;
    private static final int CaptureMulti = 0xCA02;

    public static void capture(final CBSActivity activity, final int width, final int height, final CBSSimpleActivityResultHandler handler) {
        pick(activity, 1, Capture, new CBSSimpleActivityResultHandler() {
            @Override
            public void onSuccess(int requestCode, Intent data) {
                // Only the first picked Uri is used, since the picker was asked for at most one.
                ArrayList<Uri> picked = data.getParcelableArrayListExtra(ImagePickActivity.RESULT);
                Uri uri = crop(activity, picked.get(0).getPath(), width, height);
                // A failed crop is reported as a cancel with no data.
                if (uri == null) {
                    handler.onCancel(requestCode, null);
                } else {
                    handler.onSuccess(requestCode, new Intent().setData(uri));
                }
            }

            @Override
            public void onCancel(int requestCode, Intent data) {
                handler.onCancel(requestCode, data);
            }
        });
    }

    public static void captureMulti(CBSActivity activity, int maxCount, CBSSimpleActivityResultHandler handler) {
        pick(activity, maxCount, CaptureMulti, handler);
    }

    private static void pick(final CBSActivity activity, int max, final int code, final CBSActivityResultHandler handler) {
        // The wrapper ignores other request codes and removes itself on the first matching result,
        // so each call handles exactly one result.
        activity.addActivityResultHandler(new CBSActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == code) {
                    // Removing during dispatch works because CBSActivity iterates a copy of its
                    // handlers.
                    activity.removeActivityResultHandler(this);
                    handler.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
        // MAX tells the picker how many pictures may be chosen.
        activity.startActivityForResult(new Intent(activity, ImagePickActivity.class).putExtra(ImagePickActivity.MAX, max), code);
    }

    /**
     * Scales the picture to cover width x height, cuts out the centre and saves it in the cache
     * folder. Null when the picture can't be read or saved.
     */
    private static Uri crop(Context context, String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the dimensions; outWidth and outHeight stay at or below 0 when the
        // file can't be decoded.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the decoded size stays at least width x height. E.g. a
        // 4000x3000 picture for 500x500: 2000x1500 fits, 1000x750 fits, 500x375 is too short, so
        // inSampleSize ends at 4 and decodes about 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(path, options);
        // The scale that makes the decoded picture cover the target in both directions; for
        // 1000x750 to 500x500 it is max(0.5, 0.667) = 0.667.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        // The cut region is the part that scales to the target: 500 / 0.667 is about 750 in each
        // direction. Centred on 1000x750, it starts at x = (1000 - 750) / 2 = 125, y = 0. min
        // keeps rounding from running past the picture's edge.
        int cutWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int cutHeight = Math.min(source.getHeight(), Math.round(height / scale));
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - cutWidth) / 2, (source.getHeight() - cutHeight) / 2, cutWidth, cutHeight);
        // The final scale gives exactly width x height.
        Bitmap result = Bitmap.createScaledBitmap(cut, width, height, true);

        // The timestamp in the name keeps successive captures apart.
        File file = new File(context.getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
        } catch (IOException e) {
            // Write errors are logged and turned into null, which capture reports as a cancel.
            L.e(TAG, "", e);
            return null;
        }
        return Uri.fromFile(file);
    }
}

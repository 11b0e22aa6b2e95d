package com.renvivex.share.umeng;

import android.app.Activity;
import android.content.Intent;

import com.renvivex.share.ShareConfig;
import com.renvivex.share.ShareMessage;
import com.renvivex.share.ShareService;

/**
 * Shares through the system share sheet (an ACTION_SEND chooser with the message text). The sheet
 * lists every app that takes text, so the platform mask does not narrow it.
 */
public class UMengService implements ShareService {

    private ShareConfig config;

    @Override
    public void init(ShareConfig config) {
        this.config = config;
    }

    @Override
    public void share(Activity activity, int platformMask, ShareMessage message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message.getText());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}

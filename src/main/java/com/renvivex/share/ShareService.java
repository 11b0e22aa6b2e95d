package com.renvivex.share;

import android.app.Activity;

public interface ShareService {

    void init(ShareConfig config);

    /**
     * @param platformMask the platforms offered, as bit flags
     */
    void share(Activity activity, int platformMask, ShareMessage message);
}

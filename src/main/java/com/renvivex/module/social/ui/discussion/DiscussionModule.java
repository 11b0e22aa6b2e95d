/*
 * Holds process-wide static settings read by the discussion screens: a debug flag, a share
 * service, an avatar path translator and a date formatter. Each setter replaces the value for the
 * whole process. The share service and translator stay null until set, while the formatter starts
 * as a SimpleDateFormatter.
 */
package com.renvivex.module.social.ui.discussion;

import com.renvivex.module.social.ui.discussion.extension.SimpleDateFormatter;
import com.renvivex.share.ShareService;

/**
 * Static settings of the discussion screens, set once by the application.
 */
public class DiscussionModule {
    private static boolean debug = false;
    private static ShareService shareService;
    private static ImagePathTranslator imagePathTranslator;
    private static DateFormatter dateFormatter = new SimpleDateFormatter();

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        DiscussionModule.debug = debug;
    }

    public static ShareService getShareService() {
        return shareService;
    }

    public static void setShareService(ShareService shareService) {
        DiscussionModule.shareService = shareService;
    }

    public static void setImagePathTranslator(ImagePathTranslator translator) {
        imagePathTranslator = translator;
    }

    /**
     * The avatar key as a loadable path; unchanged when no translator is set.
     */
    public static String getAvatarPath(String avatar) {
        return imagePathTranslator == null ? avatar : imagePathTranslator.avatarPath(avatar);
    }

    public static DateFormatter getDateFormatter() {
        return dateFormatter;
    }

    public static void setDateFormatter(DateFormatter formatter) {
        // Passing null here makes getDateFormatter return null.
        dateFormatter = formatter;
    }
}

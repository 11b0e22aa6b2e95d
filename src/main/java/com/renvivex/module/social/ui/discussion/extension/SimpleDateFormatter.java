/*
 * Formats a Unix timestamp in seconds as a relative label for ages under three hours, and
 * otherwise as an absolute date in Shanghai time.
 */
package com.renvivex.module.social.ui.discussion.extension;

import com.renvivex.module.social.ui.discussion.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDateFormatter implements DateFormatter {

    @Override
    public String format(int timestamp) {
        double timeInterval = System.currentTimeMillis() / 1000 - timestamp;
        String result = "";
        if (timeInterval < 60) {
            result = "1分钟内";
        } else if (timeInterval < 3600) {
            // The (int) cast binds before the division, so 150 seconds gives 150 / 60 = 2 minutes;
            // a future timestamp gives a negative interval and falls into the first label.
            result = (int) timeInterval / 60 + "分钟前";
        } else if (timeInterval < 10800) {
            result = (int) timeInterval / 3600 + "小时前";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")));
            // The long multiplier keeps the seconds-to-milliseconds product from overflowing int.
            result = sdf.format(new Date(timestamp * (long) 1000));
        }
        return result;
    }
}

/*
 * Shows the time left until a deadline as text and refreshes it about every 30 ms while running.
 * setDeadline stores the end time and renders it once. start schedules a handler message that
 * reschedules itself and calls refreshText, which renders through getText and ends the chain once
 * the deadline has passed. getText splits the remaining span into minutes, seconds and
 * milliseconds, fills the digit runs of textFormat with them, or returns finalText once nothing is
 * left.
 */
package com.renvivex.widget.countdownview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.renvivex.widget.nospacetextview.NoSpaceTextView;

public class CountDownView extends NoSpaceTextView {

    /**
     * End time on the same epoch-millisecond scale as System.currentTimeMillis; at 0, a started
     * countdown shows zero and stops on its first tick.
     */
    private long deadLine = 0;
    private final Handler handler = new MyHandler();
    private String finalText = null;
    /**
     * Each run of m, s or n becomes zero-padded minutes, seconds or milliseconds, as wide as the
     * run; every other character is copied as is.
     */
    private String textFormat = "mm:ss.nnn";

    /**
     * It is built with no Looper argument, so it binds to the looper of the thread that constructs
     * the view; each message carries the view in obj and uses what 0.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            CountDownView view = (CountDownView) msg.obj;

            //设置下一次刷新
            Message message = obtainMessage();
            // copyFrom keeps what 0 and the view reference, so stop() can still remove the
            // rescheduled message.
            message.copyFrom(msg);
            sendMessageDelayed(message, 30);

            //刷新文本; 截止后其中的stop()撤销上面的下一次刷新
            view.refreshText();
        }
    }

    public CountDownView(Context context) {
        super(context);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDeadline(long timestamp) {
        deadLine = timestamp;
        this.setText(getText(System.currentTimeMillis(), timestamp));
    }

    public void setFinalText(String finalText) {
        this.finalText = finalText;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public void start() {
        // Clears any pending tick first, so calling start twice keeps one 30 ms chain instead of
        // two.
        stop();
        Message message = handler.obtainMessage(0, CountDownView.this);
        handler.sendMessageDelayed(message, 30);
    }

    public void stop() {
        handler.removeMessages(0);
    }

    private void refreshText() {
        long curTime = System.currentTimeMillis();
        this.setText(getText(curTime, deadLine));

        // The test is strictly greater, so when curTime equals deadLine one more tick runs before
        // the chain stops.
        if (curTime > deadLine) {
            stop();
        }
    }

    private String getText(long curTime, long endTime) {
        long timeSpan = endTime - curTime;
        if (timeSpan < 0) {
            timeSpan = 0;
        }

        //计算
        int m = 0, s = 0, ms = 0;
        boolean needMinute = textFormat.contains("m");
        boolean needSecond = textFormat.contains("s");
        boolean needMSecond = textFormat.contains("n");
        // The largest unit present takes the whole span: for 83456 ms, mm:ss.nnn gives m=1, s=23,
        // ms=456, ss.nnn gives s=83, and nnn alone gives ms=83456.
        if (needMinute) {
            m = (int) (timeSpan / 1000 / 60);
            s = (int) (timeSpan / 1000 % 60);
            ms = (int) (timeSpan % 1000);
        } else if (needSecond) {
            s = (int) (timeSpan / 1000);
            ms = (int) (timeSpan % 1000);
        } else if (needMSecond) {
            ms = (int) timeSpan;
        }

        //拼装
        StringBuilder stringBuilder = new StringBuilder();
        int minuteLen = 0;
        int secondLen = 0;
        int msecondLen = 0;
        // Each letter extends its own run and flushes any other open run; a literal character
        // flushes every open run and is then copied. So mm:ss.nnn with 83456 ms yields 01:23.456,
        // and a value wider than its run prints in full, e.g. 125 minutes in mm gives 125.
        for (int i = 0; i < textFormat.length(); ++i) {
            char c = textFormat.charAt(i);
            if (c == 'm' || c == 's' || c == 'n') {
                //累计配置
                if (c == 'm') {
                    ++minuteLen;

                    //结束其他配置
                    if (secondLen > 0) {
                        stringBuilder.append(String.format("%0" + secondLen + "d", s));
                        secondLen = 0;
                    }
                    if (msecondLen > 0) {
                        stringBuilder.append(String.format("%0" + msecondLen + "d", ms));
                        msecondLen = 0;
                    }
                }
                if (c == 's') {
                    ++secondLen;

                    //结束其他配置
                    if (minuteLen > 0) {
                        stringBuilder.append(String.format("%0" + minuteLen + "d", m));
                        minuteLen = 0;
                    }
                    if (msecondLen > 0) {
                        stringBuilder.append(String.format("%0" + msecondLen + "d", ms));
                        msecondLen = 0;
                    }
                }
                if (c == 'n') {
                    ++msecondLen;

                    //结束其他配置
                    if (minuteLen > 0) {
                        stringBuilder.append(String.format("%0" + minuteLen + "d", m));
                        minuteLen = 0;
                    }
                    if (secondLen > 0) {
                        stringBuilder.append(String.format("%0" + secondLen + "d", s));
                        secondLen = 0;
                    }
                }
            } else {
                //结束其他配置
                if (minuteLen > 0) {
                    stringBuilder.append(String.format("%0" + minuteLen + "d", m));
                    minuteLen = 0;
                }
                if (secondLen > 0) {
                    stringBuilder.append(String.format("%0" + secondLen + "d", s));
                    secondLen = 0;
                }
                if (msecondLen > 0) {
                    stringBuilder.append(String.format("%0" + msecondLen + "d", ms));
                    msecondLen = 0;
                }

                stringBuilder.append(c);
            }
        }
        // Flushes the run still open when the format ends with a field letter.
        if (minuteLen > 0) {
            stringBuilder.append(String.format("%0" + minuteLen + "d", m));
        }
        if (secondLen > 0) {
            stringBuilder.append(String.format("%0" + secondLen + "d", s));
        }
        if (msecondLen > 0) {
            stringBuilder.append(String.format("%0" + msecondLen + "d", ms));
        }

        // If the format has any field letter, all three values are zero only when the span is
        // zero; with no letters they stay zero, so a set finalText is always returned.
        if (m == 0 && s == 0 && ms == 0 && finalText != null) {
            return finalText;
        } else {
            return stringBuilder.toString();
        }
    }
}

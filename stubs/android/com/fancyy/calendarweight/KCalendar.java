/*
 * Stand-in for the KCalendar month-grid widget (com.fancyy.calendarweight), which no Maven
 * repository serves: written from its callers (the date dialog and the app's ui.CalendarView).
 */
package com.fancyy.calendarweight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month grid of 6 weeks from Sunday, neighbour-month days included (greyed), today on a purple
 * disc. A tap reports the cell and its day as "yyyy-MM-dd" (also each cell's tag); a horizontal
 * swipe turns the month.
 */
public class KCalendar extends ViewFlipper {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int DARK = 0xFF645D6E, LIGHT = 0xFFC8C3CE, PURPLE = 0xFF6C41AC;

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final LinearLayout[][] cells = new LinearLayout[6][7];
    private final TextView[][] numbers = new TextView[6][7];
    private final LinearLayout[][] markRows = new LinearLayout[6][7];
    private final String[][] dates = new String[6][7];
    private final Map<String, Integer> dayBackgrounds = new HashMap<>();
    private int year, month;
    private OnCalendarClickListener onCalendarClickListener;
    private OnCalendarDateChangedListener onCalendarDateChangedListener;
    private final GestureDetector gestureDetector;

    public interface OnCalendarClickListener {
        void onCalendarClick(int row, int col, String dateFormat);
    }

    public interface OnCalendarDateChangedListener {
        /** month is 1-based */
        void onCalendarDateChanged(int year, int month);
    }

    public KCalendar(Context context) {
        this(context, null);
    }

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout week = new LinearLayout(context);
        for (String w : WEEK) {
            TextView tv = new TextView(context);
            tv.setText(w);
            tv.setTextColor(DARK);
            tv.setTextSize(12);
            tv.setGravity(Gravity.CENTER);
            week.addView(tv, new LinearLayout.LayoutParams(0, (int) (24 * dp), 1));
        }
        grid.addView(week);
        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                final int fr = r, fc = c;
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setMinimumHeight((int) (36 * dp));
                TextView number = new TextView(context);
                number.setGravity(Gravity.CENTER);
                number.setTextSize(14);
                cell.addView(number, new LinearLayout.LayoutParams((int) (26 * dp), (int) (26 * dp)));
                LinearLayout marks = new LinearLayout(context);
                marks.setGravity(Gravity.CENTER);
                cell.addView(marks, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (6 * dp)));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCalendarClickListener != null) {
                            onCalendarClickListener.onCalendarClick(fr, fc, dates[fr][fc]);
                        }
                    }
                });
                cells[r][c] = cell;
                numbers[r][c] = number;
                markRows[r][c] = marks;
                row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < getWidth() / 5f
                        || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    nextMonth();
                } else {
                    lastMonth();
                }
                return true;
            }
        });
        Calendar now = Calendar.getInstance();
        showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public int getCalendarYear() {
        return year;
    }

    public int getCalendarMonth() {
        return month;
    }

    /** month is 1-based */
    public void showCalendar(int year, int month) {
        this.year = year;
        this.month = month;
        refresh();
    }

    public void lastMonth() {
        turn(-1);
    }

    public void nextMonth() {
        turn(1);
    }

    private void turn(int months) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1 + months, 1);
        showCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(year, month);
        }
    }

    /** resId: a drawable or colour resource for the day's cell ("yyyy-MM-dd") */
    public void setCalendarDayBgColor(String date, int resId) {
        dayBackgrounds.put(date, resId);
        refresh();
    }

    public void removeAllBgColor() {
        dayBackgrounds.clear();
        refresh();
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        this.onCalendarClickListener = listener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        this.onCalendarDateChangedListener = listener;
    }

    /** Redraws the shown month. */
    protected void refresh() {
        String today = format.format(new Date());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        for (int r = 0; r < 6; r++) {
            for (int col = 0; col < 7; col++) {
                String date = format.format(c.getTime());
                dates[r][col] = date;
                TextView number = numbers[r][col];
                number.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
                if (date.equals(today)) {
                    ShapeDrawable disc = new ShapeDrawable(new OvalShape());
                    disc.getPaint().setColor(PURPLE);
                    number.setBackground(disc);
                    number.setTextColor(Color.WHITE);
                } else {
                    number.setBackground(null);
                    number.setTextColor(c.get(Calendar.MONTH) == month - 1 ? DARK : LIGHT);
                }
                Integer bg = dayBackgrounds.get(date);
                cells[r][col].setBackgroundResource(bg == null ? 0 : bg);
                cells[r][col].setTag(date);
                markRows[r][col].removeAllViews();
                onBindDay(date, number, markRows[r][col]);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /** Lets a subclass decorate a day ("yyyy-MM-dd") after it is drawn; marks go in markRow. */
    protected void onBindDay(String date, TextView number, LinearLayout markRow) {
    }
}

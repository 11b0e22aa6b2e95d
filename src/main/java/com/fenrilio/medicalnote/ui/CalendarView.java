package com.fenrilio.medicalnote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fancyy.calendarweight.KCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The calendar tab's month grid: KCalendar's grid plus marks. Each mark is a dot drawn with its
 * background resource under the day's number, and it colours the number; a day may hold several.
 * Marks show after notifyDataSetChanged().
 */
public class CalendarView extends KCalendar {
    private Map<String, List<int[]>> marks;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addMark(Date date, int bgDrawableRes, int textColorRes) {
        if (marks == null) {
            marks = new HashMap<>();
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
        if (!marks.containsKey(day)) {
            marks.put(day, new ArrayList<int[]>());
        }
        marks.get(day).add(new int[]{bgDrawableRes, textColorRes});
    }

    public void removeAllMarks() {
        if (marks != null) {
            marks.clear();
        }
    }

    public void notifyDataSetChanged() {
        refresh();
    }

    @Override
    protected void onBindDay(String date, TextView number, LinearLayout markRow) {
        // the grid draws once while KCalendar is built, before this class's fields exist
        if (marks == null || !marks.containsKey(date)) {
            return;
        }
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int[] mark : marks.get(date)) {
            View dot = new View(getContext());
            dot.setBackgroundResource(mark[0]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 6, 0, size / 6, 0);
            markRow.addView(dot, params);
            number.setTextColor(getResources().getColor(mark[1]));
        }
    }
}

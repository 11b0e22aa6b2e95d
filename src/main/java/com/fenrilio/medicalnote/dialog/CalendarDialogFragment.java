/*
 * Dialog for picking one day on a KCalendar month grid. A caller may preset date as year-month-day
 * text with '-' separators, and the dialog then opens on that month with that day highlighted.
 * Year and month buttons page the grid, and a date-changed listener keeps the year and month
 * labels in step. Tapping a day of the shown month stores it in date, dismisses the dialog and
 * passes the text to the DateSelectListener. Tapping a day that belongs to the neighbouring month
 * pages the grid instead.
 */
package com.fenrilio.medicalnote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.fancyy.calendarweight.KCalendar;
import com.fenrilio.medicalnote.R;

public class CalendarDialogFragment extends CBSDialogFragment {
    /**
     * Selected day as year-month-day text; it is read when the view is created and overwritten
     * when a day is picked.
     */
    public String date;
    private DateSelectListener dateSelectListener;

    /**
     * Each setter returns this, so a caller can chain them before showing the dialog.
     */
    public CalendarDialogFragment setDate(String date) {
        this.date = date;
        return this;
    }

    public CalendarDialogFragment setDateSelectListener(DateSelectListener dateSelectListener) {
        this.dateSelectListener = dateSelectListener;
        return this;
    }

    /**
     * Turns off cancellation, so back or an outside touch does not close the dialog; it closes
     * through day selection or the enter button.
     */
    public CalendarDialogFragment setCancelForbidden() {
        setCancelable(false);
        return this;
    }

    //日期选择回调
    public interface DateSelectListener {
        void onSelect(String date);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogFrame);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_calendar, container, false);
        final TextView popupwindow_calendar_year = (TextView) view.findViewById(R.id.popupwindow_calendar_year);
        final TextView popupwindow_calendar_month = (TextView) view.findViewById(R.id.popupwindow_calendar_month);
        final KCalendar calendar = (KCalendar) view.findViewById(R.id.popupwindow_calendar);
        //确认选择
        Button popupwindow_calendar_bt_enter = (Button) view.findViewById(R.id.popupwindow_calendar_bt_enter);
        // Shows the calendar's current year and month in their labels. If a date is given, these
        // are overwritten below.
        popupwindow_calendar_month.setText(calendar.getCalendarMonth() + "月");
        popupwindow_calendar_year.setText(calendar.getCalendarYear() + "年");
        //有默认日期则显示默认日期
        if (date != null) {
            // The year is the text before the first '-', and the month is the text between the
            // first and last '-'. A preset date therefore needs two '-' separators, or substring
            // throws.
            int years = Integer.parseInt(date.substring(0, date.indexOf("-")));
            int month = Integer.parseInt(date.substring(date.indexOf("-") + 1, date.lastIndexOf("-")));
            popupwindow_calendar_month.setText(month + "月");
            popupwindow_calendar_year.setText(years + "年");
            calendar.showCalendar(years, month);
            calendar.setCalendarDayBgColor(date, R.drawable.cbs_calendar_background_tv);
        }
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                //上个月
                int month = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));
                // The month comes from the clicked cell's text. A difference of 1, or -11 across a
                // year end, means the cell belongs to the previous month; for example shown month
                // 1 and cell month 12 give 1 - 12 = -11, so the grid pages back. The mirrored
                // check pages forward, and only a day of the shown month is selected.
                if (calendar.getCalendarMonth() - month == 1//跨年跳转
                        || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();
                } else if (month - calendar.getCalendarMonth() == 1 //跨年跳转
                        || month - calendar.getCalendarMonth() == -11) {
                    calendar.nextMonth();
                } else {
                    // Earlier highlights are cleared before the new day is marked, so only one day
                    // stays highlighted. dateSelectListener is invoked directly, so
                    // setDateSelectListener is expected before the dialog is shown.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat, R.drawable.cbs_calendar_background_tv);
                    date = dateFormat;
                    //将选择的日期传给引用类
                    CalendarDialogFragment.this.dismiss();
                    dateSelectListener.onSelect(date);
                }
            }
        });
        //监听日期发生变化时
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            public void onCalendarDateChanged(int year, int month) {
                popupwindow_calendar_month.setText(month + "月");
                popupwindow_calendar_year.setText(year + "年");
            }
        });
        //上月监听按钮
        RelativeLayout popupwindow_calendar_last_month = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_last_month);
        popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.lastMonth();
            }
        });
        //下月监听按钮
        RelativeLayout popupwindow_calendar_next_month = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_next_month);
        popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });
        //上年监听按钮
        RelativeLayout popupwindow_calendar_last_year = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_last_year);
        popupwindow_calendar_last_year.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label is set from the year before it changes, and showCalendar then moves to
                // that year minus one, keeping the current month.
                popupwindow_calendar_year.setText(calendar.getCalendarYear() - 1 + "年");
                calendar.showCalendar(calendar.getCalendarYear() - 1, calendar.getCalendarMonth());
            }
        });
        //下年监听按钮
        RelativeLayout popupwindow_calendar_next_year = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_next_year);
        popupwindow_calendar_next_year.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupwindow_calendar_year.setText(calendar.getCalendarYear() + 1 + "年");
                calendar.showCalendar(calendar.getCalendarYear() + 1, calendar.getCalendarMonth());
            }
        });
        // The enter button only dismisses; a selection is reported only by tapping a day.
        popupwindow_calendar_bt_enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CalendarDialogFragment.this.dismiss();
            }
        });
        return view;
    }
}

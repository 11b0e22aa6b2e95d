/*
 * Shows a DatePicker in a dialog with its day spinner hidden, so the user picks a year and month,
 * and reports the result to an OnConfirmListener as a "yyyy-MM-dd" string. The caller configures
 * it through chained setters (setTitle, setDate, setOnConfirmListener) before the view is built,
 * because onCreateView reads title, year, month and day once to set up the widgets. Two buttons
 * feed the same listener: one sends the picker's value and the other sends the current system
 * date. The divider colour is changed by reflection on NumberPicker, which relies on the
 * DatePicker's spinner-mode child layout.
 */
package com.fenrilio.medicalnote.dialog;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.fenrilio.medicalnote.R;

import java.lang.reflect.Field;
import java.util.Calendar;

public class MonPickerDialogFragment extends CBSDialogFragment
{
    private String title;
    /**
     * Defaults that datePicker.init uses when setDate is not called. month is 0-based like
     * Calendar.MONTH, so the picker opens on day 1 of month index 0 of 1970.
     */
    private int year = 1970;
    private int month = 0;
    private int day =  1;
    //控件
    private DatePicker datePicker;
	private OnConfirmListener onConfirmListener;

    
    
    /**
     * 加载对话框GUI
     *
     * @return 布局资源 id
     */
    protected int getContentView()
    {
        return R.layout.dialog_monpicker;
    }
    
   
    
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        //加载布局文件
        View view = inflater.inflate(getContentView(), container, false);
        final TextView titleView = (TextView) view.findViewById(R.id.cbs_user_information_birthday_title);
        datePicker  = (DatePicker) view.findViewById(R.id.cbs_user_information_birthday_date);
        // The change listener copies each spinner change back into the fields so they track the
        // picker. Both buttons read the picker or the calendar directly, not these fields.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker datePicker, int year,
					int monthOfYear, int dayOfMonth) {
				 MonPickerDialogFragment.this.year = year;
				 MonPickerDialogFragment.this.month =  monthOfYear;
				 MonPickerDialogFragment.this.day = dayOfMonth;
			}
		});
        // Recolouring and hiding both walk datePicker.getChildAt(0).getChildAt(0), so they rely on
        // the spinner layout, where that child holds a row of NumberPickers.
        setDatePickerDividerColor(datePicker);
        // 隐藏日选择器
        ViewGroup mFirstll = (ViewGroup) datePicker.getChildAt(0);
        ViewGroup mSpinnersll = (ViewGroup) mFirstll.getChildAt(0);
        // the spinners' order follows the locale, so the day one is found by its id
        View day = mSpinnersll.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
	    // GONE removes the day spinner from the layout, so the year and month spinners close the
	    // gap. The picker still holds a day value, and submit includes it in its string.
	    day.setVisibility(View.GONE);

        titleView.setText(title);
        // The "today" button confirms the current date and ignores the picker.
        final Button todayView = (Button) view.findViewById(R.id.dialog_today);
		final Button submitView = (Button) view.findViewById(R.id.dialog_submit);


		todayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar localCalendar = Calendar.getInstance();
				datePicker.clearFocus();
				int mYear = localCalendar.get(Calendar.YEAR);
				int mMonth = localCalendar.get(Calendar.MONTH);
				int mDay = localCalendar.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH is 0-based, hence +1. %04d and %02d zero-pad, so year 987, month
				// index 0 and day 5 become "0987-01-05".
				onConfirmListener.onConfirm(MonPickerDialogFragment.this, String.format("%04d-%02d-%02d", mYear, mMonth +1, mDay));
			}
		});

		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearFocus commits any value still being typed into a spinner's text field, so
				// the getters below see it.
				datePicker.clearFocus();
				int mYear = datePicker.getYear();
				int mMonth = datePicker.getMonth();
				int mDay = datePicker.getDayOfMonth();
				onConfirmListener.onConfirm(MonPickerDialogFragment.this, String.format("%04d-%02d-%02d", mYear, mMonth +1, mDay));
			}
		});




        return view;

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is created, so STYLE_NO_TITLE and MyMonthDialogFrame
        // apply to its window.
        setStyle(STYLE_NO_TITLE, R.style.MyMonthDialogFrame);
    }



	/**
	 * Replaces each NumberPicker's private mSelectionDivider with a solid default_purple
	 * ColorDrawable, finding the field by scanning NumberPicker's declared fields by name. A
	 * failure is printed and the next spinner is still handled. The break ends the field scan once
	 * the match is handled.
	 */
	private void setDatePickerDividerColor(DatePicker datePicker) {
		// Divider changing:

		// 获取外层 LinearLayout
		LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);

		// 获取 mSpinners
		LinearLayout mSpinners = (LinearLayout) llFirst.getChildAt(0);
		for (int i = 0; i < mSpinners.getChildCount(); i++){
			NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);

			Field[] pickerFields = NumberPicker.class.getDeclaredFields();
			for (Field pf : pickerFields) {
				if (pf.getName().equals("mSelectionDivider")) {
					pf.setAccessible(true);
					try {
						pf.set(picker, new ColorDrawable(getResources().getColor(R.color.default_purple)));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

    private void hideDay(DatePicker mDatePicker) {
        Field[] datePickerFields = mDatePicker.getClass().getDeclaredFields();
        for (Field datePickerField : datePickerFields) {
            if("mDaySpinner".equals(datePickerField.getName())) {
                datePickerField.setAccessible(true);
                Object dayPicker = new Object();
                try {
                    dayPicker = datePickerField.get(mDatePicker);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                ((View) dayPicker).setVisibility(View.GONE);
            }
        }
    }
	/**
	 * Receives the dialog itself and the formatted date. Neither button calls dismiss, so closing
	 * the dialog is left to the implementer.
	 */
	public interface OnConfirmListener
	{
		void onConfirm(CBSDialogFragment dialog, String date);
	}


	public MonPickerDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener)
	{
		this.onConfirmListener = onConfirmListener;
		return this;
	}

	public MonPickerDialogFragment setTitle(final String title)
	{
		this.title = title;
		return this;
	}
	
	/**
	 * month is 1-based here and stored 0-based, so setDate(y, 12) stores 11. When both arguments
	 * are 0 the defaults stay. day is never changed here, so it keeps 1 or the last picked value.
	 */
	public MonPickerDialogFragment setDate(int year ,int month)
	{
		if(year!=0||month!=0){
			this.year = year;
			this.month =  month-1;
		}
		return this;
	}
	
	
}

/*
 * Dialog fragment that picks a birthday with a DatePicker and returns it as a yyyy-MM-dd string.
 * The chainable setters store the title, the preset date and the confirm listener, and must run
 * before onCreateView, which reads year, month and day to initialize the picker. Submit formats
 * the picker's current date and passes it to the confirm listener. Cancel goes to the
 * onCancelListener inherited from CBSDialogFragment.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.user.ui.R;

public class InformationBirthdayDialogFragment extends CBSDialogFragment {
    private String title;

    private DatePicker datePicker;

    /**
     * Default date used when no valid birthday is set. The month is zero-based like DatePicker's,
     * so month 0 with day 1 is January 1.
     */
    private int year = 1970;
    private int month = 0;
    private int day = 1;

    private OnConfirmListener onConfirmListener;

    public InformationBirthdayDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public InformationBirthdayDialogFragment setBirthday(String birthday) {
        if (birthday == null || birthday.equals("")) {
            return this;
        }
        // Example: "1990-07-15" splits into three parts and gives year 1990, month 6, day 15.
        // "1990/07/15" gives one part and is ignored. A part that is not a number throws before
        // any field is assigned, so the previous date stays whole.
        String[] dateArray = birthday.split("-");
        if (dateArray.length == 3) {
            try {
                int mYear = Integer.parseInt(dateArray[0]);
                // Stored zero-based to match DatePicker.
                int mMonth = Integer.parseInt(dateArray[1]) - 1;
                int mDay = Integer.parseInt(dateArray[2]);
                this.year = mYear;
                this.month = mMonth;
                this.day = mDay;
            } catch (Exception e) {
            }
        }
        return this;
    }

    public InformationBirthdayDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    protected int getContentView() {
        return R.layout.cbs_user_information_birthday;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(getContentView(), container, false);

        TextView titleView = (TextView) rootView.findViewById(R.id.cbs_user_information_birthday_title);
        datePicker = (DatePicker) rootView.findViewById(R.id.cbs_user_information_birthday_date);
        // The change listener keeps the fields in step with the picker, so a view rebuilt by this
        // same instance starts from the last chosen date.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                InformationBirthdayDialogFragment.this.year = year;
                InformationBirthdayDialogFragment.this.month = monthOfYear;
                InformationBirthdayDialogFragment.this.day = dayOfMonth;
            }
        });

        titleView.setText(title);

        Button cancelView = (Button) rootView.findViewById(R.id.cbs_user_information_birthday_cancel);
        Button submitView = (Button) rootView.findViewById(R.id.cbs_user_information_birthday_submit);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancelListener is a field inherited from CBSDialogFragment.
                onCancelListener.onClick(InformationBirthdayDialogFragment.this);
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus commits any value still being edited in the picker's fields
                // before the date is read.
                datePicker.clearFocus();
                int mYear = datePicker.getYear();
                int mMonth = datePicker.getMonth();
                int mDay = datePicker.getDayOfMonth();
                // The month is shifted back to one-based and padded. Example: year 1990, month
                // index 6, day 5 gives "1990-07-05".
                onConfirmListener.onConfirm(InformationBirthdayDialogFragment.this, String.format("%04d-%02d-%02d", mYear, mMonth + 1, mDay));
            }
        });

        return rootView;
    }

    public interface OnConfirmListener {
        void onConfirm(CBSDialogFragment dialogFragment, String birthday);
    }
}

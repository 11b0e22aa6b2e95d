/*
 * Shows a two-choice radio dialog with a title and returns the chosen option to a listener the
 * caller supplies, as an int code. setSex and setTitle must be called before the view is created,
 * since onCreateView reads them once to preselect a button and set the title. Submit maps the
 * checked button back to 0, 1 or -1, and cancel goes to the inherited onCancelListener.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.user.ui.R;

public class InformationSexDialogFragment extends CBSDialogFragment {

    /**
     * Starts at 0, so without setSex the first radio button is preselected.
     */
    private int sexType = 0;

    private String title;
    private RadioGroup radioGroup;

    public InformationSexDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public InformationSexDialogFragment setSex(int sex) {
        this.sexType = sex;
        return this;
    }

    public interface OnConfirmListener {
        public void onConfirm(CBSDialogFragment dialogFragment, int sex);
    }

    private OnConfirmListener onConfirmListener;

    public InformationSexDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    protected int getContentView() {
        return R.layout.cbs_user_information_sex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(getContentView(), container, false);

        TextView titleView = (TextView) root.findViewById(R.id.cbs_user_information_sex_title);
        radioGroup = (RadioGroup) root.findViewById(R.id.cbs_user_information_sex_sex);

        // Only 0 selects radiobutton1; any other value, such as 1 or -1, selects radiobutton2.
        radioGroup.check(sexType == 0 ? R.id.radiobutton1 : R.id.radiobutton2);

        titleView.setText(title);

        Button cancelView = (Button) root.findViewById(R.id.cbs_user_information_sex_cancel);
        Button submitView = (Button) root.findViewById(R.id.cbs_user_information_sex_submit);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.onClick(InformationSexDialogFragment.this);
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes mirror the preselect: radiobutton1 gives 0 and radiobutton2 gives 1,
                // and -1 is sent when no button in the group is checked. So setSex(5) shows
                // radiobutton2, and confirming without a change reports 1, not 5.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radiobutton1) {
                    onConfirmListener.onConfirm(InformationSexDialogFragment.this, 0);
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.radiobutton2) {
                    onConfirmListener.onConfirm(InformationSexDialogFragment.this, 1);
                } else {
                    onConfirmListener.onConfirm(InformationSexDialogFragment.this, -1);
                }
            }
        });

        return root;
    }
}

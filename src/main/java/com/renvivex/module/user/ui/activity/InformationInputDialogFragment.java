/*
 * Shows a dialog with a title, one text field and cancel/submit buttons, and hands the typed text
 * to a listener the caller supplies. Callers chain setTitle, setContent and setOnConfirmListener
 * before the view is built, because onCreateView reads those fields once when it inflates the
 * layout. Cancel goes to the onCancelListener inherited from CBSDialogFragment. After a short
 * delay the soft keyboard is requested for the text field.
 */
package com.renvivex.module.user.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.module.user.ui.R;

public class InformationInputDialogFragment extends CBSDialogFragment {

    private String title;
    private String content;
    private OnConfirmListener onConfirmListener;

    private EditText inputView;

    /**
     * The listener gets the dialog itself along with the text, so it decides whether and when to
     * dismiss it; the submit handler here does not close the dialog.
     */
    public interface OnConfirmListener {
        public void onConfirm(CBSDialogFragment dialogFragment, String input);
    }

    public InformationInputDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public InformationInputDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    public InformationInputDialogFragment setContent(String content) {
        this.content = content;
        return this;
    }

    protected int getContentView() {
        return R.layout.cbs_user_information_input;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(getContentView(), container, false);

        TextView titleView = (TextView) root.findViewById(R.id.cbs_user_information_input_title);
        titleView.setText(title);

        inputView = (EditText) root.findViewById(R.id.cbs_user_information_input_input);
        // Prefill skips both a null content and the literal string "null", so setContent("null")
        // leaves the field empty while setContent("Tom") shows Tom.
        if (content != null && !content.equals("null")) {
            inputView.setText(content);
        }

        Button cancelView = (Button) root.findViewById(R.id.cbs_user_information_input_cancel);
        Button submitView = (Button) root.findViewById(R.id.cbs_user_information_input_submit);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.onClick(InformationInputDialogFragment.this);
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is clicked and is not trimmed, so the listener
                // gets exactly what is in the field at that moment.
                onConfirmListener.onConfirm(InformationInputDialogFragment.this, inputView.getText().toString());
            }
        });


        // The keyboard request goes through the base class with a delay of 50, since the view
        // returned here is not yet attached to a window while onCreateView runs.
        doDelayed(new DelayedTask() {
            @Override
            public void doDelayed(Bundle data) {
                inputMethodManager.showSoftInput(inputView, 0);
            }
        }, 50);


        return root;
    }



}

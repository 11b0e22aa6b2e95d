package com.renvivex.module.social.ui.discussion.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.social.ui.discussion.R;

/**
 * Offers three choices and reports each one to the listener as an Action. The fragment does not
 * dismiss itself.
 */
public class Comment31DialogFragment extends CBSDialogFragment {

    /**
     * One value for each of the three buttons: reply, report and back.
     */
    public static enum Action {
        Reply,
        Report,
        Cancel
    }

    private OnChooseListener chooseListener;

    public OnChooseListener getChooseListener() {
        return chooseListener;
    }

    /**
     * Returns this so it can be chained. Without a listener, button taps do nothing.
     */
    public Comment31DialogFragment setChooseListener(OnChooseListener chooseListener) {
        this.chooseListener = chooseListener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cbs_discussion_31, container, false);

        final Button replyView = (Button) view.findViewById(R.id.cbs_discussion_31_reply);
        final Button reportView = (Button) view.findViewById(R.id.cbs_discussion_31_report);
        final Button backView = (Button) view.findViewById(R.id.cbs_discussion_31_back);

        replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chooseListener != null) {
                    chooseListener.onChoose(Comment31DialogFragment.this, Action.Reply);
                }
            }
        });

        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chooseListener != null) {
                    chooseListener.onChoose(Comment31DialogFragment.this, Action.Report);
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chooseListener != null) {
                    chooseListener.onChoose(Comment31DialogFragment.this, Action.Cancel);
                }
            }
        });

        return view;
    }

    /**
     * Receives the dialog so the listener can dismiss it.
     */
    public static interface OnChooseListener {
        public void onChoose(CBSDialogFragment dialog,Action action);
    }
}

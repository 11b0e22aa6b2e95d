/*
 * Confirmation dialog built from a title, optional content and an optional cancel button,
 * configured through chainable setters before it is shown. Confirming disables both buttons and
 * calls onConfirm with this dialog while leaving it open, so the listener decides when to dismiss.
 * show re-enables the buttons, so the same instance can be shown again after a confirm.
 */
package com.fenrilio.medicalnote.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.fenrilio.medicalnote.R;

/**
 * @Description 确认框
 */
public class ConfirmDialogFragment extends CBSDialogFragment
{
    private String title;
    private String content;
    private OnConfirmListener onConfirmListener;
    /**
     * When true, the cancel button is made visible; otherwise its visibility stays as the layout
     * defines it.
     */
    private boolean cancel = false;
    private Button cancelView;
    private Button submitView;
    
    //选择回调
    public interface OnConfirmListener
    {
        void onConfirm(CBSDialogFragment dialog);
    }
    
    public ConfirmDialogFragment setTitle(String title)
    {
        this.title = title;
        return this;
    }
    
    public ConfirmDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener)
    {
        this.onConfirmListener = onConfirmListener;
        return this;
    }
    
    public ConfirmDialogFragment setContent(String content)
    {
        this.content = content;
        return this;
    }
    
    public ConfirmDialogFragment setCancel(boolean cancel)
    {
        this.cancel = cancel;
        return this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_confirm_title);
        titleView.setText(title);
        TextView contentView = (TextView) view.findViewById(R.id.dialog_confirm_content);
        // Content is shown only when it is non-null and not the literal text "null"; otherwise the
        // content view keeps its layout visibility.
        if (content != null && !content.equals("null"))
        {
            contentView.setText(content);
            contentView.setVisibility(View.VISIBLE);
        }
        cancelView = (Button) view.findViewById(R.id.dialog_confirm_cancel);
        submitView = (Button) view.findViewById(R.id.dialog_confirm_submit);
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel does not dismiss here; the inherited onCancelListener receives the dialog
                // and handles it.
                onCancelListener.onClick(ConfirmDialogFragment.this);
            }
        });
        submitView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both buttons are disabled before the callback, so repeated taps cannot trigger
                // onConfirm twice while the listener works.
                submitView.setEnabled(false);
                cancelView.setEnabled(false);
                onConfirmListener.onConfirm(ConfirmDialogFragment.this);
            }
        });
        if (cancel)
        {
            cancelView.setVisibility(View.VISIBLE);
        }
        return view;
    }
    
    @Override
    public int show(FragmentTransaction transaction, String tag)
    {
        // views exist only after the first onCreateView
        if (submitView != null)
        {
            // Buttons left disabled by a previous confirm are re-enabled before the dialog is
            // shown again.
            submitView.setEnabled(true);
        }
        if (cancelView != null)
        {
            cancelView.setEnabled(true);
        }
        return super.show(transaction, tag);
    }
}

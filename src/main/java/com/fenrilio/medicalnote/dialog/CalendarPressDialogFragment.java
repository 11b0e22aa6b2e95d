/*
 * Full-screen action dialog with a new option, a detail option and two cancel views. Each tap
 * dismisses the dialog first and then reports the choice: onNew or onShowDetail on the
 * OnConfirmListener, or the inherited onCancelListener for either cancel view.
 * setOnConfirmListener is expected before a choice is made, as the listener is invoked directly.
 */
package com.fenrilio.medicalnote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.fenrilio.medicalnote.R;

public class CalendarPressDialogFragment extends CBSDialogFragment
{
    private OnConfirmListener onConfirmListener;
    
    //操作选择回调，由调用方实现
    public interface OnConfirmListener
    {
        void onNew();
        void onShowDetail();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogFrame);
    }
    public void setOnConfirmListener(OnConfirmListener onConfirmListener)
    {
        this.onConfirmListener = onConfirmListener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_calendarpress, container, false);
        //用getDialog()可以设置Dialog动画
        getDialog().getWindow().setWindowAnimations(R.style.animate_dialog_calendar);
        TextView newView = (TextView) view.findViewById(R.id.dialog_new);
        TextView detailView = (TextView) view.findViewById(R.id.dialog_detail);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_cancel);
        // A second cancel target, handled exactly like cancelView.
        View cancel2View = view.findViewById(R.id.dialog_cancel2);
        newView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CalendarPressDialogFragment.this.dismiss();
                onConfirmListener.onNew();
            }
        });
        detailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CalendarPressDialogFragment.this.dismiss();
                onConfirmListener.onShowDetail();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CalendarPressDialogFragment.this.dismiss();
                // onCancelListener is not declared in this class; it comes from CBSDialogFragment
                // and receives this dialog.
                onCancelListener.onClick(CalendarPressDialogFragment.this);
            }
        });
        cancel2View.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CalendarPressDialogFragment.this.dismiss();
                onCancelListener.onClick(CalendarPressDialogFragment.this);
            }
        });
        return view;
    }
    
    @Override
    public void onStart()
    {
        // After super.onStart the dialog window exists. Its layout params are widened to
        // MATCH_PARENT in both directions so the dialog fills the screen.
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
    }
}

/*
 * Builds a full-screen filter dialog for a timeline where the user picks a start date, an end date
 * and a patient, then confirms or resets. starttime, endtime, patientid and patientname are the
 * shared state. The chained setters must run before onCreateView, which copies them into the text
 * views once. Tapping a date or patient row opens CalendarDialogFragment or
 * PatientChooseDialogFragment, and their callbacks update both the field and its label. Confirm
 * checks that start is not after end, turns the dates into timestamps in a TimelineSelection and
 * passes it on; reset only notifies the listener.
 */
package com.fenrilio.medicalnote.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.ui.toast.Toast;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.entry.TimelineSelection;
import com.fenrilio.medicalnote.utils.DateUtils;

import java.util.Date;

public class TimelineSelectDialogFragment extends CBSDialogFragment {

    private View cancelView;
    private Button resetView;
    private Button confirmView;
    private FrameLayout showstartView;
    private FrameLayout showendView;
    private FrameLayout showpatientView;
    private TextView startView;
    private TextView endView;
    private TextView patientView;
    private String starttime;
    private String endtime;
    /**
     * -1 and 全部 remain until the caller sets a patient or one is picked. A null from the patient
     * chooser keeps whatever is stored here.
     */
    private int patientid=-1;
    private String patientname="全部";

    private OnConfirmListener onConfirmListener;


    public TimelineSelectDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    public TimelineSelectDialogFragment setstartTime(String starttime) {
        this.starttime = starttime;
        return this;
    }

    public TimelineSelectDialogFragment setendTime(String endtime) {
        this.endtime = endtime;
        return this;
    }

    public TimelineSelectDialogFragment setpatientId(int patientid) {
        this.patientid = patientid;
        return this;
    }

    public TimelineSelectDialogFragment setpatientName(String patientname) {
        this.patientname = patientname;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialogFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_timeline_select, container, false);
        // The DialogFragment's dialog already exists by onCreateView, so the window animation can
        // be set on it before it is shown.
        getDialog().getWindow().setWindowAnimations(R.style.animate_dialog_timeline);
        startView = (TextView) view.findViewById(R.id.dialog_start);
        endView = (TextView) view.findViewById(R.id.dialog_end);
        patientView = (TextView) view.findViewById(R.id.dialog_patient);

        showstartView = (FrameLayout) view.findViewById(R.id.dialog_show_start);
        showendView = (FrameLayout) view.findViewById(R.id.dialog_show_end);
        showpatientView = (FrameLayout) view.findViewById(R.id.dialog_show_patient);

        cancelView = view.findViewById(R.id.dialog_cancel);
        resetView = (Button) view.findViewById(R.id.dialog_timeline_reset);
        confirmView = (Button) view.findViewById(R.id.dialog_timeline_confirm);

        startView.setText(starttime);
        endView.setText(endtime);
        patientView.setText(patientname);

        showstartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new calendar dialog is created for each tap and preset with the current
                // starttime. Its selection updates the field and the label together, so
                // conformity() and the confirm handler read the same day.
                CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();
                calendarDialogFragment.setDate(starttime);
                calendarDialogFragment.setDateSelectListener(new CalendarDialogFragment.DateSelectListener() {
                    @Override
                    public void onSelect(String date) {
                        starttime = date;
                        startView.setText(date);
                    }
                });
                calendarDialogFragment.show(getFragmentManager(), "calendar");
            }
        });

        showendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialogFragment calendarDialogFragment = new CalendarDialogFragment();

                // Same flow as the start row, but it presets and writes endtime and endView.
                calendarDialogFragment.setDate(endtime);
                calendarDialogFragment.setDateSelectListener(new CalendarDialogFragment.DateSelectListener() {
                    @Override
                    public void onSelect(String date) {
                        endtime = date;
                        endView.setText(date);
                    }
                });
                calendarDialogFragment.show(getFragmentManager(), "calendar");
            }
        });

        showpatientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatientChooseDialogFragment patientChooseDialogFragment = new PatientChooseDialogFragment();
                patientChooseDialogFragment.setOnConfirmListener(new PatientChooseDialogFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(Patient patient) {
                        // patient is null when the chooser is submitted without a tapped row, and
                        // the previous name and id are then kept.
                        if (patient!= null) {
                            patientView.setText(patient.getPatientname());
                            patientname =  patient.getPatientname();
                            patientid = patient.getId();
                        }
                    }
                });
                patientChooseDialogFragment.show(getFragmentManager(), "confirm");
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling either listener method.
                dismiss();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only calls onReset. It neither clears the fields and labels nor dismisses
                // the dialog.
                onConfirmListener.onReset();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(conformity()){
                    TimelineSelection timelineSelection = new TimelineSelection();
                    // Start is parsed from the date text alone. The end date text gets " 23:59:59"
                    // appended and is parsed with a matching pattern, so the end stamp falls on
                    // the last second of that day rather than its start.
                    timelineSelection.setStarttime(DateUtils.stringToTimeStamp(startView.getText().toString(),"yyyy-MM-dd"));
                    timelineSelection.setEndtime(DateUtils.stringToTimeStamp(endView.getText().toString() + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
                    timelineSelection.setPatientname(patientname);
                    timelineSelection.setPatientid(patientid);
                    // The dialog stays open after confirm, and only the listener receives the
                    // selection.
                    onConfirmListener.onConfirm(timelineSelection);
                }
                else {
                    // Reached when conformity() finds the start day later than the end day.
                    // Nothing is sent to the listener.
                    Toast.show("开始日期不能晚于结束日期");
                }
            }
        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(p);
    }

    /**
     * Parses both day strings and compares their millisecond values. Because of <=, equal days
     * pass, so start D with end D is valid. An end before the start returns false.
     */
    private boolean conformity(){
        Date start = DateUtils.stringToDate(starttime,"yyyy-MM-dd");
        Date end = DateUtils.stringToDate(endtime,"yyyy-MM-dd");
        if(start.getTime()<=end.getTime()){
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Both methods are called from the dialog's own buttons, and neither call dismisses the
     * dialog.
     */
    public interface OnConfirmListener {
        void onReset();

        void onConfirm(TimelineSelection timelineSelection);
    }
}

/*
 * Fetches a list of patients from the server when its view is built, shows it in a RecyclerView,
 * and lets the user highlight one row before confirming. patient_select is the shared state: a row
 * tap writes it and triggers a full rebind, and each bind compares the row's id against it to
 * colour the row. Submit disables both buttons, hands patient_select to the OnConfirmListener and
 * dismisses; the listener gets null if no row was tapped. Rows whose viewtype is non-zero use a
 * separate layout from item_none.
 */
package com.fenrilio.medicalnote.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientChooseDialogFragment extends CBSDialogFragment {
    /**
     * The currently highlighted patient, or null. It persists across rebinds and reloads, and row
     * colours are derived from it by id.
     */
    private Patient patient_select;
    private Button cancelView;
    private Button submitView;
    private RecyclerView patientListView;
    private MyAdapter myAdapter;
    /**
     * Backs the adapter. It is cleared and refilled in place on each successful load, so the
     * adapter keeps reading this same list object.
     */
    private List<Patient> patientList = new ArrayList<>();

    private OnConfirmListener onConfirmListener;


    public PatientChooseDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_patientchoose, container, false);
        cancelView = (Button) view.findViewById(R.id.dialog_cancel);
        submitView = (Button) view.findViewById(R.id.dialog_submit);
        patientListView = (RecyclerView) view.findViewById(R.id.dialog_rv);

        myAdapter = new MyAdapter();

        patientListView.setLayoutManager(new LinearLayoutManager(getContext()));
        patientListView.setAdapter(myAdapter);


        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.onClick(PatientChooseDialogFragment.this);
            }
        });


        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled before the callback, so a further tap cannot fire the
                // listener again before dismiss takes effect.
                submitView.setEnabled(false);
                cancelView.setEnabled(false);
                onConfirmListener.onConfirm(patient_select);
                dismiss();
            }
        });
        // The load runs on every onCreateView, so reopening the dialog fetches again. The list
        // stays empty until the response arrives.
        loadData();
        return view;
    }

    /**
     * 获取数据
     */
    private String url = "%s/note/api/v1/users/{uid}/patients";

    private void loadData() {
        // The cast requires the hosting activity to be a CBSActivity.
        CBSUserUIRequest request = new CBSUserUIRequest((CBSActivity) getActivity(), String.format(url, Global.getServerHost()));
        // The anonymous TypeToken subclass keeps the generic type List<Patient>, so GsonDecoder
        // can decode a JSON array into Patient objects.
        request.setDecoder(new GsonDecoder(new TypeToken<List<Patient>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Patient>>() {

            @Override
            public void onSuccess(List<Patient> entity) {

                // Clearing first makes a reload replace the rows instead of appending to them. An
                // empty response leaves the list empty, and the notify call then shows no rows.
                patientList.clear();

                if (entity.size() != 0) {
                    patientList.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure or exception the list keeps its previous contents and only a toast is
                // shown.
                Toast.show("获取数据失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    public int show(FragmentTransaction transaction, String tag) {
        // The buttons are fields set in onCreateView, so before the first view they are still
        // null. Only this overload re-enables them; show(FragmentManager, String) does not pass
        // through here.
        if (submitView != null) {
            submitView.setEnabled(true);
            cancelView.setEnabled(true);
        }
        return super.show(transaction, tag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialogFrame);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its width and height are set here to
        // MATCH_PARENT. MyDialogFrame, set in onCreate, supplies the rest of the window style.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(p);
    }


    public interface OnConfirmListener {
        void onConfirm(Patient patient);
    }

    /**
     * A raw RecyclerView.Adapter, so holders are cast by hand. getItemViewType passes each
     * patient's viewtype through, and onCreateViewHolder maps 0 to ContentHolder and every other
     * value to NoneHolder.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = PatientChooseDialogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_dialog_patientchoose, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = PatientChooseDialogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only rows with viewtype 0 are bound. NoneHolder rows show item_none as inflated.
            final Patient patient = patientList.get(position);
            if (patient.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) holder;

                // 设置单元格
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(patient.getPatientname());
                stringBuffer.append(" ");
                stringBuffer.append(patient.getSex() == 0 ? "女":"男");
                stringBuffer.append(" ");
                stringBuffer.append(patient.getAge() + "岁");
                contentHolder.infoView.setText(stringBuffer.toString());

                // Every branch sets both colours because holders are recycled and would otherwise
                // keep an earlier row's highlight.
                if (patient_select != null) {
                    if (patient_select.getId() == patient.getId()) {
                        contentHolder.infoView.setBackgroundColor(getResources().getColor(R.color.white));
                        contentHolder.infoView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                    } else {
                        contentHolder.infoView.setBackgroundColor(getResources().getColor(R.color.background_input));
                        contentHolder.infoView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
                    }
                } else {
                    contentHolder.infoView.setBackgroundColor(getResources().getColor(R.color.background_input));
                    contentHolder.infoView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
                }

                contentHolder.infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped row is coloured at once. notifyDataSetChanged then rebinds
                        // all rows, so the previously selected row goes back to the default
                        // colours.
                        patient_select = patient;

                        contentHolder.infoView.setBackgroundColor(getResources().getColor(R.color.white));
                        contentHolder.infoView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                        myAdapter.notifyDataSetChanged();
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return patientList.size();
        }


        @Override
        public int getItemViewType(int position) {
            // This must agree with the getViewtype check in onBindViewHolder, which casts to
            // ContentHolder only for 0.
            return patientList.get(position).getViewtype();
        }
    }


    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView infoView;

        public ContentHolder(View itemView) {
            super(itemView);
            infoView = (TextView) itemView.findViewById(R.id.item_dialog_info);
        }
    }

    private class NoneHolder extends RecyclerView.ViewHolder {
        //控件
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            //图标
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            descView = (TextView) itemView.findViewById(R.id.desc);

        }
    }
}

/*
 * Screen for creating or editing one dated note for a patient: free text, four horizontal strips
 * of pictures (the medicine strip also holds medicines), and a notification flag. On start,
 * loadData fetches the note when the id is positive, and showNote copies it into four
 * MedicineAndPic lists that four MedicineAdapter instances render, each with a trailing add cell.
 * Pictures picked through an add cell go into their list and into waitingList, which uploadPics
 * drains one item at a time, turning local paths into stored keys. Submit sends only once that
 * queue is empty, POSTing a new note or PUTing an existing one. finish() is overridden so that
 * leaving with changes, as judged by checkChange, asks first unless quit is set.
 */
package com.fenrilio.medicalnote.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.capture.CaptureModule;
import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.dialog.ConfirmDialogFragment;
import com.fenrilio.medicalnote.entry.Medicine;
import com.fenrilio.medicalnote.entry.MedicineAndPic;
import com.fenrilio.medicalnote.entry.Note;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.entry.Picture;
import com.fenrilio.medicalnote.utils.ProjectGlobal;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class NoteDetailActivity extends CBSActivity {
    @Override
    protected boolean enableGesture() {
        return false;
    }

    /**
     * Day of the note from the "date" extra, or 0 when the extra is absent; it fills the title and
     * is sent back as the timestamp form field on save.
     */
    private int date;
    /**
     * Server id of the note from the "subjectId" extra; 0 means a new note, so loadData skips the
     * fetch, showNote hides the delete button, and note stays null.
     */
    private int id;
    /**
     * Overlay started for delete, save and waiting-for-upload, and stopped on request failures and
     * by uploadPics when the queue empties; successful save and delete finish instead of stopping
     * it.
     */
    private LoadingFrameLayout loadingView;
    private FrameLayout deleteView;
    private TextView titleView;
    /**
     * The choose row and the patient row are shown one at a time by showUser, depending on whether
     * a patient is set.
     */
    private LinearLayout userChooseView;
    private LinearLayout userChangeView;
    private LinearLayout userView;
    private ImageView userAvatarView;
    private TextView userNameView;
    private TextView userSexView;
    private TextView userAgeView;
    private EditText noteInputView;
    /**
     * The four strips, each bound to one list and one adapter in onCreate.
     */
    private RecyclerView diagnosepicsView;
    private RecyclerView examinationpicsView;
    private RecyclerView medicinesView;
    private RecyclerView otherpicsView;
    private CheckBox isnotificationView;
    private Button submitButton;

    /**
     * The %s slot takes the server host and the %d slot the note id; the {uid} text is left as it
     * is in the string given to CBSUserUIRequest.
     */
    private final String noteUrl = "%s/note/api/v1/users/{uid}/notes/%d";
    private final String noteAddUrl = "%s/note/api/v1/users/{uid}/notes";
    private final String patientUrl = "%s/note/api/v1/users/{uid}/patients/%d";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);
        // getIntExtra falls back to 0, so a missing id extra opens the screen as a new note.
        date = getIntent().getIntExtra("date", 0);
        id = getIntent().getIntExtra("subjectId", 0);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.note_detail_title);
        deleteView = (FrameLayout) findViewById(R.id.note_detail_delete);
        loadingView = (LoadingFrameLayout) findViewById(R.id.note_detail_loading);
        userChooseView = (LinearLayout) findViewById(R.id.note_detail_user_choose);
        userView = (LinearLayout) findViewById(R.id.note_detail_user);
        userChangeView = (LinearLayout) findViewById(R.id.note_detail_user_change);
        userAvatarView = (ImageView) findViewById(R.id.note_detail_user_avatar);
        userNameView = (TextView) findViewById(R.id.note_detail_user_name);
        userSexView = (TextView) findViewById(R.id.note_detail_user_sex);
        userAgeView = (TextView) findViewById(R.id.note_detail_user_age);
        noteInputView = (EditText) findViewById(R.id.note_detail_content);
        diagnosepicsView = (RecyclerView) findViewById(R.id.note_detail_diagnosepics);
        examinationpicsView = (RecyclerView) findViewById(R.id.note_detail_examinationpics);
        medicinesView = (RecyclerView) findViewById(R.id.note_detail_medicines);
        otherpicsView = (RecyclerView) findViewById(R.id.note_detail_otherpics);
        isnotificationView = (CheckBox) findViewById(R.id.note_detail_isnotification);
        submitButton = (Button) findViewById(R.id.note_detail_submit);

        titleView.setText(F.Date.format(date, "yyyy年MM月dd日"));

        // Delete asks for confirmation first; the request only goes out from onConfirm.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.setTitle("提示");
                dialogFragment.setContent("是否确认删除当前笔记?");
                dialogFragment.setCancel(true);
                dialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(CBSDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        // Loading starts before the request and is stopped only on failure,
                        // because success leaves the screen.
                        loadingView.startLoading();
                        String url = String.format(noteUrl, Global.getServerHost(), id);
                        Request request = new CBSUserUIRequest(NoteDetailActivity.this, url);
                        // Sets the request method to DELETE on the same note URL used for fetch
                        // and update.
                        request.delete();
                        request.setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                Toast.show("笔记已删除");
                                // quit must be set before finish(), otherwise the override could
                                // see changes and show the discard prompt over a note that no
                                // longer exists.
                                quit = true;
                                finish();
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                loadingView.stopLoading();
                                Toast.show("笔记删除失败");
                            }

                            @Override
                            public void onException(Request request, Exception e) {
                                // Unlike onFailure, this path also lets the base handler see the
                                // exception before the UI is reset.
                                super.onException(request, e);
                                loadingView.stopLoading();
                                Toast.show("笔记删除失败");
                            }
                        });
                        Global.getHttpClient().send(request);
                    }
                });
                dialogFragment.show(getSupportFragmentManager(), "note_detail_notify");
            }
        });

        userChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseUser();
            }
        });

        // Reachable only while userView is visible, which showUser allows only when patient is
        // non-null, so patient.getId() has a patient to read.
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //编辑就诊人档案信息
                Intent intent = new Intent(NoteDetailActivity.this, PatientEditActivity.class);
                intent.putExtra("patientid", patient.getId());
                // The result code for this request is ignored later; onActivityResult reloads the
                // patient for any outcome.
                startActivityForResult(intent, Result_Patient_Change);
            }
        });

        userChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseUser();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A patient is required before anything else is checked or sent.
                if (patient == null) {
                    Toast.show("请选择用户");
                    return;
                }
                final String input = noteInputView.getText().toString();
                // Saving is refused while any picture is still queued; the loading overlay stays
                // up until uploadPics empties the queue, but the save is not started again by
                // itself, so the user has to press submit once more.
                if (waitingList.size() > 0) {
                    loadingView.startLoading();
                    Toast.show("图片上传中,请稍候");
                } else {
                    //向服务器保存数据
                    loadingView.startLoading();
                    String url;
                    // The choice between create and update follows note, not id; note is non-null
                    // only after loadData succeeded for a positive id.
                    if (note == null) {
                        url = String.format(noteAddUrl, Global.getServerHost());
                    } else {
                        url = String.format(noteUrl, Global.getServerHost(), id);
                    }
                    // Only pictures that already carry a url are sent, so a picture whose upload
                    // failed is left out; for example three diagnose pictures with one failed
                    // upload send two urls.
                    List<String> diagnosepics = new ArrayList<>();
                    for (MedicineAndPic medicineAPic : diagnoseList) {
                        if (medicineAPic.getPicture() != null && medicineAPic.getPicture().getUrl() != null) {
                            diagnosepics.add(medicineAPic.getPicture().getUrl());
                        }
                    }
                    List<String> examinationpics = new ArrayList<>();
                    for (MedicineAndPic medicineAPic : examinationList) {
                        if (medicineAPic.getPicture() != null && medicineAPic.getPicture().getUrl() != null) {
                            examinationpics.add(medicineAPic.getPicture().getUrl());
                        }
                    }
                    // Medicine entries are sent by id as strings, while the picture entries of the
                    // same strip go separately into medicinepics below.
                    List<String> medicines = new ArrayList<>();
                    for (MedicineAndPic medicineAPic : medicineList) {
                        if (medicineAPic.getDataType() == MedicineAndPic.Medicine) {
                            medicines.add("" + medicineAPic.getMedicine().getId());
                        }
                    }
                    List<String> medicinepics = new ArrayList<>();
                    for (MedicineAndPic medicineAndPic : medicineList) {
                        // Picture entries of the medicine strip are told apart from medicines by
                        // data type, since both share medicineList.
                        if (medicineAndPic.getDataType() == MedicineAndPic.MedicinePic && medicineAndPic.getPicture() != null) {
                            if (medicineAndPic.getPicture().getUrl() != null) {
                                medicinepics.add(medicineAndPic.getPicture().getUrl());
                            }
                        }
                    }
                    List<String> otherpics = new ArrayList<>();
                    for (MedicineAndPic medicineAndPic : otherList) {
                        if (medicineAndPic.getPicture() != null && medicineAndPic.getPicture().getUrl() != null) {
                            otherpics.add(medicineAndPic.getPicture().getUrl());
                        }
                    }
                    // Each list is sent as one form field; isnotification becomes "1" or "0" from
                    // the checkbox and timestamp is the date extra.
                    RequestBody requestBody = new FormEncodingBuilder().add("patientid", "" + patient.getId()).add("content", input).add("diagnosepics", F.getGson().toJson(diagnosepics)).add("examinationpics", F.getGson().toJson(examinationpics)).add("medicines", F.getGson().toJson(medicines)).add("medicinepics", F.getGson().toJson(medicinepics)).add("otherpics", F.getGson().toJson(otherpics)).add("isnotification", isnotificationView.isChecked() ? "1" : "0").add("timestamp", "" + date).build();
                    Request request = new CBSUserUIRequest(NoteDetailActivity.this, url);
                    // POST to the collection URL creates; PUT to the note URL replaces the
                    // existing note.
                    if (note == null) {
                        request.post(requestBody);
                    } else {
                        request.put(requestBody);
                    }
                    request.setResponseHandler(new SimpleResponseHandler() {
                        @Override
                        public void onSuccess(Object entity) {
                            if (note == null) {
                                Toast.show("笔记保存成功");
                            } else {
                                Toast.show("笔记保存成功");
                            }
                            // Set before finish() so the unsaved-changes check is skipped after a
                            // successful save.
                            quit = true;
                            finish();
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            loadingView.stopLoading();
                            if (note == null) {
                                Toast.show("笔记保存失败,请稍后再试");
                            } else {
                                Toast.show("笔记保存失败,请稍后再试");
                            }
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            loadingView.stopLoading();
                            if (note == null) {
                                Toast.show("笔记保存失败,请稍后再试");
                            } else {
                                Toast.show("笔记保存失败,请稍后再试");
                            }
                        }
                    });
                    Global.getHttpClient().send(request);
                }
            }
        });

        // All four strips scroll horizontally and use the same adapter class with a different data
        // type.
        diagnosepicsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        examinationpicsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        medicinesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        otherpicsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Each adapter keeps the very list object passed here, so later changes to these lists
        // need a notifyDataSetChanged on the matching adapter to show up.
        diagnoseAdapter = new MedicineAdapter(diagnoseList, MedicineAndPic.Diagnose);
        examinationAdapter = new MedicineAdapter(examinationList, MedicineAndPic.Examination);
        medicineAdapter = new MedicineAdapter(medicineList, MedicineAndPic.Medicine);
        otherAdapter = new MedicineAdapter(otherList, MedicineAndPic.Other);
        diagnosepicsView.setAdapter(diagnoseAdapter);
        examinationpicsView.setAdapter(examinationAdapter);
        medicinesView.setAdapter(medicineAdapter);
        otherpicsView.setAdapter(otherAdapter);

        //获取笔记信息
        loadData();
    }

    /**
     * For a positive id the note is fetched and decoded into Note before showNote runs; otherwise
     * showNote runs at once with no note.
     */
    private void loadData() {
        if (id <= 0) {
            showNote();
        } else {
            String url = String.format(noteUrl, Global.getServerHost(), id);
            Request request = new CBSUserUIRequest(this, url);
            request.setDecoder(new GsonDecoder(Note.class));
            request.setResponseHandler(new SimpleResponseHandler<Note>() {
                @Override
                public void onSuccess(Note entity) {
                    // note must be assigned before showNote, which reads it in its non-zero id
                    // branch.
                    note = entity;
                    showNote();
                }

                @Override
                public void onFailure(int code, String message) {
                    Toast.show("获取笔记失败,请稍后再试");
                    // quit is set so the failed load closes the screen without the discard prompt.
                    quit = true;
                    finish();
                }

                @Override
                public void onException(Request request, Exception e) {
                    super.onException(request, e);
                    Toast.show("获取笔记失败,请稍后再试");
                    quit = true;
                    finish();
                }
            });
            Global.getHttpClient().send(request);
        }
    }

    /**
     * Fills the form from note for an existing note; a new note keeps the empty lists and only
     * gets its buttons and patient row set.
     */
    private void showNote() {
        if (id == 0) {
            deleteView.setVisibility(View.GONE);
            submitButton.setText("保存");
        } else {
            deleteView.setVisibility(View.VISIBLE);
            submitButton.setText("保存");
            patient = note.getPatient();
            noteInputView.setText(note.getContent());
            // Each list is cleared first so a repeated call does not duplicate entries.
            diagnoseList.clear();
            for (Picture picture : note.getDiagnosepics()) {
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setPicture(picture);
                medicineAPic.setDataType(MedicineAndPic.Diagnose);
                diagnoseList.add(medicineAPic);
            }
            examinationList.clear();
            for (Picture picture : note.getExaminationpics()) {
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setPicture(picture);
                medicineAPic.setDataType(MedicineAndPic.Examination);
                examinationList.add(medicineAPic);
            }
            otherList.clear();
            for (Picture picture : note.getOtherpics()) {
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setPicture(picture);
                medicineAPic.setDataType(MedicineAndPic.Other);
                otherList.add(medicineAPic);
            }
            // medicineList gets the note's medicine pictures first and its medicines after, which
            // is the order the strip shows them in.
            medicineList.clear();
            for (Picture picture : note.getMedicinepics()) {
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setPicture(picture);
                medicineAPic.setDataType(MedicineAndPic.MedicinePic);
                medicineList.add(medicineAPic);
            }
            for (Medicine medicine : note.getMedicines()) {
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setMedicine(medicine);
                medicineAPic.setDataType(MedicineAndPic.Medicine);
                medicineList.add(medicineAPic);
            }
            diagnoseAdapter.notifyDataSetChanged();
            examinationAdapter.notifyDataSetChanged();
            medicineAdapter.notifyDataSetChanged();
            otherAdapter.notifyDataSetChanged();
            // Any non-zero isnotification checks the box.
            isnotificationView.setChecked(note.getIsnotification() != 0);
        }
        // Runs for both new and existing notes so the patient row matches patient.
        showUser();
    }

    /**
     * Switches between the choose prompt and the filled patient row based on patient alone.
     */
    private void showUser() {
        if (patient == null) {
            userChooseView.setVisibility(View.VISIBLE);
            userView.setVisibility(View.GONE);
        } else {
            // The avatar is loaded through QiniuPath.getQiniuPath, cropped to a circle, and
            // replaced by the default avatar drawable if loading fails.
            Glide.with(this).load(QiniuPath.getQiniuPath(patient.getAvatar())).transform(new GlideCircleTransform(this)).error(R.drawable.cbs_user_defaultavatar).into(userAvatarView);
            userChooseView.setVisibility(View.GONE);
            userView.setVisibility(View.VISIBLE);
            userNameView.setText(patient.getPatientname());
            // Sex 0 shows the first label and every other value shows the second.
            userSexView.setText(patient.getSex() == 0 ? "女" : "男");
            // Age is shown with a unit suffix appended to the number.
            userAgeView.setText(patient.getAge() + "岁");
        }
    }

    private void chooseUser() {
        // The picked patient comes back in onActivityResult under request code Result_Patient.
        Intent intent = new Intent(this, PatientSearchActivity.class);
        startActivityForResult(intent, Result_Patient);
    }

    //加载某个用户的数据
    private void loadUser() {
        // Re-fetches the current patient by id, used after the edit screen returns so the row
        // shows the edited data.
        String url = String.format(patientUrl, Global.getServerHost(), patient.getId());
        Request request = new CBSUserUIRequest(this, url);
        request.setDecoder(new GsonDecoder(Patient.class));
        request.setResponseHandler(new SimpleResponseHandler<Patient>() {
            @Override
            public void onSuccess(Patient entity) {
                // The fetched patient replaces the old object and the row is redrawn.
                patient = entity;
                showUser();
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Request codes that onActivityResult uses to tell the patient picker, patient edit and
     * medicine search results apart.
     */
    private final int Result_Patient = 0;
    private final int Result_Patient_Change = 1;
    private final int Result_Pics_Diagnose = 2;
    private final int Result_Pics_Examination = 3;
    private final int Result_Pics_Medicine = 4;
    private final int Result_Pics_Other = 5;
    private final int Result_Medicine = 6;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the result code, so the patient is reloaded even when the edit screen
        // returns without RESULT_OK.
        if (requestCode == Result_Patient_Change) {
            loadUser();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == Result_Patient) {
                // The picked patient arrives as a string under the "medicine" extra and is parsed
                // into a Patient that replaces the current one.
                String result = data.getStringExtra("medicine");
                Patient patient = F.getGson().fromJson(result, Patient.class);
                this.patient = patient;
                showUser();
            } else if (requestCode == Result_Medicine) {
                // The picked medicine is appended at the end of medicineList, after any pictures
                // and medicines already there, and never enters the upload queue.
                String result = data.getStringExtra("medicine");
                Medicine medicine = F.getGson().fromJson(result, Medicine.class);
                MedicineAndPic medicineAPic = new MedicineAndPic();
                medicineAPic.setMedicine(medicine);
                medicineAPic.setDataType(MedicineAndPic.Medicine);
                medicineList.add(medicineAPic);
                medicineAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stays null for a new note and is set only by a successful loadData; it drives the
     * create-or-update choice, the showNote fill and the checkChange comparison.
     */
    private Note note;
    private Patient patient;
    /**
     * Store used by uploadPics for every picture upload.
     */
    private final StoreService storeService = ProjectGlobal.getStoreService();
    private MedicineAdapter diagnoseAdapter;
    private MedicineAdapter examinationAdapter;
    private MedicineAdapter medicineAdapter;
    private MedicineAdapter otherAdapter;
    /**
     * One list per strip; the adapters show these items followed by one add cell.
     */
    private List<MedicineAndPic> diagnoseList = new ArrayList<>();
    private List<MedicineAndPic> examinationList = new ArrayList<>();
    private List<MedicineAndPic> medicineList = new ArrayList<>();
    private List<MedicineAndPic> otherList = new ArrayList<>();
    /**
     * Items waiting for upload, first in first out; the head stays in the queue while it uploads
     * and is polled only when its upload reports back.
     */
    private Queue<MedicineAndPic> waitingList = new LinkedBlockingQueue<>();
    /**
     * True while the head of waitingList is uploading, so a new capture does not start it again.
     */
    private boolean uploading;

    /**
     * Shows a list followed by one extra add cell, so a list of 3 items gives 4 rows, and position
     * 3 is the add cell.
     */
    private class MedicineAdapter extends RecyclerView.Adapter {
        /**
         * The same list object the activity edits, not a copy.
         */
        private List<MedicineAndPic> dataSource;
        private int dataType;

        public MedicineAdapter(List<MedicineAndPic> dataSource, int dataType) {
            this.dataSource = dataSource;
            this.dataType = dataType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                View view = getLayoutInflater().inflate(R.layout.item_note_detail_add, parent, false);
                holder = new AddHolder(view, dataType);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_note_detail_medicine, parent, false);
                holder = new MedicineHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The add cell needs no binding, because its strip type is fixed when its holder is
            // built.
            if (getItemViewType(position) == 0) {
                final MedicineAndPic medicineAPic = dataSource.get(position);
                final MedicineHolder medicineHolder = (MedicineHolder) holder;
                if (medicineAPic.getDataType() == MedicineAndPic.Medicine) {
                    medicineHolder.picView.setVisibility(View.GONE);
                    medicineHolder.medicineView.setVisibility(View.VISIBLE);
                    String name;
                    // Name rule: an empty trade name uses the common name, an empty common name
                    // uses the trade name, equal names show once, and otherwise both are joined,
                    // so trade "A" and common "B" show "A-B".
                    if (medicineAPic.getMedicine().getTrade_name() == null || medicineAPic.getMedicine().getTrade_name().equals("")) {
                        name = medicineAPic.getMedicine().getCommon_name();
                    } else if (medicineAPic.getMedicine().getCommon_name() == null || medicineAPic.getMedicine().getCommon_name().equals("")) {
                        name = medicineAPic.getMedicine().getTrade_name();
                    } else {
                        if (medicineAPic.getMedicine().getTrade_name().equals(medicineAPic.getMedicine().getCommon_name())) {
                            name = medicineAPic.getMedicine().getTrade_name();
                        } else {
                            name = medicineAPic.getMedicine().getTrade_name() + "-" + medicineAPic.getMedicine().getCommon_name();
                        }
                    }
                    medicineHolder.medicineNameView.setText(name);
                } else {
                    medicineHolder.picView.setVisibility(View.VISIBLE);
                    medicineHolder.medicineView.setVisibility(View.GONE);
                    // Before upload the picture loads from its local file path; after upload
                    // isLocal is false and it loads from the stored key passed through
                    // QiniuPath.getQiniuPath.
                    if (medicineAPic.isLocal()) {
                        Glide.with(NoteDetailActivity.this).load(medicineAPic.getLocalPath()).into(medicineHolder.picView);
                    } else {
                        Glide.with(NoteDetailActivity.this).load(QiniuPath.getQiniuPath(medicineAPic.getPicture().getUrl())).into(medicineHolder.picView);
                    }
                }
                // Both the row and its delete button carry the item, which is how itemClick and
                // deleteClick find what was tapped.
                medicineHolder.itemView.setTag(medicineAPic);
                medicineHolder.deleteView.setTag(medicineAPic);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The only position equal to the list size is the trailing add cell.
            return position == dataSource.size() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // One more than the list for the add cell, so an empty list still shows it.
            return dataSource.size() + 1;
        }
    }

    /**
     * Add cell that starts a pick for its strip type; the -1 default never acts.
     */
    private class AddHolder extends RecyclerView.ViewHolder {
        private int type = -1;

        public AddHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AddHolder.this.type != -1) {
                        // The medicine strip offers a choice between picking a medicine and adding
                        // pictures; the other strips go straight to picture capture.
                        if (AddHolder.this.type == MedicineAndPic.Medicine) {
                            //如果是药品就选择图或者药
                            AlertDialog alertDialog = new AlertDialog.Builder(NoteDetailActivity.this).setTitle("选择图片来源").setItems(new String[]{"药品", "图片"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 opens the medicine search, whose result comes back
                                    // under Result_Medicine; item 1 captures pictures.
                                    if (which == 0) {
                                        Intent intent = new Intent(NoteDetailActivity.this, MedicineSearchAndselectActivity.class);
                                        startActivityForResult(intent, Result_Medicine);
                                    } else if (which == 1) {
                                        dialog.dismiss();
                                        // Several pictures can come back at once, handled in the
                                        // callback below rather than in onActivityResult.
                                        CaptureModule.captureMulti(NoteDetailActivity.this, 99, new CBSSimpleActivityResultHandler() {
                                            @Override
                                            public void onCancel(int requestCode, Intent data) {

                                            }

                                            @Override
                                            public void onSuccess(int requestCode, Intent data) {
                                                //保存本地图片路径并加入上传队列
                                                ArrayList<Uri> paths = data.getParcelableArrayListExtra("result");
                                                // Each returned Uri becomes a local medicine-picture
                                                // item, added both to the strip and to the upload
                                                // queue in the same order.
                                                for (Uri uri : paths) {
                                                    MedicineAndPic medicineAndPic = new MedicineAndPic();
                                                    medicineAndPic.setDataType(MedicineAndPic.MedicinePic);
                                                    medicineAndPic.setLocal(true);
                                                    medicineAndPic.setLocalPath(uri.getPath());
                                                    medicineList.add(medicineAndPic);
                                                    waitingList.offer(medicineAndPic);
                                                }
                                                medicineAdapter.notifyDataSetChanged();
                                                // Starts the queue if nothing is uploading; if an
                                                // upload is running, the new items wait behind it.
                                                uploadPics();
                                            }
                                        });
                                    }
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            }).create();
                            alertDialog.show();
                        } else {
                            CaptureModule.captureMulti(NoteDetailActivity.this, 99, new CBSSimpleActivityResultHandler() {
                                @Override
                                public void onCancel(int requestCode, Intent data) {

                                }

                                @Override
                                public void onSuccess(int requestCode, Intent data) {
                                    //保存本地图片路径并加入上传队列
                                    ArrayList<Uri> paths = data.getParcelableArrayListExtra("result");
                                    // Every captured picture is marked local with its file path
                                    // until its upload succeeds.
                                    for (Uri uri : paths) {
                                        MedicineAndPic medicineAndPic = new MedicineAndPic();
                                        medicineAndPic.setLocal(true);
                                        medicineAndPic.setLocalPath(uri.getPath());
                                        // The add cell's type decides both the data type and which
                                        // list the item joins.
                                        if (AddHolder.this.type == MedicineAndPic.Diagnose) {
                                            medicineAndPic.setDataType(MedicineAndPic.Diagnose);
                                            diagnoseList.add(medicineAndPic);
                                        } else if (AddHolder.this.type == MedicineAndPic.Examination) {
                                            medicineAndPic.setDataType(MedicineAndPic.Examination);
                                            examinationList.add(medicineAndPic);
                                        } else if (AddHolder.this.type == MedicineAndPic.Other) {
                                            medicineAndPic.setDataType(MedicineAndPic.Other);
                                            otherList.add(medicineAndPic);
                                        }
                                        // Queued whatever its strip, so a single queue serves all
                                        // four strips in capture order.
                                        waitingList.offer(medicineAndPic);
                                    }
                                    // Only the adapter of the touched strip is refreshed.
                                    if (AddHolder.this.type == MedicineAndPic.Diagnose) {
                                        diagnoseAdapter.notifyDataSetChanged();
                                    } else if (AddHolder.this.type == MedicineAndPic.Examination) {
                                        examinationAdapter.notifyDataSetChanged();
                                    } else if (AddHolder.this.type == MedicineAndPic.Other) {
                                        otherAdapter.notifyDataSetChanged();
                                    }
                                    uploadPics();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Item row that can show either a medicine name or a picture; both listeners are shared
     * activity fields that read the item from the view tag.
     */
    private class MedicineHolder extends RecyclerView.ViewHolder {
        public LinearLayout medicineView;
        public TextView medicineNameView;
        public ImageView picView;
        public FrameLayout deleteView;

        public MedicineHolder(View itemView) {
            super(itemView);
            medicineView = (LinearLayout) itemView.findViewById(R.id.item_note_detail_medicine);
            medicineNameView = (TextView) itemView.findViewById(R.id.item_note_detail_medicine_name);
            picView = (ImageView) itemView.findViewById(R.id.item_note_detail_pic);
            deleteView = (FrameLayout) itemView.findViewById(R.id.item_note_detail_delete);
            itemView.setOnClickListener(itemClick);
            deleteView.setOnClickListener(deleteClick);
        }
    }

    /**
     * Uploads queued pictures one at a time: it starts the head, and each completion polls that
     * head and calls back here for the next, until an empty queue stops the loading overlay.
     */
    private void uploadPics() {
        if (waitingList.size() == 0) {
            loadingView.stopLoading();
        } else {
            final MedicineAndPic medicineAndPic = waitingList.peek();
            // uploading blocks a second start while the head is in flight, so captures that arrive
            // mid-upload only join the queue.
            if (!uploading && medicineAndPic != null && medicineAndPic.isLocal() && medicineAndPic.getLocalPath() != null) {
                File file = new File(medicineAndPic.getLocalPath());
                // The folder-like operation name passed to the store follows the item's data type.
                String operation = "";
                if (medicineAndPic.getDataType() == MedicineAndPic.Diagnose) {
                    operation = "diagnose";
                } else if (medicineAndPic.getDataType() == MedicineAndPic.Examination) {
                    operation = "examination";
                } else if (medicineAndPic.getDataType() == MedicineAndPic.MedicinePic) {
                    operation = "medicine";
                } else if (medicineAndPic.getDataType() == MedicineAndPic.Other) {
                    operation = "other";
                }
                // Set before calling upload so that any call back into uploadPics during the
                // upload does not start the same head again.
                uploading = true;
                storeService.upload("note", operation, null, file, new StoreServiceHandler() {
                    @Override
                    public void onSuccess(String id, String key, String result) {
                        // The stored key becomes the picture url, which is what submit collects;
                        // clearing isLocal makes the strip load it remotely.
                        medicineAndPic.setLocal(false);
                        Picture picture = new Picture();
                        picture.setUrl(key);
                        medicineAndPic.setPicture(picture);
                        uploading = false;
                        // The head is removed only now, after its upload has finished.
                        waitingList.poll();
                        uploadPics();
                    }

                    @Override
                    public void onException(String id, String key, Exception e) {
                        // The picture keeps no url, so it is left out of the saved note.
                        Toast.show("图片上传失败");
                        uploading = false;
                        // A failed item is still removed so the queue moves on to the next
                        // picture.
                        waitingList.poll();
                        uploadPics();
                    }

                    @Override
                    public void onProgress(String id, String key, double percent) {

                    }
                });
            }
        }
    }

    /**
     * A tapped medicine opens its detail screen; a tapped picture opens the viewer with the
     * pictures of its strip and its index in them.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                MedicineAndPic medicineAPic = (MedicineAndPic) v.getTag();
                if (medicineAPic.getDataType() == MedicineAndPic.Medicine) {
                    Intent intent = new Intent(NoteDetailActivity.this, MedicineDetailActivity.class);
                    intent.putExtra("medicineid", medicineAPic.getMedicine().getId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NoteDetailActivity.this, NotePicsActivity.class);
                    if (medicineAPic.getDataType() == MedicineAndPic.Diagnose) {
                        intent.putExtra("pics", F.getGson().toJson(diagnoseList));
                        intent.putExtra("position", diagnoseList.indexOf(medicineAPic));
                        startActivity(intent);
                    } else if (medicineAPic.getDataType() == MedicineAndPic.Examination) {
                        intent.putExtra("pics", F.getGson().toJson(examinationList));
                        intent.putExtra("position", examinationList.indexOf(medicineAPic));
                        startActivity(intent);
                    } else if (medicineAPic.getDataType() == MedicineAndPic.MedicinePic) {
                        // The medicine strip mixes pictures and medicines, so the pictures are
                        // filtered out first; for [picA, picB, med, picD] the viewer gets [A, B,
                        // D] and picD has index 2.
                        List<MedicineAndPic> medicinePics = new ArrayList<>();
                        for (MedicineAndPic m : medicineList) {
                            if (m.getDataType() == MedicineAndPic.MedicinePic) {
                                medicinePics.add(m);
                            }
                        }
                        intent.putExtra("pics", F.getGson().toJson(medicinePics));
                        intent.putExtra("position", medicinePics.indexOf(medicineAPic));
                        startActivity(intent);
                    } else if (medicineAPic.getDataType() == MedicineAndPic.Other) {
                        intent.putExtra("pics", F.getGson().toJson(otherList));
                        intent.putExtra("position", otherList.indexOf(medicineAPic));
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Every delete is confirmed first; the item is then removed from its strip list and, unless it
     * is the queue head, from the upload queue.
     */
    private View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                final MedicineAndPic medicineAPic = (MedicineAndPic) v.getTag();
                if (medicineAPic.getDataType() == MedicineAndPic.Medicine) {
                    ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setCancel(true);
                    confirmDialogFragment.setTitle("提示");
                    confirmDialogFragment.setContent("是否确定删除这条药品使用?");
                    confirmDialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirm(CBSDialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                            medicineList.remove(medicineAPic);
                            // The head may be mid-upload and its callback will poll it; removing
                            // it here would make that later poll drop the next, not yet uploaded,
                            // item.
                            if (waitingList.peek() != medicineAPic) {
                                waitingList.remove(medicineAPic);
                            }
                            medicineAdapter.notifyDataSetChanged();
                        }
                    });
                    confirmDialogFragment.show(getSupportFragmentManager(), "note_detail_notify");
                } else {
                    // The prompt text follows the picture's data type; an unknown type would get
                    // an empty message.
                    String content = "";
                    if (medicineAPic.getDataType() == MedicineAndPic.Diagnose) {
                        content = "确定删除这条情况记录?";
                    } else if (medicineAPic.getDataType() == MedicineAndPic.Examination) {
                        content = "确定删除这条检查报告?";
                    } else if (medicineAPic.getDataType() == MedicineAndPic.MedicinePic) {
                        content = "确定删除这条药品使用?";
                    } else if (medicineAPic.getDataType() == MedicineAndPic.Other) {
                        content = "确定删除这条其他?";
                    }
                    // 确定对话
                    ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setCancel(true);
                    confirmDialogFragment.setTitle("提示");
                    confirmDialogFragment.setContent(content);
                    confirmDialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirm(CBSDialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                            // The same removal rule as for medicines, applied to whichever list
                            // matches the data type.
                            if (medicineAPic.getDataType() == MedicineAndPic.Diagnose) {
                                diagnoseList.remove(medicineAPic);
                                if (waitingList.peek() != medicineAPic) {
                                    waitingList.remove(medicineAPic);
                                }
                                diagnoseAdapter.notifyDataSetChanged();
                            } else if (medicineAPic.getDataType() == MedicineAndPic.Examination) {
                                examinationList.remove(medicineAPic);
                                if (waitingList.peek() != medicineAPic) {
                                    waitingList.remove(medicineAPic);
                                }
                                examinationAdapter.notifyDataSetChanged();
                            } else if (medicineAPic.getDataType() == MedicineAndPic.MedicinePic) {
                                medicineList.remove(medicineAPic);
                                if (waitingList.peek() != medicineAPic) {
                                    waitingList.remove(medicineAPic);
                                }
                                medicineAdapter.notifyDataSetChanged();
                            } else if (medicineAPic.getDataType() == MedicineAndPic.Other) {
                                otherList.remove(medicineAPic);
                                if (waitingList.peek() != medicineAPic) {
                                    waitingList.remove(medicineAPic);
                                }
                                otherAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    confirmDialogFragment.show(getSupportFragmentManager(), "note_detail_notify");
                }
            }
        }
    };

    /**
     * For a new note, any entered data counts as a change; for an existing note, each field is
     * compared with the loaded note.
     */
    private boolean checkChange() {
        String input = noteInputView.getText().toString();
        if (note == null) {
            // For example an empty form with only the notification box ticked still counts as
            // changed.
            if (patient != null || (input != null && !input.equals("")) || diagnoseList.size() > 0 || examinationList.size() > 0 || medicineList.size() > 0 || otherList.size() > 0 || isnotificationView.isChecked()) {
                return true;
            } else {
                return false;
            }
        } else {
            int i = isnotificationView.isChecked() ? 1 : 0;
            // A null patient counts as unchanged, and the patient is compared by id with the
            // note's patient id, not with the patient object.
            if ((patient == null || patient.getId() == note.getPatientid()) && note.getContent().equals(input) && i == note.getIsnotification() && !checkDiagnose() && !checkExamination() && !checkMedicine() && !checkOther()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Changed when the counts differ or when any current picture is not among the note's pictures;
     * the order of the pictures does not matter.
     */
    private boolean checkDiagnose() {
        if (diagnoseList.size() != note.getDiagnosepics().size()) {
            return true;
        } else {
            int i = 0;
            for (MedicineAndPic medicineAPic : diagnoseList) {
                Picture picture = medicineAPic.getPicture();
                // Containment uses Picture's own equality; a new local item has no picture yet, so
                // it fails here and ends the loop.
                if (note.getDiagnosepics().contains(picture)) {
                    i++;
                } else {
                    break;
                }
            }
            // With the sizes already equal, this holds only if every item matched; for note [a, b]
            // and list [b, a], i reaches 2 and the strip counts as unchanged.
            if (i == diagnoseList.size() && i == note.getDiagnosepics().size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Same comparison as checkDiagnose, for the examination pictures.
     */
    private boolean checkExamination() {
        if (examinationList.size() != note.getExaminationpics().size()) {
            return true;
        } else {
            int i = 0;
            for (MedicineAndPic medicineAPic : examinationList) {
                Picture picture = medicineAPic.getPicture();
                if (note.getExaminationpics().contains(picture)) {
                    i++;
                } else {
                    break;
                }
            }
            if (i == examinationList.size() && i == note.getExaminationpics().size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The medicine strip is compared against the note's pictures and medicines together: i counts
     * matched pictures and j matched medicines.
     */
    private boolean checkMedicine() {
        // For example a note with 2 pictures and 1 medicine expects exactly 3 items before any
        // matching is done.
        if (medicineList.size() != note.getMedicinepics().size() + note.getMedicines().size()) {
            return true;
        } else {
            int i = 0;
            int j = 0;
            for (MedicineAndPic medicineAPic : medicineList) {
                if (medicineAPic.getDataType() == MedicineAndPic.Medicine) {
                    Medicine medicine = medicineAPic.getMedicine();
                    // Containment uses Medicine's own equality; the first miss stops the loop and
                    // leaves the totals short.
                    if (note.getMedicines().contains(medicine)) {
                        j++;
                    } else {
                        break;
                    }
                } else if (medicineAPic.getDataType() == MedicineAndPic.MedicinePic) {
                    Picture picture = medicineAPic.getPicture();
                    if (note.getMedicinepics().contains(picture)) {
                        i++;
                    } else {
                        break;
                    }
                }
            }
            // All three must hold, so swapping a medicine for a picture keeps the total at 3 but
            // fails the per-kind counts.
            if ((i + j) == medicineList.size() && i == note.getMedicinepics().size() && j == note.getMedicines().size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Same comparison as checkDiagnose, for the other pictures.
     */
    private boolean checkOther() {
        if (otherList.size() != note.getOtherpics().size()) {
            return true;
        } else {
            int i = 0;
            for (MedicineAndPic medicineAPic : otherList) {
                Picture picture = medicineAPic.getPicture();
                if (note.getOtherpics().contains(picture)) {
                    i++;
                } else {
                    break;
                }
            }
            if (i == otherList.size() && i == note.getOtherpics().size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Set when leaving should skip the discard prompt: after a save, a delete, a failed load, or
     * a confirmed discard.
     */
    private boolean quit = false;

    /**
     * Every finish() passes through here, including the back arrow. If there
     * are unsaved changes and quit is unset, a prompt asks first. Confirming sets quit, empties
     * the upload queue and calls finish() again, which then goes straight to super.finish().
     */
    @Override
    public void finish() {
        // 当退出时,如果数据发生变化就询问
        if (checkChange() && !quit) {
            // The prompt text is the same for a new note and an existing one.
            String content;
            if (note != null) {
                content = "是否放弃保存笔记?";
            } else {
                content = "是否放弃保存笔记?";
            }
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setTitle("提示");
            confirmDialogFragment.setContent(content);
            // Cancelling only closes the prompt and stays on the screen with the edits kept.
            confirmDialogFragment.setOnCancelClickListener(new CBSDialogFragment.DialogFragmentClickListener() {
                @Override
                public void onClick(CBSDialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                }
            });
            confirmDialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(CBSDialogFragment dialogFragment) {
                    // quit is set before calling finish() again so the second pass goes straight
                    // to super.finish().
                    quit = true;
                    // Clearing the queue stops any further upload from starting; an upload already
                    // running still reports back and polls the now empty queue.
                    waitingList.clear();
                    finish();
                }
            });
            // The prompt can also be dismissed without choosing, which leaves the screen open like
            // cancel.
            confirmDialogFragment.setCancel(true);
            confirmDialogFragment.show(getSupportFragmentManager(), "note_detail_notify");
        } else {
            // Reached when nothing changed or quit is set, and the only place that really closes
            // the activity.
            super.finish();
        }
    }
}

/*
 * Lets the user create a patient record, or edit or delete an existing one. Without a "patientid"
 * extra the screen is in add mode, and submit POSTs the form to the patient collection. With the
 * extra, it first GETs the record and fills the form through display; submit then PUTs to that
 * patient's URL, and the delete button is shown. The avatar field holds the storage key of the
 * uploaded image and is sent with the form. Leaving goes through the overridden finish, which asks
 * before discarding edits unless the quit flag was set by a successful save or delete, a failed
 * load, or the user's confirmation.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.capture.CaptureModule;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.module.user.ui.activity.InformationSexDialogFragment;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.dialog.ConfirmDialogFragment;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.utils.ProjectGlobal;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.io.File;
import java.util.regex.Pattern;

public class PatientEditActivity extends CBSActivity implements TextWatcher {

    private TextView nameView;
    private TextView ageView;
    private TextView sexView;
    private TextView idView;
    private TextView phoneView;
    private TextView addressView;
    private TextView submitView;
    private ImageView avatarView;
    private FrameLayout deleteView;

    /**
     * Each template gets the server host for %s and the patient id for %d from String.format;
     * {uid} is not a format specifier and stays in the string as written.
     */
    private String url_detail = "%s/note/api/v1/users/{uid}/patients/%d";
    private String url_delete = "%s/note/api/v1/users/{uid}/patients/%d";
    private String url_update = "%s/note/api/v1/users/{uid}/patients/%d";
    private String url_new = "%s/note/api/v1/users/{uid}/patients";

    /**
     * Storage key of the avatar to send; empty until an upload succeeds or a loaded patient
     * supplies one.
     */
    private String avatar = "";
    /**
     * Stays -1 in add mode; an explicit -1 in the extra is rejected in onCreate.
     */
    private int patientid = -1;
    /**
     * Chooses between POST to url_new and PUT to url_update in submit.
     */
    private boolean isAddNew = true;
    /**
     * Set only by a successful load; checkChange compares the form against it, or against an empty
     * form while it is null.
     */
    private Patient patient;
    /**
     * When true, finish skips the unsaved-changes prompt and closes at once.
     */
    private boolean quit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_edit);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteView = (FrameLayout) findViewById(R.id.titlebar_delete);
        submitView = (TextView) findViewById(R.id.patientedit_submit);
        nameView = (TextView) findViewById(R.id.patientedit_name);
        ageView = (TextView) findViewById(R.id.patientedit_age);
        sexView = (TextView) findViewById(R.id.patientedit_sex);
        idView = (TextView) findViewById(R.id.patientedit_id);
        phoneView = (TextView) findViewById(R.id.patientedit_phone);
        addressView =(TextView) findViewById(R.id.patientedit_address);
        avatarView = (ImageView) findViewById(R.id.patientedit_avatar);



        // Only name, age and sex are watched, because those three decide whether the submit button
        // is enabled in show.
        nameView.addTextChangedListener(this);
        ageView.addTextChangedListener(this);
        sexView.addTextChangedListener(this);
        String digits = "0123456789xX";
        // Only digits and x or X can be typed into the ID field.
        idView.setKeyListener(DigitsKeyListener.getInstance(digits));

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Edit mode is chosen because the key is present, not because of its value. The views are
        // already bound here, so the finish call below runs checkChange on an empty form, gets
        // false, and closes without a prompt.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("patientid")) {
            isAddNew = false;
            patientid = getIntent().getIntExtra("patientid", -1);
            if (patientid == -1) {
                Toast.show("参数错误");
                finish();
                return;
            }
            submitView.setText("保存");
            deleteView.setVisibility(View.VISIBLE);
            // The form is filled asynchronously, and patient stays null until the response
            // arrives.
            loadPatient();
        }

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                dialogFragment.setTitle("提示");
                dialogFragment.setContent("是否确认删除当前用户?");
                dialogFragment.setCancel(true);
                dialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(CBSDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        delete();
                    }
                });
                dialogFragment.show(getSupportFragmentManager(), "patient_detail_notify");
            }
        });

        sexView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Only the finger-up event opens the dialog and is consumed; every other touch
                // event returns false and is handled normally.
                if (action == MotionEvent.ACTION_UP) {

                    String sex = sexView.getText().toString();
                    // The dialog opens with 1 selected for 男 and with 0 for any other text,
                    // including an empty field.
                    int sexType = 0;
                    if (sex.equals("男")) {
                        sexType = 1;
                    }

                    InformationSexDialogFragment sexDialog = new InformationSexDialogFragment()
                            .setTitle("设置性别")
                            .setSex(TextUtils.isEmpty(sex) ? 0 : sexType)
                            .setOnConfirmListener(new InformationSexDialogFragment.OnConfirmListener() {
                                @Override
                                public void onConfirm(CBSDialogFragment dialogFragment, int id) {
                                    // A negative id leaves the dialog open. Ids 0 and 1 set the
                                    // text, which fires afterTextChanged and rechecks the submit
                                    // button.
                                    if (id > -1) {
                                        dialogFragment.dismiss();
                                        switch (id){
                                            case 0:
                                                sexView.setText("女");
                                                break;
                                            case 1:
                                                sexView.setText("男");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            });
                    sexDialog.show(getSupportFragmentManager(), "confirm");
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.patientedit_avatar_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int width = UserKit.getUISetting().getAvatarWidth();
                int height = UserKit.getUISetting().getAvatarHeight();
                CaptureModule.capture(PatientEditActivity.this, width, height, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Uri uri = data.getData();
                        // The picked image is shown right away from the local uri, before the
                        // upload finishes.
                        Glide.with(PatientEditActivity.this)
                                .load(uri)
                                .transform(new GlideCircleTransform(PatientEditActivity.this))
                                .into(avatarView);

                        // 上传头像
                        File file = new File(uri.getPath());
                        StoreServiceHandler handler = new StoreServiceHandler() {
                            @Override
                            public void onSuccess(String id, String key, String result) {
                                Toast.show("头像上传成功");
                                // Only the returned key is kept. submit sends whatever avatar
                                // holds when it runs, so a submit before this callback sends the
                                // previous value.
                                avatar = key;
                            }

                            @Override
                            public void onException(String id, String key, Exception e) {
                                // On failure avatar keeps its previous value, even though the new
                                // image is already on screen.
                                Toast.show("头像上传失败");
                            }

                            @Override
                            public void onProgress(String id, String key, double percent) {

                            }
                        };
                        // The result of the upload arrives in handler, not as a return value.
                        ProjectGlobal.getStoreService().upload("patient", "avatar", null, file, handler);
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {

                    }
                });
            }
        });

    }


    private void delete() {
        Request request = new CBSUserUIRequest(this, String.format(url_delete, Global.getServerHost(),
                patientid));
        // Makes the request an HTTP DELETE; no decoder is set because the response body is not
        // read.
        request.delete();
        request.setResponseHandler(new SimpleResponseHandler() {
            @Override
            public void onSuccess(Object entity) {
                Toast.show("删除用户成功");
                // quit is set before finish so that no unsaved-changes prompt appears for a record
                // that was just removed.
                quit = true;
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                ErrorResponse errorResponse = ErrorResponse.parse(message, "删除用户失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("删除用户失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void submit() {
        String name = nameView.getText().toString().trim();
        String age = ageView.getText().toString().trim();
        String sex = sexView.getText().toString().trim();
        String identification = idView.getText().toString().trim();
        String phone = phoneView.getText().toString().trim();
        String address = addressView.getText().toString().trim();

        // All seven fields are sent, empty ones as empty strings. Sex 女 becomes 0 and any other
        // text becomes 1, matching display's mapping.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("patientname", name);
        builder.add("age", age);
        builder.add("sex", sex.equals("女") ? "0" : "1");
        builder.add("identification", identification);
        builder.add("phone", phone);
        builder.add("address", address);
        builder.add("avatar", avatar);

        Request request;
        // Add mode creates the record with POST on the collection URL; edit mode replaces it with
        // PUT on the patient's URL.
        if (isAddNew) {
            request = new CBSUserUIRequest(this, String.format(url_new, Global.getServerHost()));
            request.post(builder.build());
        } else {
            request = new CBSUserUIRequest(this, String.format(url_update, Global.getServerHost(), patientid));
            request.put(builder.build());
        }
        // The decoded Patient only marks success; the form is not refreshed from it.
        request.setDecoder(new GsonDecoder(new TypeToken<Patient>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<Patient>() {
            @Override
            public void onSuccess(Patient entity) {
                Toast.show("保存用户成功");
                // quit lets finish close without prompting, because the form has just been saved.
                quit = true;
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                ErrorResponse errorResponse = ErrorResponse.parse(message, "保存用户失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("保存用户失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadPatient() {
        Request request = new CBSUserUIRequest(this, String.format(url_detail, Global.getServerHost(), patientid));
        request.setDecoder(new GsonDecoder(new TypeToken<Patient>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<Patient>() {
            @Override
            public void onSuccess(Patient entity) {
                if (entity != null) {
                    patient = entity;
                    // avatar takes the stored key, so an unchanged avatar compares equal in
                    // checkChange and is sent again on save.
                    avatar = patient.getAvatar();
                    display();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                ErrorResponse errorResponse = ErrorResponse.parse(message, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
                // A record that cannot be loaded closes the screen at once, and quit stops finish
                // from prompting.
                quit = true;
                finish();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
                quit = true;
                finish();
            }
        });
        Global.getHttpClient().send(request);
    }

    private void display() {
        nameView.setText(patient.getPatientname());
        // Concatenating with an empty string turns the int age into text; checkChange later parses
        // it back to compare.
        ageView.setText("" + patient.getAge());
        // Sex 0 shows 女, and any other value shows 男.
        sexView.setText(patient.getSex() == 0 ? "女" : "男");
        idView.setText(patient.getIdentification());
        phoneView.setText(patient.getPhone());
        addressView.setText(patient.getAddress());

        // QiniuPath turns the stored key into a loadable path; if loading fails, the default
        // avatar drawable is shown.
        String path = QiniuPath.getQiniuPath(patient.getAvatar());
        CBSGlide.with(this)
                .load(path)
                .transform(new GlideCircleTransform(this))
                .error(R.drawable.cbs_user_defaultavatar)
                .into(avatarView);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change to the three watched fields, including setText calls from
        // display and from the sex dialog.
        show();
    }

    private void show() {
        String name = nameView.getText().toString().trim();
        String age = ageView.getText().toString().trim();
        String sex = sexView.getText().toString().trim();
        // Submit is enabled only when name, age and sex are all non-empty after trimming, so a
        // field holding only spaces counts as empty.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(age) && !TextUtils.isEmpty(sex)) {
            submitView.setEnabled(true);
            submitView.setBackgroundResource(R.drawable.button_fillet_purple);
        } else {
            submitView.setEnabled(false);
            submitView.setBackgroundResource(R.mipmap.background_rectangle_round_gray);
        }
    }

    @Override
    public void finish() {
        // The back button, successful requests and the confirm dialog all end up here. The prompt
        // appears only when checkChange finds edits and quit is false.
        if (checkChange() && !quit) {
            String content = "是否放弃保存用户?";
            ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
            confirmDialogFragment.setTitle("提示");
            confirmDialogFragment.setContent(content);
            confirmDialogFragment.setOnCancelClickListener(new CBSDialogFragment.DialogFragmentClickListener() {
                @Override
                public void onClick(CBSDialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                }
            });
            confirmDialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(CBSDialogFragment dialogFragment) {
                    // Setting quit before calling finish again sends that second call straight to
                    // super.finish.
                    quit = true;
                    finish();
                }
            });
            confirmDialogFragment.setCancel(true);
            confirmDialogFragment.show(getSupportFragmentManager(), "patient_detail_notify");
        } else {
            super.finish();
        }
    }

    private boolean checkChange() {
        String name = nameView.getText().toString().trim();
        String age = ageView.getText().toString().trim();
        String sex = sexView.getText().toString().trim();
        String identification = idView.getText().toString().trim();
        String phone = phoneView.getText().toString().trim();
        String address = addressView.getText().toString().trim();
        int sex_int = sex.equals("女") ? 0 : 1;

        // Without a loaded patient, in add mode or before the load returns, any non-empty field or
        // a set avatar counts as a change.
        if (patient == null) {
            if (TextUtils.isEmpty(avatar) && TextUtils.isEmpty(name) && TextUtils.isEmpty(age)
                   && TextUtils.isEmpty(sex) && TextUtils.isEmpty(identification) && TextUtils.isEmpty(phone)
                    && TextUtils.isEmpty(address)) {
                return false;
            }
        } else {
            // an age that is empty or not a number counts as a change
            int age_int;
            try {
                age_int = Integer.parseInt(age);
            } catch (NumberFormatException e) {
                return true;
            }
            // Each field must equal the loaded value. Age is compared as a number, so the text 042
            // parses to 42 and matches a stored 42. Sex is compared through sex_int.
            if (avatar.equals(patient.getAvatar()) && name.equals(patient.getPatientname())
                    && age_int == patient.getAge() && sex_int == patient.getSex()
                    && identification.equals(patient.getIdentification()) && phone.equals(patient.getPhone())
                    && address.equals(patient.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches exactly 15 digits, or 17 digits followed by one digit or one character from the
     * class [x,X].
     */
    public static boolean isIDCard(String id) {
        String reg = "(^\\d{15}$)|(^\\d{17}([0-9]|[x,X])$)";
        return Pattern.matches(reg, id);
    }

}

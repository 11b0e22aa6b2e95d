/*
 * Lets the user pick one patient from a server-fetched list and hands it back to the calling
 * screen. Typing, Enter and the clear button all go through search, which records the key in
 * currentKey and calls loadData. onResume reloads with the same key, so the list refreshes on
 * return from the edit screen. The response handler fills patientList sorted by spelling with a
 * first letter per row, and MyAdapter draws it with letter headers and a check mark for
 * patient_select. The letter bar scrolls via getPositionForSection, and the OK button sends
 * patient_select back as the result.
 */
package com.fenrilio.medicalnote.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.ui.MyLetterListView;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PatientSearchActivity extends CBSActivity {

    private EditText searchEtView;
    private LoadingFrameLayout resultView;
    private ImageView deleteView;
    private TextView newView;
    private TextView okView;
    private MyAdapter adapter;
    private ListView patientListView;
    private MyLetterListView letterView;

    /**
     * String.format fills only %s with the server host; {uid} stays in the string as is and goes
     * to CBSUserUIRequest. loadData appends ?key=... only for a non-empty key.
     */
    private String url = "%s/note/api/v1/users/{uid}/patients";

    /**
     * Rows shown by MyAdapter: either sorted patients or a single placeholder with viewtype -1.
     * Only the response handler fills it, and search empties it.
     */
    private List<Patient> patientList = new ArrayList<>();
    /**
     * Last key given to search. It is null until the first search, which TextUtils.isEmpty treats
     * as empty, so the first onResume asks for the unfiltered list. It also picks the wording of
     * the empty-list row.
     */
    private String currentKey;
    /**
     * Checked patient, or null. loadData resets it on every call, so any reload, including the one
     * in onResume, clears the selection.
     */
    private Patient patient_select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_search);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchEtView = (EditText) findViewById(R.id.search_et);
        resultView = (LoadingFrameLayout) findViewById(R.id.resultView);
        deleteView = (ImageView) findViewById(R.id.search_delete);
        newView = (TextView) findViewById(R.id.search_new);
        okView = (TextView) findViewById(R.id.patientsearch_ok);
        letterView = (MyLetterListView) findViewById(R.id.patientsearch_letter);
        resultView.setLoadingAnimation(null);

        searchEtView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE keeps the icon's space in the layout, so the field does not shift as
                // text appears.
                if (s.toString().equals("")) {
                    deleteView.setVisibility(View.INVISIBLE);
                } else {
                    deleteView.setVisibility(View.VISIBLE);
                }
                // Searches with the raw text, unlike the Enter path, which trims it.
                search(s.toString());
            }
        });

        searchEtView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter arrives as ACTION_DOWN then ACTION_UP. Searching only on DOWN gives one
                // request per press, and returning true for both keeps the EditText from handling
                // Enter itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String keywords = searchEtView.getText().toString().trim();
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(keywords);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Setting empty text fires afterTextChanged, which hides this icon and reloads the
                // unfiltered list.
                searchEtView.setText("");
            }
        });

        patientListView = (ListView) findViewById(R.id.patientsearch_rv);
        adapter = new MyAdapter();
        patientListView.setAdapter(adapter);
        letterView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A letter with no matching row gives -1 and leaves the scroll position unchanged.
                if (getPositionForSection(s) != -1) {
                    patientListView.setSelection(getPositionForSection(s));
                }
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (patient_select != null) {
                    // The launching intent is reused as the result, so its extras go back together
                    // with the selected patient as Gson JSON under "medicine".
                    Intent intent = getIntent();
                    intent.putExtra("medicine", F.getGson().toJson(patient_select));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.show("请选择用户");
                }
            }
        });
        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor without a patientid, unlike the row tap that passes one.
                Intent intent = new Intent(PatientSearchActivity.this, PatientEditActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData(currentKey);
    }

    /**
     * Stores the key before loadData so the handler can compare against it. It then empties the
     * list so rows for the previous key disappear until a matching answer refills it.
     */
    private void search(String key) {
        currentKey = key;
        loadData(key);
        patientList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the request with or without a key, decodes the body as List<Patient> and sends it
     * through the shared client. Each call captures its own key. Example: typing "wa" then "wan"
     * sends two requests. If the "wa" answer arrives last, its key differs from currentKey "wan"
     * and it is ignored.
     */
    private void loadData(final String key) {
        patient_select = null;
        Request request = null;
        // Uri.encode percent-encodes the key, so spaces or non-ASCII names remain valid in the
        // query.
        if (TextUtils.isEmpty(key))
            request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost()));
        else
            request = new CBSUserUIRequest(this, String.format(url + "?key=%s", Global.getServerHost(), Uri.encode(key)));

        request.setDecoder(new GsonDecoder(new TypeToken<List<Patient>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Patient>>() {
            @Override
            public void onSuccess(List<Patient> entity) {
                // An answer for a key the user has since changed is dropped.
                if (!TextUtils.equals(key, currentKey)) {
                    return;
                }
                patientList.clear();
                if (entity.size() == 0) {
                    // placeholder item that renders the "no patients" row
                    Patient patient = new Patient();
                    patient.setViewtype(-1);
                    patientList.add(patient);
                } else {
                    for (Patient patient : entity) {
                        String patientnamespell = patient.getPatientnamespell();
                        // Upper-cased first character of the trimmed spelling, e.g. " zhang" gives
                        // "Z". It drives the row headers and the letter-bar lookup.
                        String firstLetter = patientnamespell.trim().substring(0, 1).toUpperCase();
                        patient.setFirstLetter(firstLetter);
                    }
                    // Sorting by the same trimmed, upper-cased spelling keeps equal first letters
                    // adjacent, which the header logic in getView relies on. For example, "wang",
                    // "Li", "zhao" become L, W, Z.
                    Comparator<Patient> comparator = new Comparator<Patient>() {
                        @Override
                        public int compare(Patient lhs, Patient rhs) {
                            return lhs.getPatientnamespell().trim().toUpperCase().compareTo(rhs.getPatientnamespell().trim().toUpperCase());
                        }
                    };
                    Collections.sort(entity, comparator);


                    patientList.addAll(entity);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String msg) {

            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Adapter over patientList with two row kinds chosen by viewtype: 0 for a patient, anything
     * else for the message row.
     */
    private class MyAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return patientList.size();
        }

        @Override
        public Object getItem(int position) {
            return patientList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Patient patient = patientList.get(position);
            // Patient rows reuse convertView through the ContentHolder kept in its tag. The
            // placeholder reports -1, which ListView treats as a type it does not recycle, so a
            // convertView arriving here came from a patient row.
            if (patient.getViewtype() == 0) {
                final ContentHolder contentHolder;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_search_result_patientsearch, parent, false);
                    contentHolder = new ContentHolder();
                    contentHolder.infoView = (LinearLayout) convertView.findViewById(R.id.item_search_info);
                    contentHolder.avatarView = (ImageView) convertView.findViewById(R.id.item_search_avatar);
                    contentHolder.nameView = (TextView) convertView.findViewById(R.id.item_search_name);
                    contentHolder.checkView = (ImageView) convertView.findViewById(R.id.item_search_check);
                    contentHolder.firstletterView = (TextView) convertView.findViewById(R.id.item_search_letter);
                    contentHolder.itemView = (LinearLayout) convertView.findViewById(R.id.itemView);

                    convertView.setTag(contentHolder);
                } else {
                    contentHolder = ((ContentHolder) convertView.getTag());
                }
                CBSGlide.with(PatientSearchActivity.this)
                        .load(QiniuPath.getQiniuPath(patient.getAvatar()))
                        .transform(new GlideCircleTransform(PatientSearchActivity.this))
                        .error(R.drawable.cbs_user_defaultavatar)
                        .into(contentHolder.avatarView);
                // Builds e.g. "name 男 30岁". Sex 0 shows 女 and any other value shows 男, and the age
                // gets the 岁 suffix.
                StringBuffer sb = new StringBuffer();
                sb.append(patient.getPatientname());
                sb.append(" ");
                sb.append(patient.getSex() == 0 ? "女" : "男");
                sb.append(" ");
                sb.append(patient.getAge() + "岁");
                contentHolder.nameView.setText(sb.toString());
                // The check mark is decided by comparing ids.
                if (patient_select != null) {
                    if (patient_select.getId() == patient.getId())
                        contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                    else
                        contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                } else {
                    contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                }
                contentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the checked patient unchecks it, and tapping another replaces
                        // the selection. notifyDataSetChanged rebinds every row, which clears the
                        // previous row's check mark.
                        if (patient_select != null) {
                            if (patient_select.equals(patient)) {
                                patient_select = null;
                                contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                                adapter.notifyDataSetChanged();
                            } else {
                                patient_select = patient;
                                contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            patient_select = patient;
                            contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // show the letter header only on the first item of each letter group
                if (position == 0) {
                    contentHolder.firstletterView.setText(patient.getFirstLetter());
                    contentHolder.firstletterView.setVisibility(View.VISIBLE);
                } else {
                    String firstletter_up = patient.getFirstLetter();
                    // Compares with the row above. With letters L, W, W, Z, the second W row hides
                    // its header.
                    String firstletter_down = patientList.get(position - 1).getFirstLetter();
                    if (firstletter_up.equals(firstletter_down)) {
                        contentHolder.firstletterView.setVisibility(View.GONE);
                    } else {
                        contentHolder.firstletterView.setText(patient.getFirstLetter());
                        contentHolder.firstletterView.setVisibility(View.VISIBLE);
                    }
                }
                // The info area opens the editor for this patient, while the itemView tap toggles
                // the selection.
                contentHolder.infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PatientSearchActivity.this, PatientEditActivity.class);
                        intent.putExtra("patientid", patient.getId());
                        startActivity(intent);
                    }
                });


            } else {
                // The message row is inflated afresh each time and its holder is not kept. An
                // empty currentKey asks the user to add a patient; a non-empty key says nothing
                // matched.
                convertView = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                NoneHolder noneHolder = new NoneHolder();
                noneHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                noneHolder.descView = (TextView) convertView.findViewById(R.id.desc);
                if (TextUtils.isEmpty(currentKey)) {
                    noneHolder.descView.setText("还没有用户，快去新增吧");
                } else {
                    noneHolder.descView.setText("没有相关用户");
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return patientList.get(position).getViewtype();
        }
    }

    /**
     * Linear scan for the first row whose letter equals the touched one. Since rows are sorted,
     * this is the top of that group. Example: rows L, W, W, Z with "W" give 1, and "A" gives -1.
     * Rows with no letter set are skipped.
     */
    public int getPositionForSection(String section) {
        for (int i = 0; i < patientList.size(); i++) {
            String sortStr = patientList.get(i).getFirstLetter();
            if (sortStr != null && sortStr.equals(section)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * View references of one patient row, cached in its tag so recycled rows skip findViewById.
     */
    private class ContentHolder {
        private LinearLayout itemView;
        private ImageView avatarView;
        private TextView nameView;
        private LinearLayout infoView;
        private ImageView checkView;
        private TextView firstletterView;
    }

    private class NoneHolder {
        public ImageView iconView;
        public TextView descView;
    }
}

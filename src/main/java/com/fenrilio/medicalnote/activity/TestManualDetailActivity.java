/*
 * Shows the name, limit and application text of one examination, loaded by the id in the
 * "examinationid" extra. A missing extra yields -1, which shows a parameter-error toast and closes
 * the screen without binding views or loading. Otherwise loadData fetches the examination and
 * stores it, and display fills the three text views.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.nospacetextview.NoSpaceTextView;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Examination;

public class TestManualDetailActivity extends CBSActivity {

    private int examinationid;
    private NoSpaceTextView nameView;
    private NoSpaceTextView limitView;
    private NoSpaceTextView applicationView;

    /**
     * %s takes the server host and %d the id, so id 12 gives a path ending in /examinations/12.
     */
    private String url = "%s/examination/api/v1/examinations/%d";
    private Examination examination;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_manual_detail);
        // -1 marks a missing extra; a real id of -1 would be treated the same way.
        examinationid = getIntent().getIntExtra("examinationid", -1);
        if (examinationid == -1){
            Toast.show("参数错误");
            finish();
        }else {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            nameView = (NoSpaceTextView) findViewById(R.id.testmaunal_name);
            limitView = (NoSpaceTextView) findViewById(R.id.testmaunal_limit);
            applicationView = (NoSpaceTextView) findViewById(R.id.testmaunal_application);
            loadData();
        }
    }

    private void loadData() {
        Request request =new CBSRequest(String.format(url, Global.getServerHost(), examinationid));
        request.setDecoder(new GsonDecoder(new TypeToken<Examination>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<Examination>() {
            @Override
            public void onSuccess(Examination entity) {
                // display runs only after a decoded response, so examination is already set when
                // it reads it.
                examination = entity;
                display();
            }

            @Override
            public void onFailure(int code, String msg) {

            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                // Only exceptions show a message; the views keep their layout text.
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void display(){
        nameView.setText(examination.getName());
        limitView.setText(examination.getLimit());
        applicationView.setText(examination.getApplication());
    }
}

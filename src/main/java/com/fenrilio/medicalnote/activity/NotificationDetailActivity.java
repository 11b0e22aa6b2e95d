/*
 * Shows one official notification: onCreate reads its id from the "subjectId" intent extra,
 * loadData fetches it over HTTP, and showNotification writes its title, time, author and content
 * into the layout's views. The decoded entity is kept in the notification field between the
 * response callback and showNotification. An id of -1, which is also what a missing extra yields,
 * ends the screen with an error toast before any view is looked up or any request is sent.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.nospacetextview.NoSpaceTextView;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.OfficialNotification;

public class NotificationDetailActivity extends CBSActivity {

    private int id ;
    /**
     * Filled by String.format in loadData with the server host for %s and the notification id for
     * %d.
     */
    private String url = "%s/notification/api/v1/officialnotifications/%d";

    private TextView titleView;
    private TextView timeView;
    private TextView authorView;
    private NoSpaceTextView contentView;

    private OfficialNotification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        // -1 is the default when the extra is absent, so it also serves as the invalid-id marker.
        id = getIntent().getIntExtra("subjectId", -1);
        if (id == -1) {
            Toast.show("参数错误");
            finish();
            return;
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.notification_detail_title);
        timeView = (TextView) findViewById(R.id.notification_detail_time);
        authorView = (TextView) findViewById(R.id.notification_detail_author);
        contentView = (NoSpaceTextView) findViewById(R.id.notification_detail_content);
        // The views must be bound before loadData, because its success callback writes into them.
        loadData();
    }

    private void loadData() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), id));
        // Gson turns the response body into an OfficialNotification before onSuccess receives it.
        request.setDecoder(new GsonDecoder(OfficialNotification.class));
        request.setResponseHandler(new SimpleResponseHandler<OfficialNotification>() {
            @Override
            public void onSuccess(OfficialNotification entity) {
                notification = entity;
                showNotification();
            }

            @Override
            public void onFailure(int code, String message) {
                // An empty or non-JSON body gives the generic message.
                try {
                    ErrorResponse errorResponse = ErrorResponse.parse(message, "获取消息失败");
                    Toast.show(errorResponse.getErrorMsg());
                } catch (Exception e) {
                    Toast.show("获取消息失败");
                }
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取消息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void showNotification() {
        // A null decoded entity leaves the views as the layout defines them.
        if (notification != null) {
            titleView.setText(notification.getTitle());
            // The time is shown to the minute, with hours in 24-hour form.
            timeView.setText(F.Date.format(notification.getTimestamp(), "yyyy-MM-dd HH:mm"));
            authorView.setText(notification.getAuthor());
            contentView.setText(notification.getContent());
        }
    }

}

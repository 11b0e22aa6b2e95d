/*
 * Fetches one discovery, whose id arrives in the "subjectId" intent extra, and shows its title,
 * time, cover image and HTML body. onCreate wires the buttons, sizes the cover and then calls
 * loadData. On a non-null result, loadData stores the entity in the discovery field and calls
 * showData. That stored entity is the only state the share button and showData depend on, so
 * sharing does nothing until a fetch has succeeded.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.share.LinkShareMessage;
import com.renvivex.share.ShareMessage;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.webview.WebView;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Discovery;
import com.fenrilio.medicalnote.utils.QiniuPath;

public class DiscoveryDetailActivity extends CBSActivity
{
    /**
     * Template filled in loadData: the %s takes the server host and the %d takes discoveryId.
     */
    private String url = "%s/discovery/api/v1/discoverys/%d";

    private int discoveryId;
    /**
     * Stays null until loadData's onSuccess receives a non-null entity; the share listener checks
     * it before building a message.
     */
    private Discovery discovery;

    private TextView titleView;
    private TextView timeView;
    private ImageView coverView;
    private WebView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discovery_detail);
        // -1 is the default returned when the extra is absent, so a missing extra and an explicit
        // id of -1 both end in the error toast and finish.
        discoveryId = getIntent().getIntExtra("subjectId", -1);
        if (discoveryId == -1) {
            Toast.show("参数错误");
            finish();
        } else {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (discovery != null) {
                        // The shared link points at the server's dynamic page for this discovery,
                        // and its text and image come from the loaded entity.
                        ShareMessage shareMessage = new LinkShareMessage()
                                .setContent(discovery.getTitle())
                                .setUrl(String.format("%s/dynamicpages/discoverys/%d", Global.getServerHost(), discovery.getId()))
                                .setImageUrl(QiniuPath.getQiniuPath(discovery.getImage()));
                        DiscussionModule.getShareService().share(DiscoveryDetailActivity.this, 7, shareMessage);
                    }
                }
            });

            titleView = (TextView) findViewById(R.id.discovery_title);
            timeView = (TextView) findViewById(R.id.discovery_time);
            coverView = (ImageView) findViewById(R.id.discovery_cover);
            contentView = (WebView) findViewById(R.id.discovery_content);

            WindowManager wm = this.getWindowManager();
            // With a 1080-pixel-wide display the cover gets full width and a height of (int)(1080
            // / 3) = 360 pixels.
            float width = wm.getDefaultDisplay().getWidth();
            coverView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(width / 3)));

            loadData();
        }
    }

    private void loadData()
    {
        // The request URL is the template filled with the current host and the id read in
        // onCreate.
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(), discoveryId));
        // The TypeToken makes the Gson decoder build a single Discovery from the response body.
        request.setDecoder(new GsonDecoder(new TypeToken<Discovery>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<Discovery>()
        {
            @Override
            public void onSuccess(Discovery entity)
            {
                // A null entity is ignored, so the views keep their layout defaults and sharing
                // stays inactive.
                if (entity != null) {
                    discovery = entity;
                    showData();
                }
            }

            @Override
            public void onFailure(int status, String errorRaw)
            {
                // The error body is parsed as ErrorResponse JSON and its message is shown; a body
                // that is empty or not that JSON shows the failure text.
                ErrorResponse errorResponse = ErrorResponse.parse(errorRaw, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception exception)
            {
                // The base handler runs first, then the same failure text is shown as a toast.
                super.onException(request, exception);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void showData()
    {
        // Runs only after discovery was set, so every getter below reads the fetched entity.
        titleView.setText(discovery.getTitle());
        // The timestamp is shown as year-month-day hour:minute in 24-hour form.
        timeView.setText(F.Date.format(discovery.getTimestamp(), "yyyy-MM-dd HH:mm"));
        CBSGlide.with(this)
                .load(QiniuPath.getQiniuPath(discovery.getImage()))
                .into(coverView);

        // The body is loaded only when contenturl is non-null and non-empty; otherwise the web
        // view stays blank while the title, time and cover still show.
        if (discovery.getContenturl() != null && !discovery.getContenturl().equals("")) {
            contentView.loadUrl(String.format("%s/storage/api/v1/public/binary/html/bookdiscovery/%s", Global.getServerHost(), discovery.getContenturl()));
        }
    }
}

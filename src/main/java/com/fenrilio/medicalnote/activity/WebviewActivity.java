/*
 * Sets the heading view from the intent's "title" extra and wires the back view to finish. It then
 * hands the "url" extra to the library WebView's loadUrl. Both extras are passed on as given, with
 * no default for either.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrilio.medicalnote.R;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.widget.webview.WebView;

/**
 * Shows the page at extra "url" under the heading extra "title".
 */
public class WebviewActivity extends CBSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.webview_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.webview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((WebView) findViewById(R.id.webview_content)).loadUrl(getIntent().getStringExtra("url"));
    }
}

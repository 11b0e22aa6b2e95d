/*
 * Loads a disease category's HTML page into a JavaScript-enabled web view and adds in-page keyword
 * search. After each page finishes loading, onPageFinished injects a stylesheet and a script from
 * the server that define highlight() and next(). A search resets index and count and calls
 * highlight with the escaped keyword. The script reports the match count back through a cbs URL
 * that shouldOverrideUrlLoading intercepts to set count and show the control bar. The previous and
 * next buttons then move index within 0 to count - 1 and call next() with it.
 */
package com.fenrilio.medicalnote.activity;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.webview.WebView;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.DiseaseCategory;

public class DiseaseCategoryDetailActivity extends CBSActivity
{
    /**
     * Template for the category fetch: %s takes the server host and %d the category id.
     */
    private String detailUrl = "%s/disease/api/v1/diseasecategorys/%d";

    private EditText inputView;
    private ImageView clearView;
    private TextView searchView;
    private WebView webView;

    private FrameLayout controlView;
    private Button previousView;
    private Button nextView;
    private TextView selectView;
    private TextView countView;

    /**
     * Number of matches from the last report of the highlight script; it stays 0 until that report
     * arrives.
     */
    private int count = 0;
    /**
     * Zero-based position of the current match; it is shown to the user as index + 1.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_category_detail);

        // 0 is the default for a missing extra, so an absent id and an id of 0 both close the
        // screen. The return stops the rest of the setup from running.
        int id = getIntent().getIntExtra("subjectId", 0);
        if (id == 0) {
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

        inputView = (EditText)findViewById(R.id.disease_category_detail_input);
        clearView = (ImageView)findViewById(R.id.disease_category_detail_clear);
        searchView = (TextView)findViewById(R.id.disease_category_detail_search);
        webView = (WebView)findViewById(R.id.disease_category_detail_content);
        controlView = (FrameLayout)findViewById(R.id.disease_category_detail_control);
        previousView = (Button)findViewById(R.id.disease_category_detail_previous);
        nextView = (Button)findViewById(R.id.disease_category_detail_next);
        selectView = (TextView)findViewById(R.id.disease_category_detail_select);
        countView = (TextView)findViewById(R.id.disease_category_detail_count);

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // The clear icon becomes INVISIBLE and keeps its space, while the search button
                // becomes GONE and frees its space in the layout.
                if (s.length() > 0) {
                    clearView.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.INVISIBLE);
                    searchView.setVisibility(View.GONE);
                }
            }
        });

        inputView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter is consumed; returning false for other keys lets the EditText handle
                // them. The search runs on the key down alone.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    String keyword = inputView.getText().toString();
                    if (keyword.equals("")) {
                        Toast.show("请输入关键词");
                    } else {
                        hideSoftInput();
                        // Both counters are reset before the script reports the new count, so the
                        // selection label shows 1 when that report arrives.
                        index = 0;
                        count = 0;
                        // escape the keyword so it stays inside the JavaScript string literal
                        webView.loadUrl(String.format("javascript:(highlight('%s', ''))",
                                keyword.replace("\\", "\\\\").replace("'", "\\'")));
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides the clear and search views
                // again.
                inputView.setText("");
            }
        });

        // Repeats the Enter-key path: it rejects an empty keyword, hides the keyboard, resets the
        // counters and starts the highlight.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = inputView.getText().toString();
                if (keyword.equals("")) {
                    Toast.show("请输入关键词");
                } else {
                    hideSoftInput();
                    index = 0;
                    count = 0;
                    // escape the keyword so it stays inside the JavaScript string literal
                    webView.loadUrl(String.format("javascript:(highlight('%s', ''))",
                            keyword.replace("\\", "\\\\").replace("'", "\\'")));
                }
            }
        });

        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first match (index 0) the button does nothing.
                if (index > 0) {
                    index -= 1;
                    selectView.setText((index + 1) + "");
                    webView.loadUrl(String.format("javascript:(next(%d, ''))", index));
                }
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With count 3, index steps 0 to 1 to 2 and then stops. With count 0 the condition
                // is never true, so the button does nothing.
                if (index < count - 1) {
                    index += 1;
                    selectView.setText((index + 1) + "");
                    webView.loadUrl(String.format("javascript:(next(%d, ''))", index));
                }
            }
        });

        // remote debugging of the page only in debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        // JavaScript must be on for the injected script and the javascript: URLs used by search
        // and navigation to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
            {
                boolean result = true;
                String[] urls = url.split("://");
                String scheme = urls[0];
                String params = urls.length > 1 ? urls[1] : "";

                // the highlight script reports the match count as cbs://next=<count>
                if (scheme.equals("cbs")) {
                    // With params "next=4", items becomes ["next", "4"] and count is set to 4.
                    String[] items = params.split("=");
                    if (items[0].equals("next")) {
                        count = Integer.parseInt(items[1]);
                        // A positive count shows the control bar with the selected match and the
                        // total. Zero shows a toast and hides the bar.
                        if (count > 0) {
                            controlView.setVisibility(View.VISIBLE);
                            selectView.setText((index + 1) + "");
                            countView.setText(count + "");
                        } else {
                            Toast.show("未找到相应的关键词");
                            controlView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // URLs with any other scheme go to the default WebViewClient handling.
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url)
            {
                super.onPageFinished(view, url);

                // This runs after every finished page load, so highlight() and next() exist only
                // once the category page and the injected script have loaded. A search started
                // before that has nothing to call.
                webView.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var link = document.createElement('link');" +
                        "link.rel = 'stylesheet';link.href = '" + Global.getServerHost() + "/storage/api/v1/public/binary/css/highlight/highlight';parent.appendChild(link)})();");
                webView.loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');" +
                        "script.src = '" + Global.getServerHost() + "/storage/api/v1/public/binary/javascript/highlight/highlight';parent.appendChild(script)})();");
            }
        });
        loadData(id);
    }

    private void loadData(int id)
    {
        // The id is the one checked in onCreate.
        Request request = new CBSRequest(String.format(detailUrl, Global.getServerHost(), id));
        // Decodes the response body into a single DiseaseCategory.
        request.setDecoder(new GsonDecoder(DiseaseCategory.class));
        request.setResponseHandler(new SimpleResponseHandler<DiseaseCategory>()
        {
            @Override
            public void onSuccess(DiseaseCategory entity)
            {
                // The content path from the entity is appended to the public HTML storage path.
                // Once that page loads, onPageFinished injects the search support.
                webView.loadUrl(Global.getServerHost() + "/storage/api/v1/public/binary/html/" + entity.getContenturl());
            }

            @Override
            public void onFailure(int status, String errorRaw)
            {
                Toast.show("获取详细信息失败");
                // Without the category there is nothing to show, so both failure paths close the
                // screen after the toast.
                finish();
            }

            @Override
            public void onException(Request request, Exception exception)
            {
                super.onException(request, exception);
                Toast.show("获取详细信息失败");
                finish();
            }
        });
        Global.getHttpClient().send(request);
    }
}

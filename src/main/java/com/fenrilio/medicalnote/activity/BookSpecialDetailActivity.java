/*
 * Displays one book special whose id arrives as the "bookSpecialId" extra: its title, formatted
 * time, a cover image, and an HTML body loaded into a WebView from the storage service. onCreate
 * rejects a missing id, sizes the cover, then calls loadData. A non-null decoded response is
 * stored in bookSpecial and rendered by showData.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.webview.WebView;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.BookSpecial;
import com.fenrilio.medicalnote.utils.QiniuPath;

public class BookSpecialDetailActivity extends CBSActivity {
    private int bookSpecialId;

    private TextView titleView;
    private TextView timeView;
    private ImageView coverView;
    private WebView contentView;

    private String url = "%s/special/api/v1/bookspecials/%d";

    private BookSpecial bookSpecial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_special_detail);

        // -1 marks a missing extra, and the screen then closes without wiring views or sending a
        // request.
        bookSpecialId = getIntent().getIntExtra("bookSpecialId",-1);
        if (bookSpecialId == -1){
            Toast.show("参数错误");
            finish();
        } else {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            titleView = (TextView) findViewById(R.id.book_special_title);
            timeView = (TextView) findViewById(R.id.book_special_time);
            coverView = (ImageView) findViewById(R.id.book_special_cover);
            contentView = (WebView) findViewById(R.id.book_special_content);

            WindowManager wm = this.getWindowManager();
            // The cover height is a third of the display width, so a display 1080 px wide gives a
            // cover 360 px tall stretched to full width.
            float width  = wm.getDefaultDisplay().getWidth();

            coverView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(width/3)));
            loadData();
        }
    }

    private void loadData(){
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(), bookSpecialId));
        // The TypeToken here yields the plain BookSpecial type for the decoder.
        request.setDecoder(new GsonDecoder(new TypeToken<BookSpecial>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<BookSpecial>() {
            @Override
            public void onSuccess(BookSpecial entity) {
                // A null body is ignored, leaving the views empty with no message shown.
                if (entity != null){
                    bookSpecial = entity;
                    showData();
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                // An ErrorResponse JSON body shows its message as is; any other body the failure text.
                ErrorResponse errorResponse = ErrorResponse.parse(responseString, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception exception) {
                super.onException(request, exception);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void showData(){
        titleView.setText(bookSpecial.getTitle());
        // The timestamp is formatted as year-month-day hour:minute.
        timeView.setText(F.Date.format(bookSpecial.getTimestamp(),"yyyy-MM-dd HH:mm"));
        CBSGlide.with(this).load(QiniuPath.getQiniuPath(bookSpecial.getImage())).into(coverView);
        // The body is loaded only when contenturl is non-null and non-empty. Its value becomes the
        // last path segment under the public HTML storage path for book specials.
        if (bookSpecial.getContenturl() != null && !bookSpecial.getContenturl().equals("")){
            contentView.loadUrl(String.format("%s/storage/api/v1/public/binary/html/bookspecial/%s",Global.getServerHost(),bookSpecial.getContenturl()));
        }

    }
}

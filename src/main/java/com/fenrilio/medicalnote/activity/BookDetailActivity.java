/*
 * Shows one book fetched by the id passed as the "subjectId" extra, and lets the signed-in user
 * collect or uncollect it and open up to four recommended books from the same category. onCreate
 * wires the views and calls loadData; its success handler stores the book, starts the
 * recommendation request and fills the views. The collection state lives in myBookCollection, set
 * either by showBook when the user's id appears in the book's collections or by a successful
 * collectionAdd. collectionDelete needs that record to build its URL. The displayed collection
 * count is kept in step by adjusting the shown number rather than by refetching.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.dialog.ConfirmDialogFragment;
import com.fenrilio.medicalnote.entry.Book;
import com.fenrilio.medicalnote.entry.BookCollection;
import com.fenrilio.medicalnote.entry.BookSubscription;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

public class BookDetailActivity extends CBSActivity {
    private int id;
    private Book book;

    /**
     * Every URL template takes the server host first, and each %d slot takes a numeric id. {uid}
     * is not a format specifier, so String.format leaves it untouched in the collection and
     * subscription URLs.
     */
    private final String bookUrl = "%s/book/api/v1/books/%d";
    /**
     * Asks for four random books in the given first-level category; showRecommend pads the row to
     * four when fewer come back.
     */
    private final String recommendUrl = "%s/book/api/v1/books/recommended?israndom=1&randomcount=4&bookcategoryid1=%d";
    private final String collectionUrl = "%s/book/api/v1/users/{uid}/bookcollections";
    private final String collectionDeleteUrl = "%s/book/api/v1/bookcollections/%d";
    private final String buyUrl = "%s/book/api/v1/users/{uid}/booksubscriptions";

    private ImageView imageView;
    private TextView nameView;
    private TextView authorView;
    private TextView publisherView;
    private TextView publishtimeView;
    private TextView collectionCountView;
    private LinearLayout collectionAddView;
    private LinearLayout collectionDeleteView;
    private LinearLayout recommendView;
    private TextView summaryView;

    private LoadingFrameLayout loadingView;

    /**
     * Recommendation cache: loadRecommend sends a request only while this list is empty, and each
     * success replaces its contents.
     */
    private List<Book> recommends = new ArrayList<>();
    /**
     * The current user's collection record for this book; null until showBook finds one or
     * collectionAdd succeeds.
     */
    private BookCollection myBookCollection;

    // 下载
    private int downloadid = -1;
    private String downloadUrl;
    private String bookPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        // 0 is both the default and the rejected value, so a missing extra closes the screen
        // before any view is wired or any request is sent.
        id = getIntent().getIntExtra("subjectId",0);
        if (id == 0){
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

        imageView = (ImageView)findViewById(R.id.book_detail_image);
        nameView = (TextView)findViewById(R.id.book_detail_name);
        authorView = (TextView)findViewById(R.id.book_detail_author);
        publisherView = (TextView)findViewById(R.id.book_detail_publisher);
        publishtimeView = (TextView)findViewById(R.id.book_detail_publishtime);
        collectionCountView = (TextView)findViewById(R.id.book_detail_collection_count);
        summaryView = (TextView)findViewById(R.id.book_detail_summary);
        loadingView = (LoadingFrameLayout)findViewById(R.id.book_detail_loading);
        collectionAddView = (LinearLayout)findViewById(R.id.book_detail_collection_add);
        collectionDeleteView = (LinearLayout)findViewById(R.id.book_detail_collection_delete);
        recommendView = (LinearLayout)findViewById(R.id.book_detail_recommend);

        collectionAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectionAdd();
            }
        });

        collectionDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectionDelete();
            }
        });
        loadData();
    }

    /**
     * Posts a subscription for this book with the form field bookid. The spinner started here runs
     * until one of the handlers stops it.
     */
    private void buy() {
        loadingView.startLoading();

        Request request = new CBSUserUIRequest(this, String.format(buyUrl, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(BookSubscription.class));
        request.post(new FormEncodingBuilder().add("bookid", String.valueOf(id)).build());
        request.setResponseHandler(new SimpleResponseHandler<BookSubscription>() {
            @Override
            public void onSuccess(BookSubscription entity) {
                loadingView.stopLoading();
                Toast.show("图书购买成功");
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                loadingView.stopLoading();
                // The failure body is parsed as ErrorResponse JSON and its message is shown first.
                // Only error number 4128 together with the insufficient-balance message also opens
                // a dialog whose confirm button goes to TopupActivity.
                ErrorResponse errorResponse = new Gson().fromJson(responseString, ErrorResponse.class);
                Toast.show(errorResponse.getErrorMsg());
                if (errorResponse.getErrorNo() == 4128 && errorResponse.getErrorMsg().equals("余额不足")) {
                    final ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
                    confirmDialogFragment.setTitle("提示")
                            .setContent("余额不足,是否立即充值？")
                            .setCancel(true)
                            .setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                                @Override
                                public void onConfirm(CBSDialogFragment dialogFragment) {
                                    confirmDialogFragment.dismiss();
                                    Intent intent = new Intent(BookDetailActivity.this, TopupActivity.class);
                                    startActivity(intent);
                                }
                            });
                    confirmDialogFragment.show(getSupportFragmentManager(), "confirm");
                }
            }

            @Override
            public void onException(Request request, Exception exception) {
                super.onException(request, exception);
                Toast.show("图书购买失败");
                loadingView.stopLoading();
            }
        });
        Global.getHttpClient().send(request);
    }

    private void collectionDelete() {
        // Needs myBookCollection to be set, which holds whenever the delete view was made visible
        // by showBook or collectionAdd.
        Request request = new CBSUserUIRequest(this, String.format(collectionDeleteUrl, Global.getServerHost(), myBookCollection.getId()));
        request.delete();
        request.setResponseHandler(new SimpleResponseHandler() {
            @Override
            public void onSuccess(Object entity) {
                collectionAddView.setVisibility(View.VISIBLE);
                collectionDeleteView.setVisibility(View.GONE);
                // Decrements the shown count by parsing the label text, so "12" becomes "11". The
                // label must still hold a plain integer, as showBook and collectionAdd leave it.
                collectionCountView.setText(String.valueOf(Integer.parseInt(collectionCountView.getText().toString()) - 1));
                Toast.show("图书取消收藏成功");
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                Toast.show("图书取消收藏失败");
            }

            @Override
            public void onException(Request request, Exception exception) {
                super.onException(request, exception);
                Toast.show("图书取消收藏失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void collectionAdd() {
        Request request = new CBSUserUIRequest(this, String.format(collectionUrl, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(BookCollection.class));
        // Posts the book id as form field bookid; the response is decoded as the new
        // BookCollection.
        request.post(new FormEncodingBuilder().add("bookid", String.valueOf(id)).build());
        request.setResponseHandler(new SimpleResponseHandler<BookCollection>() {
            @Override
            public void onSuccess(BookCollection entity) {
                collectionAddView.setVisibility(View.GONE);
                collectionDeleteView.setVisibility(View.VISIBLE);
                // Keeps the new record so a later collectionDelete can address it by its id.
                myBookCollection = entity;
                collectionCountView.setText(String.valueOf(Integer.parseInt(collectionCountView.getText().toString()) + 1));
                Toast.show("图书收藏成功");
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                Toast.show("图书收藏失败");
            }

            @Override
            public void onException(Request request, Exception exception) {
                super.onException(request, exception);
                Toast.show("图书收藏失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadData() {
        loadingView.startLoading();
        // Fetches the book by id. On success the recommendation request is started before the
        // views are filled, and both work from the stored book.
        Request request = new CBSRequest(String.format(bookUrl, Global.getServerHost(), id));
        request.setDecoder(new GsonDecoder(Book.class));
        request.setResponseHandler(new SimpleResponseHandler<Book>() {
            @Override
            public void onSuccess(Book entity) {
                loadingView.stopLoading();
                book = entity;
                loadRecommend();
                showBook();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                loadingView.stopLoading();
                Toast.show("获取图书信息失败");
            }

            @Override
            public void onException(Request request, Exception exception) {
                loadingView.stopLoading();
                super.onException(request, exception);
                Toast.show("获取图书信息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadRecommend() {
        // Runs only after a book has loaded, since the request uses its first-level category id. A
        // non-empty cache skips the network entirely.
        if (book == null){
            return;
        }
        if (recommends.size() <= 0) {
            Request request = new CBSRequest(String.format(recommendUrl, Global.getServerHost(), book.getBookcategoryid1()));
            // The TypeToken keeps the List<Book> element type, so Gson decodes the JSON array into
            // Book objects.
            request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {}.getType()));
            request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
                @Override
                public void onSuccess(List<Book> entity) {
                    // Clearing before addAll stops a repeated success from duplicating entries.
                    recommends.clear();
                    recommends.addAll(entity);
                    showRecommend();
                }

                // Recommendation failures are silent, and the row stays empty.
                @Override
                public void onFailure(int statusCode, String responseString) {

                }

                @Override
                public void onException(Request request, Exception exception) {
                    super.onException(request, exception);
                }
            });
            Global.getHttpClient().send(request);
        }
    }

    private void showBook() {
        if (book != null) {
            CBSGlide.with(this).load(QiniuPath.getQiniuPath(book.getImage()))
                    .error(R.mipmap.background_book_defaultcover)
                    .into(imageView);
            nameView.setText(book.getName());
            authorView.setText("作者：" + book.getAuthor());
            publisherView.setText("出版社：" + book.getPublisher());
            publishtimeView.setText("出版时间：" + book.getPublishtime());
            collectionCountView.setText(book.getCollectcount() + "");
            // Each call first resets to the not-collected state. The loop then switches to the
            // delete view and records the first collection whose user id matches the signed-in
            // user.
            collectionAddView.setVisibility(View.VISIBLE);
            collectionDeleteView.setVisibility(View.GONE);
            // With no signed-in user the add view stays visible.
            if (UserModule.getUser() != null) {
                for (BookCollection bookCollection : book.getCollections()) {
                    if (bookCollection.getUserid() == UserModule.getUser().getId()) {
                        collectionAddView.setVisibility(View.GONE);
                        collectionDeleteView.setVisibility(View.VISIBLE);
                        this.myBookCollection = bookCollection;
                        break;
                    }
                }
            }
            showButton();

            summaryView.setText(book.getSummary());
        }
    }

    private void showButton() {
        if (UserModule.getUser() != null) {
            for (BookSubscription bookSubscription : book.getSubcriptions()) {
                if (bookSubscription.getUserid() == UserModule.getUser().getId()) {
                    break;
                }
            }
        }
    }

    private void showRecommend() {
        // Clears earlier rows so that repeated calls don't stack items.
        recommendView.removeAllViews();

        for (int i = 0; i < recommends.size(); i++) {
            final Book rBook = recommends.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_book_detail_recommend, recommendView, false);
            ImageView rImageView = (ImageView) view.findViewById(R.id.item_image);
            TextView rNameView = (TextView) view.findViewById(R.id.item_name);

            CBSGlide.with(this).load(QiniuPath.getQiniuPath(rBook.getImage()))
                    .error(R.mipmap.background_book_defaultcover)
                    .into(rImageView);
            rNameView.setText(rBook.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens another instance of this screen for the recommended book, passing its
                    // id under the same extra key that onCreate reads.
                    Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
                    intent.putExtra("subjectId", rBook.getId());
                    startActivity(intent);
                }
            });
            recommendView.addView(view);
        }

        // 不足时用空白项占位
        if (recommends.size() <= 3) {
            for (int i = recommends.size(); i < 4; i++) {
                View view = getLayoutInflater().inflate(R.layout.item_book_detail_recommend, recommendView, false);
                recommendView.addView(view);
            }
        }

    }
}

/*
 * Shows the books the user has collected, fetching them again on every onResume by starting the
 * refresh layout, whose delegate calls loadData. A successful reply replaces the whole list,
 * redraws the RecyclerView and lets show() pick between the list and the empty-state view. Each
 * bound row carries its Book as its view tag. One shared click listener reads that tag to open
 * BookDetailActivity with the book id.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Book;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends CBSActivity {
    private RecyclerView bookListView;
    private MyAdapter myAdapter;
    private List<Book> bookList = new ArrayList<>();
    /**
     * Only the %s is filled with the server host; the {uid} text stays as written in the string
     * handed to CBSUserUIRequest.
     */
    private String url = "%s/book/api/v1/users/{uid}/books/collected";
    /**
     * Shared by every row; it reads the Book that onBindViewHolder put in the row's tag and does
     * nothing when the tag is still null.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Book book = (Book) v.getTag();
                Intent intent = new Intent(MyCollectionActivity.this, BookDetailActivity.class);
                intent.putExtra("subjectId", book.getId());
                startActivity(intent);
            }
        }
    };
    private BGARefreshLayout refreshView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bookListView = (RecyclerView) findViewById(R.id.mycollection_rv);
        refreshView = (BGARefreshLayout) findViewById(R.id.mycollection_refresh);

        myAdapter = new MyAdapter();
        bookListView.setLayoutManager(new LinearLayoutManager(this));
        bookListView.setAdapter(myAdapter);


        // False here, together with a load-more callback that returns false, gives this screen a
        // single unpaged list.
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // beginRefreshing calls the delegate's onBGARefreshLayoutBeginRefreshing and so loadData,
        // so the list is fetched each time the screen comes to the front.
        refreshView.beginRefreshing();
    }

    private void loadData() {
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                refreshView.endRefreshing();
                bookList.clear();
                // The reply replaces all previous rows rather than adding to them.
                bookList.addAll(entity);
                myAdapter.notifyDataSetChanged();
                show();
            }

            @Override
            public void onFailure(int code, String message) {
                // Failure leaves the old rows and the current empty-state choice in place, since
                // show() is only called on success.
                Toast.show("获取数据失败");
                refreshView.endRefreshing();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
                refreshView.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Called after each successful load: zero books hides the list and shows none_view with its
     * text, otherwise the list is shown and none_view hidden.
     */
    private void show() {
        if (bookList.size() == 0) {
            bookListView.setVisibility(View.GONE);
            findViewById(R.id.none_view).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.desc)).setText("暂无我的收藏");
        } else {
            bookListView.setVisibility(View.VISIBLE);
            findViewById(R.id.none_view).setVisibility(View.GONE);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_library_rank, parent, false);
            return new ContentHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Book book = bookList.get(position);
            ContentHolder contentHolder = (ContentHolder) holder;
            // Cover URL comes from QiniuPath applied to the book's image field, with the default
            // cover shown if loading fails.
            CBSGlide.with(MyCollectionActivity.this)
                    .load(QiniuPath.getQiniuPath(book.getImage()))
                    .error(R.mipmap.background_book_defaultcover)
                    .into(contentHolder.coverView);
            contentHolder.nameView.setText(book.getName());
            contentHolder.authorView.setText(book.getAuthor());
            contentHolder.summaryView.setText(book.getSummary());
            // Tagging on every bind keeps a recycled row's click tied to the book it shows now.
            contentHolder.itemView.setTag(book);
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView authorView;
        private TextView summaryView;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.item_rank_cover);
            nameView = (TextView) itemView.findViewById(R.id.item_rank_name);
            authorView = (TextView) itemView.findViewById(R.id.item_rank_author);
            summaryView = (TextView) itemView.findViewById(R.id.item_rank_summary);
            // The listener is set once per holder; the book is read from the tag at click time.
            itemView.setOnClickListener(itemClick);
        }
    }
}

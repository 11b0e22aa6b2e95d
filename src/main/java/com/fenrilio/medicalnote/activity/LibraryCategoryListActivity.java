/*
 * Lists the books of one sub-category, twenty per page, with pull-to-refresh and load-more.
 * onCreate reads the category id and title from the launching Intent and finishes at once if the
 * id is absent. Otherwise it sets up the title bar, the search button, the RecyclerView and the
 * refresh layout, then calls loadData. loadData fetches page 0 and replaces bookList, adding a
 * placeholder book when the page is empty. loadMore fetches the page after currentPage and appends
 * it. MyAdapter picks each row's layout from the book's view type, and tapping a book row opens
 * BookDetailActivity with that book's id.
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

public class LibraryCategoryListActivity extends CBSActivity {
    private RecyclerView bookListView;
    private MyAdapter myAdapter;
    private BGARefreshLayout refreshView;
    /**
     * Filled with the host, the category id and the page number. For host H, id 7 and page 1 it
     * gives H/book/api/v1/books?bookcategoryid2=7&pageno=1&pagesize=20.
     */
    private String url = "%s/book/api/v1/books?bookcategoryid2=%d&pageno=%d&pagesize=20";
    private List<Book> bookList = new ArrayList<>();
    /**
     * -1 marks a missing category id, which onCreate treats as an error.
     */
    private int bookcategoryid2 = -1;
    /**
     * Index of the last page shown. It is 0 after a refresh and is raised by loadMore only when a
     * page comes back with books.
     */
    private int currentPage;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_category_list);
        // The -1 default doubles as the missing-value marker checked below.
        bookcategoryid2 = this.getIntent().getIntExtra("bookcategoryid2", -1);
        title = this.getIntent().getStringExtra("title");
        // Without a category there is nothing to request. The return skips the view setup and the
        // initial load.
        if (bookcategoryid2 == -1) {
            Toast.show("参数错误");
            finish();
            return;
        }
        ((TextView) findViewById(R.id.titlebar_title)).setText(title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LibraryCategoryListActivity.this,LibraryCategorySearchActivity.class);
                // Passes the same category id to the search screen under the same extra key.
                intent.putExtra("bookcategoryid2",bookcategoryid2);
                startActivity(intent);
            }
        });
        bookListView = (RecyclerView) findViewById(R.id.library_categorylist_rv);
        refreshView = (BGARefreshLayout) findViewById(R.id.library_categorylist_refresh);

        myAdapter = new MyAdapter();
        bookListView.setLayoutManager(new LinearLayoutManager(this));
        bookListView.setAdapter(myAdapter);

        // true enables the load-more footer, which drives loadMore through the delegate below.
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning true tells the layout that a load is in progress. loadMore's callbacks
                // end it with endLoadingMore.
                loadMore();
                return true;
            }
        });
        loadData();
    }

    private void loadMore() {
        // Requests the page after the last one shown. currentPage advances only after books
        // arrive, so a failed or empty request is retried for the same page next time.
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(),bookcategoryid2, currentPage + 1));
            request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
            }.getType()));
            request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
                @Override
                public void onSuccess(List<Book> entity) {
                    // An empty page means the end was reached. The toast reports that everything
                    // is loaded, and currentPage stays where it is.
                    if (entity.size() > 0) {
                        currentPage++;
                        bookList.addAll(entity);
                        myAdapter.notifyDataSetChanged();
                    } else
                        Toast.show("已全部加载完毕");
                    // endLoadingMore is called on success, failure and exception, so the footer
                    // stops in every outcome.
                    refreshView.endLoadingMore();
                }

                @Override
                public void onFailure(int code, String message) {
                    refreshView.endLoadingMore();
                }

                @Override
                public void onException(Request request, Exception e) {
                    super.onException(request, e);
                    Toast.show("获取数据失败");
                    refreshView.endLoadingMore();
                }
            });
            Global.getHttpClient().send(request);

    }

    private void loadData() {
        // Always requests page 0. currentPage is reset only once this response succeeds.
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(), bookcategoryid2,0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                refreshView.endRefreshing();
                // Reset only after success, so a failed refresh keeps paging from where the list
                // already is.
                currentPage = 0;
                bookList.clear();
                if (entity.size() > 0) {
                    bookList.addAll(entity);
                } else {
                    // Placeholder item shown as the "no books" view
                    Book book = new Book();
                    // View type -1 makes getItemViewType return -1, which onCreateViewHolder turns
                    // into a NoneHolder showing the "sorry, no books" text.
                    book.setViewtype(-1);
                    bookList.add(book);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                // A failure only stops the indicator. The earlier list and currentPage are left
                // unchanged.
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

    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Only view type 0 gets the book row layout. Any other value, including the
            // placeholder's -1, gets the empty-state layout.
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.item_library_rank, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Book book = bookList.get(position);
            // Checks the same view type that chose the holder, so each cast matches the holder
            // created for this position.
            if (book.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) holder;
                // If the cover fails to load, the bundled default cover is shown instead.
                CBSGlide.with(LibraryCategoryListActivity.this).load(QiniuPath.getQiniuPath(book.getImage()))
                        .error(R.mipmap.background_book_defaultcover).into(contentHolder.coverView);
                contentHolder.nameView.setText(book.getName());
                contentHolder.authorView.setText(book.getAuthor());
                contentHolder.summaryView.setText(book.getSummary());
                // The tag carries the bound book to itemClick. It is rewritten on every bind, so a
                // recycled row opens the book it now shows.
                contentHolder.itemView.setTag(book);
            } else {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("抱歉，暂无图书");
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows take their type from the Book itself. The placeholder sets -1, and a book is
            // drawn as a content row only when this is 0.
            return bookList.get(position).getViewtype();
        }
    }

    /**
     * One listener is shared by every ContentHolder. As an instance field it is initialised when
     * the activity object is built, before any holder exists.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a tag are ignored. Only bound book rows carry one.
            if (v.getTag() != null) {
                Book book = (Book) v.getTag();
                Intent intent = new Intent(LibraryCategoryListActivity.this, BookDetailActivity.class);
                // BookDetailActivity receives the book id under the key subjectId.
                intent.putExtra("subjectId", book.getId());
                startActivity(intent);
            }
        }
    };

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
            // Attached once per holder. The book to open comes from the tag set in
            // onBindViewHolder.
            itemView.setOnClickListener(itemClick);
        }
    }

    private class NoneHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            descView = (TextView) itemView.findViewById(R.id.desc);
        }
    }
}

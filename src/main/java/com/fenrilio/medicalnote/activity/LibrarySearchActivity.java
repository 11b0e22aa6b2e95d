/*
 * Lets the user search a remote book catalogue by keyword, switching between a panel of past
 * search terms and a paged result list. A search starts from the Enter key, the submit button or a
 * tapped history entry. search() records the term, swaps the panels and calls loadData(), which
 * fetches page 0 and replaces bookList. Pull-to-refresh reruns loadData() and pulling past the end
 * calls loadMore(), which appends the next page. The two adapters read the shared historyList and
 * bookList directly, and currentKey and currentPage carry the active query between these requests.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Book;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

public class LibrarySearchActivity extends CBSActivity {

    private EditText searchEtView;

    private LinearLayout searchView;
    private LoadingFrameLayout resultView;

    private ImageView deleteView;
    private TextView submitView;

    private BGARefreshLayout refreshView;
    private HistoryAdapter historyAdapter;
    private MyAdapter adapter;

    private RecyclerView historylistView;
    private RecyclerView bookListView;

    private List<String> historyList = new ArrayList<>();

    /**
     * Format arguments are the server host, the URL-encoded key and the page number, with 0 as the
     * first page requested; page size is fixed at 20. For example, key "heart" and page 2 give
     * .../book/api/v1/books?key=heart&pagesize=20&pageno=2.
     */
    private String url = "%s/book/api/v1/books?key=%s&pagesize=20&pageno=%d";

    private List<Book> bookList = new ArrayList<>();

    /**
     * Number of the last page appended to bookList; loadData resets it to 0 and loadMore advances
     * it only when a non-empty page arrives.
     */
    private int currentPage;
    /**
     * Term of the latest search; refresh and load-more reuse it instead of reading the text box,
     * so editing the box without searching does not change what they fetch.
     */
    private String currentKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);

        searchEtView = (EditText) findViewById(R.id.search_et);
        searchView = (LinearLayout) findViewById(R.id.searchView);
        resultView = (LoadingFrameLayout) findViewById(R.id.resultView);
        deleteView = (ImageView) findViewById(R.id.search_delete);
        submitView = (TextView) findViewById(R.id.search_sumbit);
        refreshView = (BGARefreshLayout) findViewById(R.id.medicinesearch_refresh);

        resultView.setLoadingAnimation(null);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the box while results are shown brings back the history panel; the results stay
        // in bookList.
        searchEtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        searchEtView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text, whether by typing or by the delete button, returns to the
                // history panel and hides both buttons.
                if (s.toString().equals("")) {
                    showHistory();
                    submitView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.INVISIBLE);
                } else {
                    submitView.setVisibility(View.VISIBLE);
                    deleteView.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEtView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both its down and up events so the box's default key
                // handling never sees it, but only the down event searches, giving one search per
                // press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String input = searchEtView.getText().toString().trim();
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(input);
                    }
                    return true;
                }
                return false;
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
                submitView.setVisibility(View.GONE);
                // Setting empty text also fires afterTextChanged, which hides the delete button
                // and calls showHistory again.
                searchEtView.setText("");
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = searchEtView.getText().toString().trim();
                search(input);
            }
        });

        historylistView = (RecyclerView) findViewById(R.id.search_history_rv);
        historylistView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new HistoryAdapter();
        historylistView.setAdapter(historyAdapter);

        bookListView = (RecyclerView) findViewById(R.id.medicinesearch_rv);
        bookListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        bookListView.setAdapter(adapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Pull-down reloads page 0 of the current term; pull-up at the end appends the next page.
        // Returning true tells the layout that loading more has begun; loadMore's callbacks end it
        // with endLoadingMore.
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData(currentKey);
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                loadMore(currentKey);
                return true;
            }
        });
        // Start on the history panel, which is empty until the first search.
        showHistory();
    }

    /**
     * Requests page currentPage + 1. Only a non-empty reply appends the books and advances
     * currentPage, so an empty reply, a failure or an exception leaves the counter alone and the
     * next pull asks for the same page. Example: after a search currentPage is 0, so this asks for
     * pageno=1; twenty books back make currentPage 1 and the next call asks for pageno=2. Each
     * outcome ends the load-more state.
     */
    private void loadMore(String currentKey) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(currentKey), currentPage + 1));
        request.setDecoder(new GsonDecoder<List<Book>>(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                if (entity.size() > 0) {
                    currentPage++;
                    bookList.addAll(entity);
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty page means nothing more is available; a toast is shown and the list
                    // is unchanged.
                    Toast.show("已全部加载完毕");
                }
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

    /**
     * Ignores empty or null input. Callers trim the text first, so a box holding only spaces does
     * not search.
     */
    private void search(String input) {
        if (!TextUtils.isEmpty(input)) {
            currentKey = input;
            // most recent search goes to the top of the history, without duplicates
            if (historyList.size() == 0) {
                historyList.add(input);
            } else {
                if (historyList.contains(input)) {
                    historyList.remove(input);
                }
                historyList.add(0, input);
            }
            // Swap to the result panel and drop the previous results and page counter; loadData's
            // success callback fills bookList again.
            searchView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            resultView.startLoading();
            loadData(input);
            bookList.clear();
            currentPage = 0;
            adapter.notifyDataSetChanged();
            hideSoftInput();
            resultView.startLoading();
        }
    }

    /**
     * Hides the result panel and shows the history panel, stopping the loading state first so the
     * indicator is not left running. The notify here is what makes history changes from search()
     * appear, since search() reorders historyList without notifying the adapter.
     */
    private void showHistory() {
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches page 0 for key and, on success, replaces bookList with it and resets currentPage, so
     * it serves both a new search and pull-to-refresh. An empty reply leaves a single item with
     * viewtype -1 in the list, which MyAdapter turns into the no-results row. Each outcome stops
     * both the panel's loading indicator and the pull-to-refresh header.
     */
    private void loadData(String key) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), 0));
        request.setDecoder(new GsonDecoder<List<Book>>(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                currentPage = 0;
                bookList.clear();
                if (entity.size() == 0) {
                    // placeholder item that renders the "nothing found" view
                    Book book = new Book();
                    book.setViewtype(-1);
                    bookList.add(book);
                } else {
                    bookList.addAll(entity);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                // On failure the page counter and the list already shown are kept.
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
                resultView.stopLoading();
                refreshView.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Lists historyList in its current order, newest first; each row's tag holds its term for
     * historyitemClick.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch, parent, false);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HistoryHolder historyHolder = (HistoryHolder) holder;
            historyHolder.historyView.setText(historyList.get(position));
            historyHolder.itemView.setTag(historyList.get(position));
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }
    }

    private class HistoryHolder extends RecyclerView.ViewHolder {

        private TextView historyView;

        public HistoryHolder(View itemView) {
            super(itemView);
            historyView = (TextView) itemView.findViewById(R.id.item_search_history);
            itemView.setOnClickListener(historyitemClick);
        }
    }

    /**
     * Picks the row layout from each Book's viewtype: 0 gives a book row with cover, name, author
     * and summary, and any other value gives the no-results row. getItemViewType and
     * onBindViewHolder read the same field, so the holder cast in onBindViewHolder matches the
     * holder that onCreateViewHolder built.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                view = getLayoutInflater().inflate(R.layout.item_library_rank, parent, false);
                holder = new ContentHolder(view);
            } else {
                view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Book book = bookList.get(position);
            if (book.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) holder;
                // The stored image value goes through QiniuPath.getQiniuPath before loading; if
                // the load fails, the default cover drawable is shown.
                CBSGlide.with(LibrarySearchActivity.this).load(QiniuPath.getQiniuPath(book.getImage())).error(R.mipmap.background_book_defaultcover).into(contentHolder.coverView);
                contentHolder.nameView.setText(book.getName());
                contentHolder.authorView.setText(book.getAuthor());
                contentHolder.summaryView.setText(book.getSummary());
                // The tag carries the Book to itemClick.
                contentHolder.itemView.setTag(book);
            } else {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("抱歉，没有找到相关书籍");
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return bookList.get(position).getViewtype();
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

    /**
     * Runs the tapped term as a search, which also moves it to the top of the history. It then
     * puts the term in the box with the cursor at its end; setting the text fires afterTextChanged
     * with non-empty text, which shows the submit and delete buttons.
     */
    private View.OnClickListener historyitemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                String key = (String) v.getTag();
                search(key);
                searchEtView.setText(key);
                searchEtView.setSelection(key.length());
            }
        }
    };

    /**
     * Opens BookDetailActivity for the tapped book, passing its id as the "subjectId" extra.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Book book = (Book) v.getTag();
                Intent intent = new Intent(LibrarySearchActivity.this, BookDetailActivity.class);
                intent.putExtra("subjectId", book.getId());
                startActivity(intent);
            }
        }
    };
}

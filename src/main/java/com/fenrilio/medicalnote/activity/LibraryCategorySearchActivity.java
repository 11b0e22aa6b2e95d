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

/**
 * Searches books inside one second-level category given by the "bookcategoryid2" extra. It
 * switches between a search-history panel and a paged result list.
 */
public class LibraryCategorySearchActivity extends CBSActivity {

    private EditText searchEtView;
    private LinearLayout searchView;
    private LoadingFrameLayout resultView;

    private ImageView deleteView;
    private TextView submitView;
    private RecyclerView historylistView;
    private RecyclerView bookListView;
    /**
     * Search history, most recent first and without duplicates. It is kept in this field and is
     * lost with the activity.
     */
    private List<String> historyList=new ArrayList<>();
    private HistoryAdapter historyAdapter;
    private MyAdapter adapter;
    private BGARefreshLayout refreshView;
    /**
     * The last non-empty key passed to search(). Pull-to-refresh and load-more reuse it.
     */
    private String currentKey;
    /**
     * Index of the last page merged into bookList. The first page is 0, so load-more asks for
     * currentPage + 1.
     */
    private int currentPage;
    /**
     * Filled as (host, key, page, category). For example, key "abc" on page 1 in category 7 gives
     * ".../books?key=abc&pagesize=20&pageno=1&bookcategoryid2=7".
     */
    private String url=  "%s/book/api/v1/books?key=%s&pagesize=20&pageno=%d&bookcategoryid2=%d";
    private List<Book> bookList=new ArrayList<>();

    /**
     * -1 means the extra was absent. onCreate stops setup in that case.
     */
    private int bookcategoryid2=-1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);
        bookcategoryid2=getIntent().getIntExtra("bookcategoryid2",-1);
        // finish() does not return from onCreate, so all view setup sits in the else branch and
        // the UI is never wired for a missing category.
        if(bookcategoryid2==-1){
           Toast.show("参数错误");
           finish();
        }else{
            searchEtView=(EditText) findViewById(R.id.search_et);
            searchView=(LinearLayout)findViewById(R.id.searchView);
            resultView=(LoadingFrameLayout)findViewById(R.id.resultView);
            deleteView=(ImageView)findViewById(R.id.search_delete);
            submitView=(TextView) findViewById(R.id.search_sumbit);
            refreshView=(BGARefreshLayout)findViewById(R.id.medicinesearch_refresh);
            resultView.setLoadingAnimation(null);

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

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
                    // Emptying the field brings back the history panel and hides the submit and
                    // delete controls. Any text shows both again.
                    if(s.toString().equals("")){
                        showHistory();
                        submitView.setVisibility(View.GONE);
                        deleteView.setVisibility(View.INVISIBLE);
                    }else{
                        submitView.setVisibility(View.VISIBLE);
                        deleteView.setVisibility(View.VISIBLE);
                    }
                }
            });
            searchEtView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true consumes the Enter key, so the EditText never receives it.
                    if(keyCode == KeyEvent.KEYCODE_ENTER){
                        String input=searchEtView.getText().toString().trim();
                        if(event.getAction() == KeyEvent.ACTION_DOWN){
                            search(input);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // setText("") also runs afterTextChanged with empty text, which hides the delete icon
            // and shows history again.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistory();
                    submitView.setVisibility(View.GONE);
                    searchEtView.setText("");
                }
            });
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input=searchEtView.getText().toString().trim();
                    search(input);
                }
            });
            historylistView=(RecyclerView)findViewById(R.id.search_history_rv) ;
            historylistView.setLayoutManager(new LinearLayoutManager(this));
            historyAdapter= new HistoryAdapter();
            historylistView.setAdapter(historyAdapter);

            bookListView=(RecyclerView) findViewById(R.id.medicinesearch_rv);
            bookListView.setLayoutManager(new LinearLayoutManager(this));
            adapter=new MyAdapter();
            bookListView.setAdapter(adapter);

            refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
            // Refresh reloads page 0 for the current key. Load-more appends the next page for the
            // same key.
            refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
                @Override
                public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                    loadData(currentKey);
                }
                @Override
                public boolean onBGARefreshLayoutBeginLoadingMore(
                        BGARefreshLayout refreshLayout) {
                    // Returning true keeps the footer in its loading state until endLoadingMore is
                    // called. Every handler in loadMore makes that call.
                    loadMore(currentKey);
                    return true;
                }
            });
            showHistory();
        }

    }


    /**
     * Fetches page currentPage + 1 and appends it. currentPage advances only when the page has
     * books, so an empty page leaves the index unchanged and the next pull asks for the same page
     * again.
     */
    private void loadMore(String key) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), currentPage + 1,bookcategoryid2));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book>entity) {
                // An empty page means nothing more is available. The list stays as it is and a
                // notice is shown.
                if(entity.size()>0){
                    currentPage++;
                    bookList.addAll(entity);
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.show("已全部加载完毕");
                }
                refreshView.endLoadingMore();
            }

            @Override
            public void onFailure(int code, String message) {
                // A failure ends the footer with no message and no change to the page index.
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
     * Runs a new search for non-empty input. It records the key in history, switches to the result
     * panel and drops the previous results. Empty or whitespace-only input does nothing.
     */
    private void search(String input) {
        if(!TextUtils.isEmpty(input)){
            currentKey=input;
            if (historyList.size()==0){
                historyList.add(input);
            }else{
                // Remove, then insert at 0, moves a repeated key to the front instead of adding a
                // second copy. For example, ["b","a"] searched with "a" becomes ["a","b"].
                if(historyList.contains(input)){
                    historyList.remove(input);
                }
                historyList.add(0,input);
            }
            searchView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            resultView.startLoading();
            loadData(input);
            bookList.clear();
            currentPage=0;
            adapter.notifyDataSetChanged();
            hideSoftInput();
            resultView.startLoading();
        }
    }

    /**
     * Hides the result panel and stops its loading state, then shows the history panel with the
     * list redrawn.
     */
    private void showHistory(){
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    private class NoneHolder extends  RecyclerView.ViewHolder{
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            iconView=(ImageView)itemView.findViewById(R.id.icon);
            descView=(TextView)itemView.findViewById(R.id.desc);
        }
    }

    private class HistoryHolder extends RecyclerView.ViewHolder{

        private TextView historyView;

        public HistoryHolder(View itemView) {
            super(itemView);
            historyView=(TextView) itemView.findViewById(R.id.item_search_history);
            itemView.setOnClickListener(historyitemClick);
        }
    }

    /**
     * Lists historyList in order. Each row's tag holds its key for historyitemClick.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch,parent, false);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HistoryHolder historyHolder=(HistoryHolder) holder;
            historyHolder.historyView.setText(historyList.get(position));
            historyHolder.itemView.setTag(historyList.get(position));
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }
    }

    /**
     * Loads page 0 for key and replaces bookList. currentPage returns to 0 with the list, so
     * load-more starts again at page 1; a failure keeps both.
     */
    private void loadData(String key) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), 0,bookcategoryid2));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book>entity) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                currentPage=0;
                bookList.clear();
                // A single placeholder keeps the list non-empty, so the adapter renders the
                // "nothing found" row.
                if(entity.size()==0){
                    // placeholder item shown as the "nothing found" row
                    Book book=new Book();
                    book.setViewtype(-1);
                    bookList.add(book);
                }else{
                    bookList.addAll(entity);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                resultView.stopLoading();
                refreshView.endRefreshing();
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
     * search() comes first. The setText that follows fires afterTextChanged with non-empty text,
     * which shows submit and delete. The cursor is then moved to the end of the key.
     */
    private View.OnClickListener historyitemClick =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag()!=null){
                String  key=(String) v.getTag();
                search(key);
                searchEtView.setText(key);
                searchEtView.setSelection(key.length());
            }
        }
    };

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Book set in onBindViewHolder. A row with no tag does not open a
            // detail page.
            if(v.getTag()!=null){
                Book book=(Book)v.getTag();
                Intent intent=new Intent(LibraryCategorySearchActivity.this,BookDetailActivity.class);
                intent.putExtra("subjectId",book.getId());
                startActivity(intent);
            }
        }
    };

    private class ContentHolder extends RecyclerView.ViewHolder{

        private ImageView coverView;
        private TextView nameView;
        private TextView authorView;
        private TextView summaryView;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView=(ImageView)itemView.findViewById(R.id.item_rank_cover);
            nameView=(TextView)itemView.findViewById(R.id.item_rank_name);
            authorView=(TextView)itemView.findViewById(R.id.item_rank_author);
            summaryView=(TextView) itemView.findViewById(R.id.item_rank_summary);
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Rows come from bookList. Viewtype 0 is a book row and any other value is the "nothing found"
     * row.
     */
    private class MyAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder=null;
            if(viewType==0){
                View view=getLayoutInflater().inflate(R.layout.item_library_rank,parent, false);
                holder=new ContentHolder(view);
            }else{
                View view=getLayoutInflater().inflate(R.layout.item_none,parent, false);
                holder=new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Book book=bookList.get(position);
            // The holder was created for this same viewtype, so the cast matches the holder built
            // in onCreateViewHolder.
            if(book.getViewtype()==0){
                ContentHolder contentHolder=(ContentHolder) holder;
                CBSGlide.with(LibraryCategorySearchActivity.this)
                        .load(QiniuPath.getQiniuPath(book.getImage()))
                        .error(R.mipmap.background_book_defaultcover)
                        .into(contentHolder.coverView);
                contentHolder.nameView.setText(book.getName());
                contentHolder.authorView.setText(book.getAuthor());
                contentHolder.summaryView.setText(book.getSummary());
                contentHolder.itemView.setTag(book);
            }else{
                NoneHolder noneHolder=(NoneHolder)holder;
                noneHolder.descView.setText("抱歉，没有找到相关书籍");
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Passes each book's viewtype to onCreateViewHolder, which keeps holder type and bound
            // data in step.
            return bookList.get(position).getViewtype();
        }
    }
}

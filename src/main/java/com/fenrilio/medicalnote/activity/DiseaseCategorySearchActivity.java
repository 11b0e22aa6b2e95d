/*
 * Searches disease categories by keyword and switches one screen between a history list and a
 * paged result list. Typing toggles the submit and clear buttons, and Enter, the submit button or
 * tapping a history row sends the text to search. search records the query in the in-memory
 * history, shows the results panel and asks loadData for page 0. Pull-down refresh repeats page 0
 * for currentKey, and pull-up calls loadMore for the next page. Both share currentKey, currentPage
 * and the data list that MyAdapter renders, and tapping a result opens the detail screen with that
 * category's id.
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
import com.renvivex.ui.toast.Toast;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.DiseaseCategory;

import java.util.ArrayList;
import java.util.List;

public class DiseaseCategorySearchActivity extends CBSActivity {

    private EditText searchEtView;
    //历史搜索数据
    private List<String> historyList = new ArrayList<>();

    //搜索视图
    private LinearLayout searchView;
    private TextView submitView;
    private ImageView deleteView;

    //历史搜索列表
    private RecyclerView historylistView;
    private HistoryAdapter historyAdapter;

    //搜索结果列表
    private LoadingFrameLayout resultView;
    private RecyclerView categoryListView;
    private MyAdapter adapter;
    private BGARefreshLayout refreshView;


    /**
     * Last non-empty, trimmed query passed to search; refresh and load-more reuse it so they page
     * through the same results even if the input box has been edited since.
     */
    private String currentKey;
    /**
     * Page number of the last page merged into data; loadData resets it to 0, and loadMore
     * advances it only when a page comes back non-empty.
     */
    private int currentPage;

    /**
     * Results shown by MyAdapter; an empty list makes the adapter show a single placeholder row
     * instead.
     */
    private List<DiseaseCategory> data = new ArrayList<>();
    /**
     * Filled by String.format with the server host, the URI-encoded key and a page number; page
     * size is fixed at 20, so a first load asks for pageno=0 and the following load-more for
     * pageno=1.
     */
    private String url = "%s/disease/api/v1/diseasecategorys?key=%s&pagesize=20&pageno=%d";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_category_search);
        setup();
    }

    private void setup() {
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

        // Tapping the box returns to the history list even while results are shown.
        searchEtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        //输入框监听输入状态，显示和隐藏提交及删除按钮
        searchEtView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box by any means, including setText("") from the clear button,
                // returns to the history list; the clear button becomes INVISIBLE so it keeps its
                // layout space, while submit is GONE.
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

        //键盘事件监听
        searchEtView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed for both its down and up events so the box does not handle it
                // itself, but search runs only on ACTION_DOWN, giving one search per key press.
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

        //输入框删除按钮点击事件，清空输入框中的内容
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setText("") below also fires afterTextChanged, which repeats showHistory and
                // hides the clear button itself.
                showHistory();

                submitView.setVisibility(View.GONE);
                searchEtView.setText("");
            }
        });

        // Same path as Enter: the trimmed text goes to search, which ignores blank input.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = searchEtView.getText().toString().trim();

//                    调用搜索接口
                search(input);

            }
        });

        //历史搜索列表
        historylistView = (RecyclerView) findViewById(R.id.search_history_rv);
        historylistView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new HistoryAdapter();
        historylistView.setAdapter(historyAdapter);

        //搜索结果列表
        categoryListView = (RecyclerView) findViewById(R.id.medicinesearch_rv);
        categoryListView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new MyAdapter();
        categoryListView.setAdapter(adapter);

        //搜索结果刷新控件
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Both gestures use currentKey rather than the box text, so they act on the results
        // currently displayed.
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


        // The screen starts on the history list, which stays empty until a search is made.
        showHistory();
    }

    //加载更多搜索数据
    private void loadMore(String currentKey) {
        // Asks for the page after currentPage; currentPage is not advanced until a non-empty page
        // arrives, so after a failed or empty request another pull-up asks for the same page
        // again.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(currentKey), currentPage + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<DiseaseCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<DiseaseCategory>>() {
            @Override
            public void onSuccess(List<DiseaseCategory> entity) {
                // An empty page is treated as the end of the results: nothing is appended and a
                // toast tells the user everything is loaded.
                if (entity.size() > 0) {
                    currentPage++;
                    data.addAll(entity);
                    adapter.notifyDataSetChanged();

                } else {
                    Toast.show("已全部加载完毕");
                }

                // Each of the three outcomes ends the load-more state so the footer indicator does
                // not stay visible.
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

    //搜索处理
    private void search(String input) {
        // Blank input (callers trim it first) does nothing, leaving the current view, currentKey
        // and history unchanged.
        if (!TextUtils.isEmpty(input)) {
            currentKey = input;
//            根据搜索结果修改历史搜索记录
            if (historyList.size() == 0) {
                historyList.add(input);
            } else {
                // The query moves to the front with no duplicates: with history [a, b, c],
                // searching b removes it to give [a, c] and reinserts it at index 0, giving [b, a,
                // c]. The list lives only in this instance's memory.
                if (historyList.contains(input)) {
                    historyList.remove(input);

                }
                historyList.add(0, input);
            }
            //隐藏历史搜索列表，展示结果列表
            searchView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            resultView.startLoading();
            //加载搜索结果数据
            loadData(input);
            // Drops the previous query's results and page counter right away; loadData's success
            // handler clears data again before filling it, so results of different queries are not
            // mixed.
            data.clear();
            currentPage = 0;
            adapter.notifyDataSetChanged();
            //隐藏软键盘
            hideSoftInput();
        }
    }

    //显示历史搜索列表
    private void showHistory() {
        // Stops the result panel's loading animation before hiding it, in case a search is still
        // pending; a response that arrives later still fills data while the panel is hidden.
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        // search() edits historyList while the history view is hidden and does not notify the
        // adapter. The refresh happens here when the history view is shown again.
        historyAdapter.notifyDataSetChanged();
    }

    //历史记录点击跳转相应的搜索结果
    private View.OnClickListener historyitemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are set in HistoryAdapter.onBindViewHolder to the row's query string.
            if (v.getTag() != null) {
                String key = (String) v.getTag();
                search(key);
                // Filling the box after search fires afterTextChanged with non-empty text, which
                // shows the submit and clear buttons; setSelection puts the cursor after the last
                // character.
                searchEtView.setText(key);
                searchEtView.setSelection(key.length());
            }
        }
    };

    private void loadData(String key) {
        // Always requests page 0 of the key; used both for a new search and for pull-down refresh.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<DiseaseCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<DiseaseCategory>>() {
            @Override
            public void onSuccess(List<DiseaseCategory> entity) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                // A fresh search or a pull-to-refresh restarts paging from page 0 with the list.
                currentPage = 0;
                data.clear();
                data.addAll(entity);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                // A failure leaves the current list and page counter untouched and only ends the
                // loading and refresh indicators.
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


    //历史搜索列表类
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
            // The tag carries the query string that historyitemClick reads back when the row is
            // tapped.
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
            // One shared listener serves all rows and tells them apart by the tag set at bind
            // time.
            itemView.setOnClickListener(historyitemClick);
        }
    }


    private class MyAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 comes from getItemViewType only when data is empty.
            if (viewType == 1){
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                return new NoneHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_disease_category, parent, false);
                return new MyHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows of type 1 need no binding because NoneHolder sets its text once on
            // creation.
            if (getItemViewType(position) == 0){
                MyHolder myHolder = (MyHolder) holder;
                DiseaseCategory category = data.get(position);
                myHolder.nameView.setText(category.getName());
                // The tag holds the DiseaseCategory that itemClick uses to open its detail screen.
                myHolder.itemView.setTag(category);
            }
        }

        @Override
        public int getItemCount() {
            // With no results the list still has one row, the placeholder: 0 results give a count
            // of 1 of type 1, while 3 results give 3 rows of type 0.
            return (data.size() == 0) ? 1 : data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether data is empty, so all rows share one type at any
            // moment.
            return (data.size() == 0) ? 1 : 0;
        }
    }

    private class MyHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public MyHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            itemView.setOnClickListener(itemClick);
        }
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                DiseaseCategory category = (DiseaseCategory) v.getTag();
                Intent intent = new Intent(DiseaseCategorySearchActivity.this, DiseaseCategoryDetailActivity.class);
                // Passes the tapped category's id in the extra named subjectId.
                intent.putExtra("subjectId" , category.getId());
                startActivity(intent);
            }
        }
    };

    private class NoneHolder extends RecyclerView.ViewHolder{

        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            descView = (TextView) itemView.findViewById(R.id.desc);
            // The message is set once at creation since every placeholder row shows the same text.
            descView.setText("抱歉，没有找到相关百科");
        }
    }
}

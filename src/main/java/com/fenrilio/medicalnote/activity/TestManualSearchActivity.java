/*
 * Lets the user search examinations by keyword and keeps a history of past searches in memory. The
 * screen switches between two areas: searchView with the history list, shown by showHistory, and
 * resultView with the results, shown by search. search records the keyword, switches to the
 * results area and calls loadData, which URL-encodes the key, sends the request and fills
 * examinationLists. When nothing matches, loadData adds a single placeholder with view type -1
 * instead. currentKey keeps the last keyword so pull-to-refresh can repeat that search. Tapping a
 * history row runs its search again, and tapping a result row opens TestManualDetailActivity.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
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
import com.fenrilio.medicalnote.entry.Examination;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TestManualSearchActivity extends CBSActivity {

    private EditText searchEtView;
    private LinearLayout searchView;
    private RecyclerView historylistView;
    /**
     * Search history, newest first, kept only while this activity lives; search adds to it and
     * HistoryAdapter reads it directly.
     */
    private List<String> historyList = new ArrayList<>();
    private LoadingFrameLayout resultView;
    private ImageView deleteView;
    private TextView submitView;

    private RecyclerView examinationListView;
    private BGARefreshLayout refreshView;
    private HistoryAdapter historyAdapter;
    private MyAdapter adapter;

    /**
     * Formatted with the server host and the URL-encoded key.
     */
    private String url = "%s/examination/api/v1/examinations?key=%s";

    /**
     * Keyword of the last search, reused by pull-to-refresh; it stays null until the first search.
     */
    private String currentKey;
    private int currentPage;

    private List<Examination> examinationLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_manual_search);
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
        // Tapping the field returns to the history list, even while results are shown.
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
                // An emptied field brings back the history and hides the submit and clear buttons,
                // and any text shows them again. Clearing through deleteView also lands here,
                // because setText("") fires this watcher.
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
                boolean handled = false;
                // ENTER is consumed on both key-down and key-up so the field does not handle it,
                // but search runs only on key-down, so one press searches once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String input = searchEtView.getText().toString().trim();
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(input);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Setting the text to empty also fires afterTextChanged, which hides deleteView and calls
        // showHistory again.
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
                String input = searchEtView.getText().toString().trim();
                search(input);
            }
        });

        historylistView = (RecyclerView) findViewById(R.id.search_history_rv);
        historylistView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new HistoryAdapter();
        historylistView.setAdapter(historyAdapter);

        examinationListView = (RecyclerView) findViewById(R.id.medicinesearch_rv);
        examinationListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        examinationListView.setAdapter(adapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
        // Pulling down repeats the last search with currentKey; returning false declines
        // load-more, so results come from a single request.
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData(currentKey);
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });
        showHistory();
    }

    /**
     * Does nothing for empty input; callers pass trimmed text, so whitespace-only input is ignored
     * as well.
     */
    private void search(String input) {
        if (!TextUtils.isEmpty(input)) {
            currentKey = input;
            // The keyword moves to the front with no duplicates: with history [b, a], searching
            // "a" removes it and inserts it at index 0, giving [a, b].
            if (historyList.size() == 0) {
                historyList.add(input);
            } else {
                if (historyList.contains(input)) {
                    historyList.remove(input);
                }
                historyList.add(0, input);
            }
            searchView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            resultView.startLoading();
            loadData(input);
            // The old results are cleared and the adapter is told, so the previous search's rows
            // are not shown under the new keyword.
            examinationLists.clear();
            adapter.notifyDataSetChanged();
            hideSoftInput();
            resultView.startLoading();
        }
    }

    /**
     * Switches back to the history area and rebinds it, so keywords added by search appear when
     * the list is shown again.
     */
    private void showHistory() {
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one search request for key; every handler outcome stops both the loading frame and the
     * pull-to-refresh indicator and resets currentPage to 0.
     */
    private void loadData(final String key) {
        // the key is user input and goes into the query string
        String encodedKey = key;
        try {
            if (key != null) {
                // Encodes the key as UTF-8 form data so spaces and symbols survive in the query,
                // e.g. "a b" becomes "a+b"; a null key is passed on unchanged.
                encodedKey = URLEncoder.encode(key, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset is refused, the raw key goes into the URL.
            encodedKey = key;
        }
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), encodedKey, 0));
        request.setDecoder(new GsonDecoder<List<Examination>>(new TypeToken<List<Examination>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Examination>>() {
            @Override
            public void onSuccess(List<Examination> entity) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                currentPage = 0;
                examinationLists.clear();
                if (entity.size() == 0) {
                    // placeholder item that shows the "nothing found" view
                    Examination examination = new Examination();
                    examination.setViewtype(-1);
                    examinationLists.add(examination);
                } else {
                    examinationLists.addAll(entity);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                currentPage = 0;
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
                resultView.stopLoading();
                refreshView.endRefreshing();
                currentPage = 0;
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Binds each history string into a row and tags the row with that string for historyitemClick.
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
     * Runs the search for the tapped keyword first, then puts the keyword in the field with the
     * cursor at its end; because the text is not empty, the submit and clear buttons become
     * visible.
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
     * Two row kinds, chosen by each Examination's view type: type 0 gets a content row with the
     * name, and any other type, such as the -1 placeholder, gets the "nothing found" row.
     * getItemViewType and onBindViewHolder read the same field, so the cast in onBindViewHolder
     * matches the holder created for that type.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Examination examination = examinationLists.get(position);
            if (examination.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) holder;
                contentHolder.nameView.setText(examination.getName());
                contentHolder.itemView.setTag(examination);
            } else {
                NoneHolder noneHolder = (NoneHolder) holder;
                // The placeholder row gets no tag and no click listener, so tapping it does
                // nothing.
                noneHolder.descView.setText("抱歉，没有找到相关检验项目");
            }
        }

        @Override
        public int getItemViewType(int position) {
            return examinationLists.get(position).getViewtype();
        }

        @Override
        public int getItemCount() {
            return examinationLists.size();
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

    private class ContentHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_search_history);
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Opens the detail screen with the tagged examination's id; only content rows set a tag.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Examination examination = (Examination) v.getTag();
                Intent intent = new Intent(TestManualSearchActivity.this, TestManualDetailActivity.class);
                intent.putExtra("examinationid", examination.getId());
                startActivity(intent);
            }
        }
    };


}

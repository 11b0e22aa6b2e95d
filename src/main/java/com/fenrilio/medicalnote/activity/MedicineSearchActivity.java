/*
 * Android screen for searching medicines by keyword against a paged server endpoint, switching
 * between a search-history panel and a results panel. Enter or the submit button calls search,
 * which moves the keyword to the front of historyList, swaps panels and calls loadData for page 0.
 * Pull-to-refresh repeats loadData with currentKey, and load-more calls loadMore to append page
 * currentPage + 1. The two loads share medicineLists, currentPage and currentKey. An empty first
 * page becomes one placeholder Medicine with view type -1, which MyAdapter draws as a "not found"
 * row, and tapping a real result opens MedicineDetailActivity with its id.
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
import com.fenrilio.medicalnote.entry.Medicine;

import java.util.ArrayList;
import java.util.List;

/**
 * 药品搜索界面
 */

public class MedicineSearchActivity extends CBSActivity {
    private EditText searchEtView;
    private ImageView deleteView;
    private TextView submitView;
    private LinearLayout searchView;
    private LoadingFrameLayout resultView;
    private RecyclerView historylistView;
    private HistoryAdapter historyAdapter;
    /**
     * Keywords newest first with no duplicates, because search removes an existing copy before
     * inserting at index 0; HistoryAdapter renders it.
     */
    private List<String> historyList = new ArrayList<>();
    private RecyclerView medicineListView;
    private BGARefreshLayout refreshView;
    /**
     * Format arguments are the server host, the Uri-encoded keyword and the page number, with a
     * fixed page size of 20; for example, loadMore with currentPage 0 fills in pageno=1.
     */
    private String url = "%s/medicine/api/v1/medicines?key=%s&pagesize=20&pageno=%d";
    /**
     * Backs MyAdapter; it holds either real results or the single placeholder entry that loadData
     * adds for an empty first page.
     */
    private List<Medicine> medicineLists = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Index of the last page appended to medicineLists; a search and loadData reset it to 0, and
     * loadMore advances it only when a page comes back non-empty.
     */
    private int currentPage;
    /**
     * Set only by search to the trimmed, non-empty keyword; refresh and load-more reuse it.
     */
    private String currentKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search);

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

        // Tapping the field brings the history panel back over any shown results.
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
                // An empty field returns to history and hides both buttons; INVISIBLE keeps the
                // delete icon's layout space, while GONE collapses the submit button.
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

        // Enter is reported as handled on both key down and key up so the event is consumed, but
        // search runs only on ACTION_DOWN, so one press sends one request.
        searchEtView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                    String input = searchEtView.getText().toString().trim();
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(input);
                    }
                }

                return handled;
            }
        });
        // Clearing the text also fires afterTextChanged with an empty string, which hides the
        // delete icon and calls showHistory again.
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

        medicineListView = (RecyclerView) findViewById(R.id.medicinesearch_rv);
        medicineListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        medicineListView.setAdapter(adapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        // Refresh always reloads page 0 of currentKey. Returning true from load-more leaves the
        // footer indicator running, so every response path in loadMore calls endLoadingMore.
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

        // The screen starts on the history panel, with the results panel hidden.
        showHistory();
    }

    /**
     * Asks for the page after currentPage and appends it. currentPage advances only when the page
     * has items, so after an empty page the next load-more requests the same page number again. A
     * failure ends the indicator silently, while an exception also shows a toast.
     */
    private void loadMore(String currentKey) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(currentKey), currentPage + 1));
        request.setDecoder(new GsonDecoder<List<Medicine>>(new TypeToken<List<Medicine>>() {

        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {
            @Override
            public void onSuccess(List<Medicine> entity) {
                // An empty page means the end of the results: the list is left as is and the user
                // gets an "all loaded" toast.
                if (entity.size()>0){
                    currentPage++;
                    medicineLists.addAll(entity);
                    adapter.notifyDataSetChanged();
                }else {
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
     * Blank input, including input that was all spaces before trimming, does nothing. Example of
     * the history update: [b, a] searched with "a" becomes [b] after the remove and then [a, b].
     */
    private void search(String input) {
        if (!TextUtils.isEmpty(input)) {
            currentKey = input;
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
            // The request goes out before the list is cleared, but loadData's onSuccess clears
            // medicineLists itself before filling it, so old results never mix into the new page.
            loadData(input);
            medicineLists.clear();
            currentPage = 0;
            adapter.notifyDataSetChanged();
            hideSoftInput();
            resultView.startLoading();
        }
    }

    /**
     * Hides the results panel without clearing medicineLists. The history adapter is refreshed
     * here because search changes historyList without notifying it.
     */
    private void showHistory() {
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Always fetches page 0 and replaces the whole list. It is used both for a new search and for
     * pull-to-refresh, so each callback stops both the panel spinner and the refresh header.
     */
    private void loadData(String key) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), 0));
        request.setDecoder(new GsonDecoder<List<Medicine>>(new TypeToken<List<Medicine>>() {

        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {
            @Override
            public void onSuccess(List<Medicine> entity) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                // Paging resets with the list, so a later load-more asks for page 1.
                currentPage = 0;
                medicineLists.clear();
                // An empty result becomes one Medicine with viewtype -1, which MyAdapter maps to
                // the "not found" layout.
                if (entity.size() == 0) {
                    Medicine medicine = new Medicine();
                    medicine.setViewtype(-1);
                    medicineLists.add(medicine);
                } else {
                    medicineLists.addAll(entity);
                }
                adapter.notifyDataSetChanged();
            }

            // On failure the list keeps whatever it held; after a new search that is empty,
            // because search already cleared it.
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
     * Each row is tagged with its keyword, so historyitemClick can read the keyword back from the
     * clicked view.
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

    /**
     * Searches first, then puts the keyword in the field. Because the text is non-empty,
     * afterTextChanged shows the buttons without returning to history, and setSelection puts the
     * cursor at the end.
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
     * The shared click listener is attached once per holder at creation, not on each bind.
     */
    private class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView historyView;

        public HistoryHolder(View itemView) {
            super(itemView);
            historyView = (TextView) itemView.findViewById(R.id.item_search_history);
            itemView.setOnClickListener(historyitemClick);
        }
    }

    /**
     * Row type comes from each Medicine's viewtype: 0 is a result row and any other value is the
     * placeholder row.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Result rows reuse the history item layout; every other view type inflates item_none.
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
            Medicine medicine = medicineLists.get(position);
            // Binding switches on the same viewtype as getItemViewType, so each cast matches the
            // holder that onCreateViewHolder built for that type.
            if (medicine.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) holder;
                contentHolder.nameView.setText(medicine.toString());
                contentHolder.itemView.setTag(medicine);
            } else {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("抱歉，没有找到相关药品");
            }
        }

        /**
         * A server entry shows as a normal row only if its viewtype is 0; any other value sends it
         * to the placeholder branch.
         */
        @Override
        public int getItemViewType(int position) {
            Medicine medicine = medicineLists.get(position);
            return medicine.getViewtype();
        }

        @Override
        public int getItemCount() {
            return medicineLists.size();
        }
    }

    /**
     * Reads the Medicine tagged in onBindViewHolder and passes its id to the detail screen under
     * the "medicineid" extra.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Medicine medicine = (Medicine) v.getTag();
                Intent intent = new Intent(MedicineSearchActivity.this, MedicineDetailActivity.class);
                intent.putExtra("medicineid", medicine.getId());
                startActivity(intent);
            }
        }
    };

    /**
     * Looks up the same item_search_history text view as HistoryHolder, because both inflate the
     * same layout.
     */
    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_search_history);
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Holder for the placeholder row; binding sets only the description text, to the "no related
     * medicine found" message.
     */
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

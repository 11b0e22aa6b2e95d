/*
 * Lets the user search medicines by keyword and pick one to return to the calling screen. The
 * Enter key, the submit button or a history entry feeds search, which puts the keyword at the head
 * of historyList, swaps the history panel for the results panel and calls loadData for page 0.
 * Pull-to-refresh repeats loadData and load-more calls loadMore for the next page, both with
 * currentKey, and both fill medicineLists, which MyAdapter renders. Tapping a result row toggles
 * medicine_select, and the OK button finishes with RESULT_OK only once a medicine is selected.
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
import com.renvivex.utils.F;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Medicine;

import java.util.ArrayList;
import java.util.List;

public class MedicineSearchAndselectActivity extends CBSActivity {
    private EditText searchEtView;
    private LinearLayout searchView;
    private LoadingFrameLayout resultView;
    private ImageView deleteView;
    private TextView submitView;

    private TextView okView;
    private BGARefreshLayout refreshView;

    /**
     * Past keywords, newest first and without duplicates; search is the only code that adds to it,
     * and HistoryAdapter reads it by position.
     */
    private List<String> historyList = new ArrayList<String>();
    private RecyclerView historylistView;
    private HistoryAdapter historyAdapter;
    //搜索结果
    private String currentKey;//当前搜索关键字
    /**
     * Zero-based index of the last page merged into medicineLists; loadMore asks for currentPage +
     * 1 and increments it only when that page comes back non-empty.
     */
    private int currentPage;//当前页数
    private RecyclerView medicineListView;
    private MyAdapter adapter;

    private Medicine medicine_select;//选择的药品

    /**
     * Request format taking the server host, the URL-encoded keyword and the page number, with 20
     * items per page; for example host H, key "a b" and page 1 give
     * H/medicine/api/v1/medicines?key=a%20b&pagesize=20&pageno=1.
     */
    private String url = "%s/medicine/api/v1/medicines?key=%s&pagesize=20&pageno=%d";
    /**
     * Rows shown by MyAdapter; after an empty search it holds one placeholder Medicine with view
     * type -1 instead of real results.
     */
    private List<Medicine> medicineLists = new ArrayList<Medicine>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search_select);
        searchEtView = (EditText) findViewById(R.id.search_et);
        searchView = (LinearLayout) findViewById(R.id.searchView);
        resultView = (LoadingFrameLayout) findViewById(R.id.resultView);
        deleteView = (ImageView) findViewById(R.id.search_delete);
        submitView = (TextView) findViewById(R.id.search_sumbit);

        okView = (TextView) findViewById(R.id.medicinesearch_ok);
        refreshView = (BGARefreshLayout) findViewById(R.id.medicinesearch_refresh);

        resultView.setLoadingAnimation(null);
        //返回
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //search搜索框
        searchEtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });
        //搜索框内容变化
        searchEtView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box, whether cleared by the delete button or by backspacing, brings the
                // history panel back and hides both action buttons.
                if (s.toString().equals("")) {
                    showHistory();
                    //搜索按钮隐藏
                    submitView.setVisibility(View.GONE);
                    //删除按钮隐藏
                    deleteView.setVisibility(View.INVISIBLE);
                } else {
                    //搜索按钮显示
                    submitView.setVisibility(View.VISIBLE);
                    //删除按钮显示
                    deleteView.setVisibility(View.VISIBLE);
                }
            }
        });
        //回车键完成搜索功能
        searchEtView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Returning true consumes the key, so the EditText never gets the Enter itself;
                // every other key is left to the default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String key = searchEtView.getText().toString().trim();
                    // onKey is called for both the press and the release of Enter; searching only
                    // on ACTION_DOWN runs one search per key press.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(key);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        //删除按钮监听
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示历史记录
                showHistory();
                // The submit button is hidden here as well, and setText("") below fires
                // afterTextChanged, which hides it again along with the delete button and calls
                // showHistory a second time.
                submitView.setVisibility(View.GONE);
                //清空输入内容
                searchEtView.setText("");
            }
        });
        //搜索按钮监听
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns a keyword of only spaces into an empty string, which search
                // ignores.
                String key = searchEtView.getText().toString().trim();
                search(key);
            }
        });
        //搜索 历史记录
        historylistView = (RecyclerView) findViewById(R.id.search_history_rv);
        historylistView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new HistoryAdapter();
        historylistView.setAdapter(historyAdapter);
        //搜索结果
        medicineListView = (RecyclerView) findViewById(R.id.medicinesearch_rv);
        medicineListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        medicineListView.setAdapter(adapter);
        //刷新数据
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // Pull-to-refresh reruns page 0 for the last searched keyword; loadData resets
                // currentPage and clears the selection.
                loadData(currentKey);
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning true keeps the layout in its loading-more state until the handler in
                // loadMore calls endLoadingMore.
                loadMore(currentKey);
                return true;
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(medicine_select!=null) {
                    // The result goes on the intent this activity was started with, so the caller
                    // gets back its own extras plus the "medicine" string built from the
                    // selection.
                    Intent intent = getIntent();
                    intent.putExtra("medicine", F.getGson().toJson(medicine_select));
                    MedicineSearchAndselectActivity.this.setResult(RESULT_OK, intent);
                    MedicineSearchAndselectActivity.this.finish();
                }else{
                    Toast.show("请选择药品");
                }
            }
        });
        //显示搜索历史记录列表
        showHistory();
    }

    /**
     * Renders medicineLists with two row kinds chosen by each Medicine's view type: 0 gives a
     * selectable result row, any other value gives the "not found" row.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.item_search_result_medicinesearch, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The placeholder added for an empty result has view type -1, so it takes the else
            // branch and only its message is set.
            final Medicine medicine = medicineLists.get(position);
            if (medicine.getViewtype() == 0) {
                final ContentHolder contentHolder = (ContentHolder) holder;
                contentHolder.nameView.setText(medicine.toString());
                // The bound check mark is matched by toString text, so a row shows checked when
                // its text equals the selected medicine's text.
                if(medicine_select!=null) {
                    if (medicine_select.toString().equals(medicine.toString())) {
                        contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                    } else {
                        contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                    }
                }else{
                    contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                }
                contentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected medicine clears the selection and tapping any other
                        // row replaces it, so at most one medicine is selected;
                        // notifyDataSetChanged rebinds every row so the previously checked row
                        // shows unchecked.
                        if (medicine_select != null) {
                            if (medicine_select.equals(medicine)) {
                                medicine_select = null;
                                contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_unchecked);
                                adapter.notifyDataSetChanged();
                            } else {
                                medicine_select = medicine;
                                contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            medicine_select = medicine;
                            contentHolder.checkView.setImageResource(R.mipmap.icon_check_b_checked);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                // The tag carries this medicine to nameClick, which opens its detail page.
                contentHolder.nameView.setTag(medicine);
            } else {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("抱歉，没有找到相关药品");
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Delegates the row kind to the item, which is what makes the placeholder with view
            // type -1 inflate the "not found" layout.
            Medicine medicine = medicineLists.get(position);
            return medicine.getViewtype();
        }

        @Override
        public int getItemCount() {
            return medicineLists.size();
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView checkView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_search_name);
            checkView = (ImageView) itemView.findViewById(R.id.item_search_check);
            // Because the name has its own click listener, a tap on the name opens the detail page
            // instead of reaching the row listener that toggles selection.
            nameView.setOnClickListener(nameClick);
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
     * Opens MedicineDetailActivity for the Medicine stored in the clicked view's tag, passing its
     * id as "medicineid"; views without a tag are ignored.
     */
    private View.OnClickListener nameClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Medicine medicine = (Medicine) v.getTag();
                Intent intent = new Intent(MedicineSearchAndselectActivity.this, MedicineDetailActivity.class);
                intent.putExtra("medicineid", medicine.getId());
                startActivity(intent);
            }
        }
    };

    /**
     * Reruns a saved keyword: search moves it to the front of historyList, then the box is filled
     * with it and the cursor placed at its end. Filling the box fires afterTextChanged with
     * non-empty text, which shows the submit and delete buttons.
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
     * 搜索历史列表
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
            // The keyword is also stored as the row's tag, which historyitemClick reads back.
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
     * 搜索
     */
    private void search(String key) {
        // An empty or null key does nothing, so the panels, the history and the current results
        // stay as they are.
        if (!TextUtils.isEmpty(key)) {
            currentKey = key;
            //缓存历史记录，最新的排在最前
            if (historyList.size() == 0) {
                historyList.add(key);
            } else {
                // With history [x, aspirin], searching aspirin removes it and reinserts it first,
                // giving [aspirin, x]; a new keyword y then gives [y, aspirin, x].
                if (historyList.contains(key)) {
                    historyList.remove(key);
                }
                historyList.add(0, key);
            }
            //隐藏历史搜索记录列表
            searchView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            //显示搜索结果列表
            resultView.startLoading();
            loadData(key);
            // The old rows and the page index belong to the previous keyword, so they are reset
            // here for the new one.
            medicineLists.clear();
            currentPage = 0;
            adapter.notifyDataSetChanged();
            //隐藏键盘
            hideSoftInput();
            resultView.startLoading();
        }
    }

    /**
     * Stops the results loading view and hides that panel, then shows the history panel and
     * rebinds it so keywords added by search appear.
     */
    private void showHistory() {
        //隐藏搜索结果
        resultView.stopLoading();
        resultView.setVisibility(View.GONE);
        //显示历史记录
        searchView.setVisibility(View.VISIBLE);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches page 0 for key and replaces medicineLists with it. The selection is cleared first
     * because the rows it was chosen from are about to be replaced. A failure or exception only
     * stops the loading and refresh indicators and leaves the current rows in place; an exception
     * also shows a toast.
     */
    private void loadData(String key) {
        medicine_select = null;
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Medicine>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {

            @Override
            public void onSuccess(List<Medicine> data) {
                resultView.stopLoading();
                refreshView.endRefreshing();
                // The page index goes back to 0 with the list, because this request always asks
                // for page 0.
                currentPage = 0;
                medicineLists.clear();
                // An empty page becomes the single placeholder row, so the list shows the "not
                // found" message instead of staying blank.
                if (data.size() == 0) {
                    Medicine medicine = new Medicine();
                    medicine.setViewtype(-1);
                    medicineLists.add(medicine);
                } else {
                    medicineLists.addAll(data);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String content) {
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
     * Requests page currentPage + 1 for key and appends it; for example after page 0 it asks for
     * pageno=1 and, if rows come back, sets currentPage to 1 so the next call asks for 2. An empty
     * page leaves currentPage unchanged and shows the "all loaded" toast, and every outcome ends
     * the load-more state.
     */
    private void loadMore(String key) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), Uri.encode(key), currentPage + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Medicine>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {
            @Override
            public void onSuccess(List<Medicine> medicines) {
                if (medicines.size() > 0) {
                    currentPage++;
                    medicineLists.addAll(medicines);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.show("已全部加载完毕");
                }
                refreshView.endLoadingMore();
            }

            @Override
            public void onFailure(int statusCode, String content) {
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
}

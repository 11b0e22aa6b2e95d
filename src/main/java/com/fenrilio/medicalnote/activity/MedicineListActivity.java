/*
 * Shows one category's medicines as a paged list with pull-to-refresh and load-more. onCreate
 * reads the category id and title from the intent, sets up the RecyclerView with MyAdapter and the
 * BGARefreshLayout, and calls loadData. loadData fetches page 0 and replaces medicineLists, while
 * loadMore fetches the page after currentPage and appends to it; MyAdapter renders that shared
 * list. An empty first page is replaced by a single placeholder row with view type -1, and tapping
 * a regular row opens MedicineDetailActivity with that medicine's id.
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
import com.renvivex.applicationutils.network.CBSRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Medicine;

import java.util.ArrayList;
import java.util.List;

public class MedicineListActivity extends CBSActivity {

    private RecyclerView medicineListView;
    private BGARefreshLayout refreshView;

    /**
     * Pages hold 20 rows and count from 0, so category 7 at page 2 with host H gives
     * H/medicine/api/v1/medicines?categoryid=7&pagesize=20&pageno=2.
     */
    private String url = "%s/medicine/api/v1/medicines?categoryid=%d&pagesize=20&pageno=%d";

    /**
     * -1 is the sentinel for a missing extra.
     */
    private int categoryid;

    /**
     * Shown as it is in the title bar; it is not checked for a missing extra.
     */
    private String title;

    /**
     * Index of the last page appended. A refresh resets it to 0; a failed one leaves it.
     */
    private int currentPage;

    /**
     * Shared by both loaders and the adapter. It is changed only in success callbacks, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<Medicine> medicineLists = new ArrayList<Medicine>();

    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_list);

        categoryid = getIntent().getIntExtra("categoryid", -1);
        title = getIntent().getStringExtra("title");
        // A missing category id shows a toast and closes; nothing else is set up, so refreshView
        // and myAdapter stay null on this path.
        if (categoryid == -1) {
            Toast.show("参数错误");
            finish();
        } else {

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
                    Intent intent = new Intent(MedicineListActivity.this, MedicineSearchActivity.class);
                    startActivity(intent);
                }
            });

            medicineListView = (RecyclerView) findViewById(R.id.medicinelist_rv);
            refreshView = (BGARefreshLayout) findViewById(R.id.medicinelist_refresh);


            myAdapter = new MyAdapter();
            medicineListView.setLayoutManager(new LinearLayoutManager(this));
            medicineListView.setAdapter(myAdapter);

            refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
            refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
                @Override
                public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                    loadData();
                }

                @Override
                public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                    // Load-more is handed to loadMore, and each of its callbacks ends with
                    // endLoadingMore.
                    loadMore();
                    return true;
                }
            });

            // The first page loads without a pull gesture.
            loadData();

        }
    }

    /**
     * Requests the page after currentPage and advances the counter only when rows come back. From
     * 0 it asks for pageno 1: a page of 20 rows appends them and moves currentPage to 1, while an
     * empty page leaves it at 0 and shows a toast.
     */
    private void loadMore() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), categoryid, currentPage + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Medicine>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {
            @Override
            public void onSuccess(List<Medicine> entity) {
                // An empty page is taken as the end of the list.
                if (entity.size() > 0) {
                    currentPage++;
                    medicineLists.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                } else {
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
     * Fetches page 0 and, on success, replaces the whole list and resets the page counter, so a
     * pull-to-refresh discards pages loaded earlier.
     */
    private void loadData() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), categoryid, 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Medicine>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Medicine>>() {
            @Override
            public void onSuccess(List<Medicine> entity) {
                refreshView.endRefreshing();
                currentPage = 0;
                medicineLists.clear();
                if (entity.size() == 0) {
                    // placeholder row shown when nothing was found
                    Medicine medicine = new Medicine();
                    medicine.setViewtype(-1);
                    medicineLists.add(medicine);
                } else {
                    medicineLists.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                refreshView.endRefreshing();
                // On failure the rows already shown are kept, and so is the page they reach.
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
     * One listener shared by every ContentHolder; it reads the Medicine that onBindViewHolder
     * stored as the view's tag, and ignores views not yet tagged.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Medicine medicine = (Medicine) v.getTag();
                Intent intent = new Intent(MedicineListActivity.this, MedicineDetailActivity.class);
                intent.putExtra("medicineid", medicine.getId());
                startActivity(intent);

            }
        }
    };


    /**
     * Picks the holder from each row's view type, so the type stored in a Medicine must match what
     * onBindViewHolder casts the holder to.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder myHolder;
            // view type 0 is a regular medicine row, anything else the "nothing found" row
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch, parent, false);
                myHolder = new ContentHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                myHolder = new NoneHolder(view);
            }
            return myHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts below rely on getItemViewType having returned this same value when the
            // holder was created; a mismatch throws ClassCastException.
            Medicine medicine = medicineLists.get(position);
            if (medicine.getViewtype() == 0) {
                ContentHolder myHolder = (ContentHolder) holder;
                myHolder.nameView.setText(medicine.toString());
                // The tag lets the shared itemClick listener find the Medicine for this row.
                myHolder.itemView.setTag(medicine);
            } else {
                NoneHolder myHolder = (NoneHolder) holder;
                myHolder.descView.setText("抱歉，没有找到相关药品");
            }
        }

        @Override
        public int getItemCount() {
            return medicineLists.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Content rows need view type 0 to get a ContentHolder; the placeholder carries -1.
            return medicineLists.get(position).getViewtype();
        }
    }
    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_search_history);
            // The listener is attached once here, so rebinding a recycled holder only replaces the
            // tag.
            itemView.setOnClickListener(itemClick);
        }
    }

    private class NoneHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            // iconView is bound but not changed by onBindViewHolder, so it shows whatever the
            // layout sets.
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            descView = (TextView) itemView.findViewById(R.id.desc);
        }
    }

}

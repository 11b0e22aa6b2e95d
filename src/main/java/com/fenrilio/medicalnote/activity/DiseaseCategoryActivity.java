/*
 * Shows a list of disease categories in a RecyclerView wrapped in a pull-to-refresh layout.
 * Pulling down, and the beginRefreshing call at the end of onCreate, run loadData, which fetches
 * page 0 and replaces the list. Loading more runs loadMore, which fetches the page after pageno
 * and appends it. Both loaders share the data list and the pageno counter with the adapter.
 * Tapping a row opens DiseaseCategoryDetailActivity with the category id in "subjectId", and the
 * search button opens DiseaseCategorySearchActivity.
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
import com.fenrilio.medicalnote.entry.DiseaseCategory;

import java.util.ArrayList;
import java.util.List;

public class DiseaseCategoryActivity extends CBSActivity
{
    /**
     * Page numbers start at 0 and each request asks for 20 items; %s takes the server host and %d
     * the page number.
     */
    private String url = "%s/disease/api/v1/diseasecategorys?pageno=%d&pagesize=20";

    private BGARefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MyAdapter adapter;

    /**
     * Backing list for the adapter; loadData replaces its contents and loadMore appends to it.
     */
    private List<DiseaseCategory> data = new ArrayList<>();
    /**
     * Index of the last page merged into data; it is reset to 0 by every successful refresh.
     */
    private int pageno = 0;

    /**
     * One listener is shared by all category rows. It gets the row's category from the view tag
     * that onBindViewHolder sets, and a view without a tag is ignored.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                DiseaseCategory diseaseCategory = (DiseaseCategory)v.getTag();
                Intent intent = new Intent(DiseaseCategoryActivity.this, DiseaseCategoryDetailActivity.class);
                intent.putExtra("subjectId", diseaseCategory.getId());
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_category);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiseaseCategoryActivity.this, DiseaseCategorySearchActivity.class);
                startActivity(intent);
            }
        });

        refreshLayout = (BGARefreshLayout)findViewById(R.id.disease_categery_refresh);
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate()
        {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout)
            {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout)
            {
                loadMore();
                // Returning true keeps the load-more indicator running until a loadMore handler
                // calls endLoadingMore, which every outcome path does.
                return true;
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.disease_categery_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        // Starting the refresh runs the delegate's begin-refreshing callback, so the first page
        // arrives through loadData with the refresh indicator shown.
        refreshLayout.beginRefreshing();
    }

    private void loadData()
    {
        // A refresh always requests page 0, whatever pageno currently holds.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<DiseaseCategory>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<DiseaseCategory>>()
        {
            @Override
            public void onSuccess(List<DiseaseCategory> diseaseCategories)
            {
                refreshLayout.endRefreshing();
                // Resets paging so the next loadMore asks for page 1. For example, after pages 0
                // to 3 are loaded pageno is 3, and a refresh sets it back to 0.
                pageno = 0;
                data.clear();
                data.addAll(diseaseCategories);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int status, String errorRaw)
            {
                refreshLayout.endRefreshing();
                Toast.show("获取列表失败");
            }

            @Override
            public void onException(Request request, Exception exception)
            {
                refreshLayout.endRefreshing();
                super.onException(request, exception);
                Toast.show("获取列表失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadMore()
    {
        // Asks for the page after the last one merged. pageno moves forward only on a non-empty
        // success, so a failed or empty load asks for the same page again next time.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), pageno + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<DiseaseCategory>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<DiseaseCategory>>()
        {
            @Override
            public void onSuccess(List<DiseaseCategory> diseaseCategories)
            {
                refreshLayout.endLoadingMore();
                // An empty page is treated as the end of the list: a toast is shown and pageno and
                // data stay unchanged.
                if (diseaseCategories.size() > 0) {
                    pageno += 1;
                    data.addAll(diseaseCategories);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.show("已全部加载完毕");
                }
            }

            @Override
            public void onFailure(int status, String errorRaw)
            {
                refreshLayout.endLoadingMore();
                Toast.show("获取列表失败");
            }

            @Override
            public void onException(Request request, Exception exception)
            {
                refreshLayout.endLoadingMore();
                super.onException(request, exception);
                Toast.show("获取列表失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Uses two view types, 1 for a single placeholder row when data is empty and 0 for category
     * rows.
     */
    private class MyAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            RecyclerView.ViewHolder holder;
            if (type == 1) {
                // The placeholder layout is bound to NoneHolder, whose text is set once in its
                // constructor.
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_disease_category, parent, false);
                holder = new MyHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Only category rows need binding; the placeholder has no per-position content.
            int type = getItemViewType(position);
            if (type == 0) {
                DiseaseCategory diseaseCategory = data.get(position);
                MyHolder myHolder = (MyHolder)holder;
                myHolder.nameView.setText(diseaseCategory.getName());
                // The tag is what itemClick reads to find the tapped category.
                myHolder.itemView.setTag(diseaseCategory);
            }
        }

        @Override
        public int getItemCount()
        {
            // An empty list still reports one item, the placeholder. Five categories report 5.
            return data.size() == 0 ? 1 : data.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The type depends only on whether data is empty, not on the position, so all rows
            // share one type at any moment.
            return data.size() == 0 ? 1 : 0;
        }
    }

    private class MyHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;

        public MyHolder(View itemView)
        {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.item_name);
            // The click listener is attached once, when the holder is created, and the same holder
            // is reused across binds.
            itemView.setOnClickListener(itemClick);
        }
    }

    private class NoneHolder extends RecyclerView.ViewHolder
    {
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView)
        {
            super(itemView);

            iconView = (ImageView)itemView.findViewById(R.id.icon);
            descView = (TextView)itemView.findViewById(R.id.desc);
            descView.setText("暂无信息");
        }
    }
}

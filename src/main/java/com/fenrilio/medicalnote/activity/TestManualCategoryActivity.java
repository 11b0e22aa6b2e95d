/*
 * Shows the examination categories from the server in a pull-to-refresh RecyclerView and opens the
 * tests of a category when it is tapped. loadData runs from onCreate and again on each pull, and
 * every response path calls endRefreshing so the refresh indicator stops. Each row stores its
 * category in the view tag. The shared itemClick listener reads that tag to start
 * TestManualListActivity with the category's id and name, and the search button opens
 * TestManualSearchActivity.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenrilio.medicalnote.entry.ExaminationCategory;

import java.util.ArrayList;
import java.util.List;

public class TestManualCategoryActivity extends CBSActivity {

    private RecyclerView categoryListView;
    private BGARefreshLayout refreshView;
    private MyAdapter myAdapter;
    /**
     * Only %s is filled, with the server host.
     */
    private String url = "%s/examination/api/v1/examinationcategorys";
    /**
     * Replaced wholesale on each successful load; an empty response leaves it empty.
     */
    private List<ExaminationCategory> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_manual_category);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TestManualCategoryActivity.this, TestManualSearchActivity.class);
                startActivity(intent);
            }
        });
        categoryListView = (RecyclerView) findViewById(R.id.testmaunal_category_rv);
        refreshView = (BGARefreshLayout) findViewById(R.id.testmaunal_category_refresh);
        myAdapter = new MyAdapter();
        categoryListView.setLayoutManager(new LinearLayoutManager(this));
        categoryListView.setAdapter(myAdapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning false requests no further page, since the whole list comes from one
                // request.
                return false;
            }
        });

        // Initial load; after this, loads come only from pulling down.
        loadData();
    }

    private void loadData() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(new TypeToken<List<ExaminationCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<ExaminationCategory>>() {
            @Override
            public void onSuccess(List<ExaminationCategory> entity) {
                // Refreshing also ends in onFailure and onException, so the indicator stops
                // whatever the outcome.
                refreshView.endRefreshing();
                categories.clear();
                if (entity.size() > 0){
                    categories.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String msg) {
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
     * One listener shared by all rows. The category comes from the tag set in onBindViewHolder, so
     * a recycled row opens whatever category it currently shows, and an unbound view with no tag
     * does nothing.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                ExaminationCategory category = (ExaminationCategory) v.getTag();
                Intent intent = new Intent(TestManualCategoryActivity.this, TestManualListActivity.class);
                intent.putExtra("categoryid", category.getId());
                intent.putExtra("title", category.getName());
                startActivity(intent);
            }
        }
    };

    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the search-history row layout, whose item_search_history TextView shows the
            // category name.
            View view = getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch, parent, false);
            return new ContentHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ExaminationCategory category = categories.get(position);
            ContentHolder contentHolder = (ContentHolder) holder;
            contentHolder.nameView.setText(category.getName());
            // Read back by itemClick when the row is tapped.
            contentHolder.itemView.setTag(category);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_search_history);
            // Attached once per holder; rebinding only changes the tag.
            itemView.setOnClickListener(itemClick);
        }
    }
}

/*
 * Shows the examinations of one category, given by the "categoryid" and "title" intent extras, as
 * a tappable list. onCreate checks the id, sets up the title bar, the list and pull-to-refresh,
 * then calls loadData. loadData fetches the category from the server and, on success, replaces
 * examinationList. The adapter reads examinationList directly, so each load ends with
 * notifyDataSetChanged. Each row view carries its Examination as a tag, and itemClick uses that
 * tag to open TestManualDetailActivity with the examination id.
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
import com.fenrilio.medicalnote.entry.Examination;

import java.util.ArrayList;
import java.util.List;

public class TestManualListActivity extends CBSActivity {

    private RecyclerView examinationListView;
    private BGARefreshLayout refreshView;
    private MyAdapter myAdapter;

    /**
     * Category sent in the request; -1 means the intent had no "categoryid" extra.
     */
    private int categoryid;
    private String title;

    /**
     * Filled by String.format with the server host and categoryid, e.g. categoryid 5 gives
     * "<host>/examination/api/v1/examinations?categoryid=5".
     */
    private String url = "%s/examination/api/v1/examinations?categoryid=%d";

    /**
     * Backing data for MyAdapter; only the success handler in loadData changes it.
     */
    private List<Examination> examinationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_manuallist);

        categoryid = getIntent().getIntExtra("categoryid", -1);
        title = getIntent().getStringExtra("title");
        // Without a category there is nothing to request, so the screen shows an error toast and
        // closes before any view is set up.
        if (categoryid == -1) {
            Toast.show("参数错误");
            finish();
        } else {
            ((TextView)findViewById(R.id.titlebar_title)).setText(title);
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            examinationListView = (RecyclerView) findViewById(R.id.testmaunallist_rv);
            refreshView = (BGARefreshLayout) findViewById(R.id.testmaunallist_refresh);

            myAdapter = new MyAdapter();
            examinationListView.setLayoutManager(new LinearLayoutManager(this));
            examinationListView.setAdapter(myAdapter);

            refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
            // Pulling down reloads the whole category; returning false from the load-more callback
            // declines paging, so the list comes from a single request.
            refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
                @Override
                public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                    loadData();
                }

                @Override
                public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                    return false;
                }
            });

            loadData();
        }
    }

    /**
     * Sends one request for the current category; every handler outcome ends refreshing so the
     * pull-to-refresh indicator does not keep spinning.
     */
    private void loadData() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), categoryid));
        // Gson decodes the response body straight into a list of Examination, so onSuccess
        // receives typed entries.
        request.setDecoder(new GsonDecoder<List<Examination>>(new TypeToken<List<Examination>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Examination>>() {
            @Override
            public void onSuccess(List<Examination> entity) {
                refreshView.endRefreshing();
                // The list is replaced, not appended to; an empty result leaves it empty and the
                // screen shows no rows.
                examinationList.clear();
                if (entity.size() > 0) {
                    examinationList.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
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
     * Single-type adapter over examinationList that reuses the search-history row layout and shows
     * only each examination's name.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_search_history_medicinesearch, parent, false);
            return new ContentHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Examination examination = examinationList.get(position);
            ContentHolder contentHolder = (ContentHolder) holder;
            contentHolder.nameView.setText(examination.getName());
            // itemClick reads this tag, so a row opens the detail screen only after it has been
            // bound.
            contentHolder.itemView.setTag(examination);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return examinationList.size();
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
     * Shared by all rows; opens the detail screen with the tagged examination's id as the
     * "examinationid" extra, and does nothing for a view without a tag.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Examination examination = (Examination) v.getTag();
                Intent intent = new Intent(TestManualListActivity.this, TestManualDetailActivity.class);
                intent.putExtra("examinationid", examination.getId());
                startActivity(intent);
            }
        }
    };

}

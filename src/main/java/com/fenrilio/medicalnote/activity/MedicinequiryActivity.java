/*
 * Shows a two-level medicine category browser. A radio group picks the western or Chinese root
 * category, its first-level categories fill the groups of an expandable list, and expanding a
 * group fetches that group's subcategories. All three loaders build the same paged URL from the
 * server host, a parent id and a page number, and decode a JSON list of MedicineCategory. Each of
 * them ends the refresh layout's spinner on success, failure or exception. Parent rows live in one
 * list that a full load replaces and load-more extends. Children live in a single list shared by
 * every group, which the expand listener relies on by collapsing every other group when one opens.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.fenrilio.medicalnote.entry.MedicineCategory;

import java.util.ArrayList;
import java.util.List;

public class MedicinequiryActivity extends CBSActivity {
    /**
     * Root parent ids sent as parentid when the western or Chinese tab is checked; the western one
     * is the starting value of parentid.
     */
    private static final int PARENT_ID_WESTERN = 166;
    private static final int PARENT_ID_CHINESE = 392;
    private ExpandableListView medicineListView;
    private BGARefreshLayout refreshView;
    private RadioGroup radioGroupView;
    private View underlineWesternView;
    private View underlineChineseView;
    private MyAdapter myAdapter;
    /**
     * The placeholders are the host, the parent id and a zero-based page number, with a fixed page
     * size of 20; full loads and child loads ask for page 0, and load-more asks for currentPage +
     * 1.
     */
    private String url = "%s/medicine/api/v1/medicinecategorys?parentid=%d&pageno=%d&pagesize=20";
    private List<MedicineCategory> medicineParentList = new ArrayList<>();
    /**
     * Children of whichever group was expanded last, shown under that group; getChildrenCount and
     * getChild ignore the group position and read this list.
     */
    private List<MedicineCategory> medicineChildList = new ArrayList<>();
    private int parentid = PARENT_ID_WESTERN;
    /**
     * Highest page already merged into medicineParentList: set to 0 by each full load and raised
     * only when a load-more page comes back with rows.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicinequiry);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MedicinequiryActivity.this, MedicineSearchActivity.class);
                startActivity(intent);
            }
        });

        medicineListView = (ExpandableListView) findViewById(R.id.medicinequiry_exlv);
        refreshView = (BGARefreshLayout) findViewById(R.id.medicinequiry_refresh);
        radioGroupView = (RadioGroup) findViewById(R.id.medicinequiry_rg);
        underlineWesternView = findViewById(R.id.medicinequiry_underline_westen);
        underlineChineseView = findViewById(R.id.medicinequiry_underline_chinese);

        myAdapter = new MyAdapter();
        medicineListView.setAdapter(myAdapter);

        medicineListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing the other groups leaves the shared child list drawn under just the
                // group being opened.
                for (int i = 0; i < myAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        medicineListView.collapseGroup(i);
                    }
                }
                // Clearing before the request keeps the previous group's children from appearing
                // under the new group; a group whose haschildren is not 1 stays empty.
                medicineChildList.clear();
                myAdapter.notifyDataSetChanged();
                if (medicineParentList.get(groupPosition).getHaschildren() == 1) {
                    loadchildData(medicineParentList.get(groupPosition).getId(), groupPosition);
                }
            }
        });

        medicineListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(MedicinequiryActivity.this, MedicineListActivity.class);
                // childPosition indexes the shared list, which holds the children of the expanded
                // group whose child was tapped.
                intent.putExtra("categoryid", medicineChildList.get(childPosition).getId());
                intent.putExtra("title", medicineChildList.get(childPosition).getName());
                startActivity(intent);
                // Returning false leaves the click to the list's own default handling after the
                // new screen is started.
                return false;
            }
        });

        radioGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.medicinequiry_rg_western:
                        underlineWesternView.setVisibility(View.VISIBLE);
                        underlineChineseView.setVisibility(View.INVISIBLE);
                        // Groups are collapsed before parentid changes, so no group stays open
                        // with stale children once the parent list is replaced.
                        for (int i = 0; i < myAdapter.getGroupCount(); i++) {
                            medicineListView.collapseGroup(i);
                        }
                        parentid = PARENT_ID_WESTERN;
                        loadparentData();
                        break;
                    case R.id.medicinequiry_rg_chinese:
                        underlineWesternView.setVisibility(View.INVISIBLE);
                        underlineChineseView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < myAdapter.getGroupCount(); i++) {
                            medicineListView.collapseGroup(i);
                        }
                        parentid = PARENT_ID_CHINESE;
                        loadparentData();
                        break;
                }
            }
        });

        // The true argument turns on this library holder's load-more footer, which feeds
        // onBGARefreshLayoutBeginLoadingMore below.
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadparentData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

                loadparentMore();
                // Returning true keeps the footer in its loading state until one of
                // loadparentMore's handlers calls endLoadingMore.
                return true;
            }
        });
        // First load runs with parentid still at the western root, matching the tab shown at
        // start.
        loadparentData();
    }

    private void loadparentMore() {
        // a reply that comes after a switch to the other tab belongs to the old tab
        final int requestParentid = parentid;
        // Example: after two load-more pages that returned rows, currentPage is 2, so this asks
        // for page 3.
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), parentid, currentPage + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<MedicineCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<MedicineCategory>>() {
            @Override
            public void onSuccess(List<MedicineCategory> entity) {
                refreshView.endLoadingMore();
                // An empty page leaves currentPage alone, so the next pull asks for the same page
                // again.
                if (entity.size() > 0 && requestParentid == parentid) {
                    currentPage++;
                    medicineParentList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                }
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
     * The parameter shadows the parentid field and carries the expanded group's own category id;
     * only page 0 of the 20-row URL is requested.
     */
    private void loadchildData(int parentid, final int groupPosition) {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), parentid, 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<MedicineCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<MedicineCategory>>() {
            @Override
            public void onSuccess(List<MedicineCategory> entity) {
                refreshView.endRefreshing();
                // a reply for a group that has been collapsed since, by opening another, is dropped
                if (entity.size() > 0 && medicineListView.isGroupExpanded(groupPosition)) {
                    medicineChildList.clear();
                    medicineChildList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                    // Scrolls so the expanded group sits at the top of the visible list.
                    medicineListView.setSelection(groupPosition);
                }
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
     * Full reload of the parent list for the current parentid; on success the list is replaced,
     * while failure or exception leaves the old rows in place.
     */
    private void loadparentData() {
        Request request = new CBSRequest(String.format(url, Global.getServerHost(), parentid, 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<MedicineCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<MedicineCategory>>() {
            @Override
            public void onSuccess(List<MedicineCategory> entity) {
                refreshView.endRefreshing();
                // Resetting here makes the next load-more ask for page 1.
                currentPage = 0;
                medicineParentList.clear();
                // An empty reply still clears the list, so a root with no categories shows no
                // rows.
                if (entity.size() > 0) {
                    medicineParentList.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
                // A replaced list starts scrolled back to its first row.
                medicineListView.setSelection(0);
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
     * Row view references cached in the row's tag by getGroupView, so recycled rows skip
     * findViewById.
     */
    private class ParentHolder {
        private TextView parentnameView;
        private ImageView arrowView;
    }

    private class ChildHolder {
        private TextView childnameView;
    }

    /**
     * Maps medicineParentList to groups and the shared medicineChildList to the children of any
     * group.
     */
    private class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return medicineParentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group reports the same count.
            return medicineChildList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return medicineParentList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return medicineChildList.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ParentHolder parentHolder;
            if (convertView == null) {
                convertView = View.inflate(MedicinequiryActivity.this, R.layout.item_meddicinequiry_firstcategory, null);
                parentHolder = new ParentHolder();
                parentHolder.parentnameView = (TextView) convertView.findViewById(R.id.item_parent_name);
                parentHolder.arrowView = (ImageView) convertView.findViewById(R.id.item_parent_arrow);
                convertView.setTag(parentHolder);
            } else {
                parentHolder = (ParentHolder) convertView.getTag();
            }
            MedicineCategory medicineCategory = medicineParentList.get(groupPosition);
            parentHolder.parentnameView.setText(medicineCategory.getName());
            // An expanded group gets purple text and a down arrow, a collapsed one dark text and a
            // right arrow; the list calls this again when a group's state changes.
            if (isExpanded) {
                parentHolder.parentnameView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                parentHolder.arrowView.setImageResource(R.mipmap.icon_arrow_light_gray_bottom);
            } else {
                parentHolder.parentnameView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
                parentHolder.arrowView.setImageResource(R.mipmap.icon_arrow_light_gray_right);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                convertView = View.inflate(MedicinequiryActivity.this, R.layout.item_meddicinequiry_secondcategory, null);
                childHolder = new ChildHolder();
                childHolder.childnameView = (TextView) convertView.findViewById(R.id.item_child_name);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            // Child text comes from the shared list by child position alone.
            childHolder.childnameView.setText(medicineChildList.get(childPosition).getName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}

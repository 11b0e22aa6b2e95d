/*
 * Fetches the book category list from the server, folds it into top-level categories with their
 * sub-categories, and shows each top-level category as a list row holding a grid of its
 * sub-categories. onCreateView wires the RecyclerView and the pull-to-refresh layout, then calls
 * loadData, and each pull-down calls loadData again. On success, loadData replaces
 * bookCategoryList with the output of groupByParent and notifies MyAdapter. MyAdapter binds one
 * row per top-level category and gives that row's grid a Category2Adapter over the category's
 * child list. Tapping a grid cell opens LibraryCategoryListActivity with that sub-category's id
 * and name.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.BookCategory;
import com.fenrilio.medicalnote.ui.WrapHeightGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LibraryCategoryFragment extends CBSFragment {
    private RecyclerView categoryListView;
    private MyAdapter myAdapter;
    private View view;
    private BGARefreshLayout refreshView;
    /**
     * The single %s placeholder is filled with the server host by loadData.
     */
    private String url = "%s/book/api/v1/bookcategorys";
    /**
     * Holds only top-level categories after a successful load. MyAdapter reads it directly, so
     * every change must be followed by notifyDataSetChanged, as onSuccess does.
     */
    private List<BookCategory> bookCategoryList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_library_category, container, false);
        categoryListView = (RecyclerView) view.findViewById(R.id.library_category_rv);
        refreshView = (BGARefreshLayout) view.findViewById(R.id.library_category_refresh);

        myAdapter = new MyAdapter();
        categoryListView.setLayoutManager(new LinearLayoutManager(getContext()));
        categoryListView.setAdapter(myAdapter);

        // The false argument turns off the load-more footer. The delegate below also returns false
        // from its load-more callback, so the list only ever reloads in full.
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), false));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // A pull-down reloads the whole list, and loadData ends the refresh indicator in
                // each of its callbacks.
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });
        // Initial load. The adapter is already attached, so the result can be shown as soon as it
        // arrives.
        loadData();
        return view;
    }

    private void loadData() {
        // The format string has one placeholder, so only the host is used and String.format
        // ignores the trailing 0.
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(), 0));
        // The decoder is given the same List<BookCategory> type that the handler below receives in
        // onSuccess.
        request.setDecoder(new GsonDecoder(new TypeToken<List<BookCategory>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<BookCategory>>() {
            @Override
            public void onSuccess(List<BookCategory> entity) {
                // The list is cleared even when the reply is empty, so an empty reply leaves no
                // rows at all.
                refreshView.endRefreshing();
                bookCategoryList.clear();
                if (entity.size() > 0) {
                    // groupByParent removes the top-level entries from entity as it runs, so
                    // entity holds only sub-categories afterwards.
                    bookCategoryList.addAll(groupByParent(entity));
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                // A server error only stops the indicator. The old rows stay on screen and no
                // message is shown.
                refreshView.endRefreshing();
            }

            @Override
            public void onException(Request request, Exception e) {
                // Unlike onFailure, an exception also shows a "failed to get data" toast. The rows
                // already shown are kept.
                super.onException(request, e);
                Toast.show("获取数据失败");
                refreshView.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    // Groups the flat list into top-level categories (parentid 0) holding their child categories.
    private List<BookCategory> groupByParent(List<BookCategory> entity) {
        List<BookCategory> parent = new ArrayList<>();
        // An explicit Iterator is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<BookCategory> entityIterator = entity.iterator();
        while (entityIterator.hasNext()) {
            BookCategory bookCategory = entityIterator.next();
            if (bookCategory.getParentid() == 0) {
                parent.add(bookCategory);

                // Removing each top-level entry leaves only sub-categories in entity for the
                // matching pass below.
                entityIterator.remove();
            }
        }

        // Example input: A(id 1, parent 0), B(id 2, parent 1), C(id 3, parent 0), D(id 4, parent
        // 3), E(id 5, parent 9). The first pass yields parents [A, C] and leaves [B, D, E]. This
        // pass adds B to A and D to C. E, whose parent is not top-level, is dropped, and entries
        // nested deeper than one level are dropped the same way.
        for (BookCategory child : entity) {
            for (BookCategory parentbook : parent) {
                if (child.getParentid() == parentbook.getId()) {
                    parentbook.getChild().add(child);
                    // Stops at the first matching parent, so each child is added at most once.
                    break;
                }
            }
        }
        return parent;
    }

    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // getItemViewType returns 0 for every position, so this branch always runs and each
            // row gets a ContentHolder.
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_library_category_category1, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BookCategory bookCategory = bookCategoryList.get(position);
            // The cast relies on every view type being 0, as set in getItemViewType.
            ContentHolder contentHolder = (ContentHolder) holder;
            contentHolder.nameView.setText(bookCategory.getName());
            // The grid adapter keeps a reference to the category's own child list, not a copy. A
            // new adapter is set on each bind because holders are recycled across categories.
            contentHolder.gridView.setAdapter(new Category2Adapter(bookCategory.getChild()));
            contentHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the grid cell's index and shadows the row position. It
                    // indexes the same child list that the grid adapter shows.
                    BookCategory category = bookCategory.getChild().get(position);
                    Intent intent = new Intent(getCBSActivity(), LibraryCategoryListActivity.class);
                    // LibraryCategoryListActivity reads these two extras in onCreate and finishes
                    // if bookcategoryid2 is missing.
                    intent.putExtra("bookcategoryid2", category.getId());
                    intent.putExtra("title", category.getName());
                    getCBSActivity().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return bookCategoryList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private WrapHeightGridView gridView;

        public ContentHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_category1_name);
            gridView = (WrapHeightGridView) itemView.findViewById(R.id.item_category1_gv);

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

    private class Category2Adapter extends BaseAdapter {
        /**
         * The initial empty list is always overwritten by the constructor's argument.
         */
        private List<BookCategory> list = new ArrayList<>();

        private Category2Adapter(List<BookCategory> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order rather than the category.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A cell is inflated only when no recycled view is offered. Its ViewHolder is stored
            // in the tag, so reused cells skip findViewById.
            if (convertView == null) {
                // Inflated with no parent, so the layout_ attributes of the XML root are not
                // applied.
                convertView = View.inflate(getContext(), R.layout.item_library_category_category2, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_category2_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(list.get(position).getName());
            return convertView;
        }

        private class ViewHolder {
            private TextView nameView;
        }
    }
}

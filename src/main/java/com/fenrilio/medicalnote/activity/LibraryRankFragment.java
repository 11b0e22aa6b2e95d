/*
 * Shows popular books as a vertical list, paged 20 at a time, with pull to refresh and pull-up
 * loading. loadData replaces bookList with page 0 and resets currentPage, and loadMore appends
 * page currentPage+1. If the first page comes back empty, loadData puts a placeholder Book with
 * viewtype -1 in bookList. MyAdapter uses each book's viewtype both as the RecyclerView view type
 * and to choose how to bind, so real books show as rank rows and the placeholder shows a "no
 * books" row. Tapping a rank row opens the book's detail screen, using the Book stored in the
 * row's tag.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Book;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

public class LibraryRankFragment extends CBSFragment {

    private View view;
    private RecyclerView bookListView;
    private MyAdapter myAdapter;
    private BGARefreshLayout refreshView;
    /**
     * Takes the server host and then the zero-based page number; each page holds 20 books.
     */
    private String url = "%s/book/api/v1/books/popular?pageno=%d&pagesize=20";
    /**
     * Last page that has been added to bookList; loadMore requests currentPage+1.
     */
    private int currentPage;
    private List<Book> bookList = new ArrayList<>();

    /**
     * Opens the detail screen with the Book that onBindViewHolder stored as the row's tag; rows
     * that have no tag are ignored.
     */
    private View.OnClickListener itemClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Book book = (Book) v.getTag();
                Intent intent = new Intent(getContext(), BookDetailActivity.class);
                intent.putExtra("subjectId", book.getId());
                getCBSActivity().startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_library_rank, container, false);
        bookListView = (RecyclerView) view.findViewById(R.id.library_rank_rv);
        refreshView = (BGARefreshLayout) view.findViewById(R.id.library_rank_refresh);
        myAdapter = new MyAdapter();
        bookListView.setLayoutManager(new LinearLayoutManager(getContext()));
        bookListView.setAdapter(myAdapter);
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                loadMore();
                return true;
            }
        });
        // The first page is requested here directly, not through beginRefreshing; loadData still
        // calls endRefreshing when it finishes.
        loadData();
        return view;
    }

    /**
     * Appends the next page; an empty page leaves currentPage unchanged, so the next pull-up asks
     * for the same page again.
     */
    private void loadMore() {
        Request request = new CBSUserUIRequest(getCBSActivity(),
                String.format(url, Global.getServerHost(), currentPage+1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                if (entity.size() > 0) {
                    currentPage++;
                    bookList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                } else {
                    Toast.show("已全部加载完毕");
                }
                // Ends the loading-more state in every callback, so the pull-up indicator always
                // clears.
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
     * Reloads page 0 and replaces the list; a failure or exception leaves the list and currentPage
     * as they were.
     */
    private void loadData() {
        Request request = new CBSUserUIRequest(getCBSActivity(),
                String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                refreshView.endRefreshing();
                currentPage = 0;
                bookList.clear();
                if (entity.size() > 0) {
                    bookList.addAll(entity);
                } else {
                    // A lone Book with viewtype -1 stands in for an empty result, so the list
                    // shows the "no books" row and not a blank screen.
                    Book book = new Book();
                    book.setViewtype(-1);
                    bookList.add(book);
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
     * Switches between rank rows and the placeholder row using each Book's own viewtype.
     */
    private class MyAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Only view type 0 gets a rank row; any other value, such as the placeholder's -1,
            // gets the empty-state layout.
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_library_rank, viewGroup, false);
                viewHolder = new ContentHolder(view);
            } else {
                View contentView = getActivity().getLayoutInflater().inflate(R.layout.item_none, viewGroup, false);
                viewHolder = new NoneHolder(contentView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            Book book = bookList.get(i);
            // The same viewtype decides the layout in onCreateViewHolder, so each cast matches the
            // holder that was built for that row.
            if (book.getViewtype() == 0) {
                ContentHolder contentHolder = (ContentHolder) viewHolder;
                CBSGlide.with(LibraryRankFragment.this).load(QiniuPath.getQiniuPath(book.getImage()))
                        .error(R.mipmap.background_book_defaultcover).into(contentHolder.coverView);
                contentHolder.nameView.setText(book.getName());
                contentHolder.authorView.setText(book.getAuthor());
                contentHolder.summaryView.setText(book.getSummary());
                // The tag is what itemClick reads; the placeholder row never gets one, so tapping
                // it does nothing.
                contentHolder.itemView.setTag(book);
            } else {
                NoneHolder noneHolder = (NoneHolder) viewHolder;
                noneHolder.descView.setText("抱歉，暂无书籍");
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes straight from the Book, so recycled holders are only reused for
            // books of the same kind.
            return bookList.get(position).getViewtype();
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView authorView;
        private TextView summaryView;
        public ContentHolder(View itemView) {
            super(itemView);
            coverView = (ImageView)itemView.findViewById(R.id.item_rank_cover);
            nameView = (TextView)itemView.findViewById(R.id.item_rank_name);
            authorView = (TextView)itemView.findViewById(R.id.item_rank_author);
            summaryView = (TextView)itemView.findViewById(R.id.item_rank_summary);
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Layout for the empty-state row; only descView gets text here, and iconView keeps what the
     * layout gives it.
     */
    private class NoneHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View view) {
            super(view);
            iconView = (ImageView)view.findViewById(R.id.icon);
            descView = (TextView)view.findViewById(R.id.desc);
        }
    }
}

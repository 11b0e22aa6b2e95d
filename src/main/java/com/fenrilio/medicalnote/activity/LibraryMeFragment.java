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

/**
 * Paged list of the current user's books with pull-to-refresh and load-more. It shows a
 * placeholder row when the user has none.
 */
public class LibraryMeFragment extends CBSFragment {

    private View view;
    private RecyclerView bookListView;
    private BGARefreshLayout refreshView;
    private MyAdapter myAdapter;
    /**
     * Index of the last page merged into bookList. The first page is 0.
     */
    private int currentPage;
    /**
     * Filled as (host, page). String.format fills only %s and %d, so "{uid}" stays in the URL as
     * written.
     */
    private String url= "%s/book/api/v1/users/{uid}/books?pageno=%d&pagesize=20";
    private List<Book> bookList=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_library_rank,container,false);

        bookListView=(RecyclerView)view.findViewById(R.id.library_rank_rv);
        refreshView=(BGARefreshLayout)view.findViewById(R.id.library_rank_refresh);

        myAdapter=new MyAdapter();
        bookListView.setLayoutManager(new LinearLayoutManager(getContext()));
        bookListView.setAdapter(myAdapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }
            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(
                    BGARefreshLayout refreshLayout) {
                // Returning true keeps the footer loading until endLoadingMore, which every
                // handler in loadMore calls.
                loadMore();
                return true;
            }
        });

        // The first load happens when the view is created, so the list is filled without a pull.
        loadData();
        return view;

    }

    /**
     * Requests page currentPage + 1 and appends it. The index advances only on a non-empty page,
     * so after an empty page the next pull asks for the same page.
     */
    private void loadMore() {
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(),currentPage + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book>entity) {
                if(entity.size()>0){
                    currentPage++;
                    bookList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                }else{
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
     * Loads page 0 and replaces bookList. currentPage is reset to 0 on success; a failure keeps
     * both.
     */
    private void loadData() {
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book>entity) {
                refreshView.endRefreshing();
                currentPage=0;
                bookList.clear();
                // An empty result becomes one viewtype -1 row, so the list always shows either
                // books or the "no books" row.
                if(entity.size()>0){
                    bookList.addAll(entity);
                }else{
                    // placeholder item shown as the "no books" row
                    Book book=new Book();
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

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the bound Book. Its id is passed on as "subjectId".
            if(v.getTag()!=null){
                Book book=(Book)v.getTag();
                Intent intent=new Intent(getContext(),BookDetailActivity.class);
                intent.putExtra("subjectId",book.getId());
                getCBSActivity().startActivity(intent);
            }
        }
    };

    private class ContentHolder extends RecyclerView.ViewHolder{

        private ImageView coverView;
        private TextView nameView;
        private TextView authorView;
        private TextView summaryView;

        public ContentHolder(View itemView) {
            super(itemView);
            coverView=(ImageView)itemView.findViewById(R.id.item_rank_cover);
            nameView=(TextView)itemView.findViewById(R.id.item_rank_name);
            authorView=(TextView)itemView.findViewById(R.id.item_rank_author);
            summaryView=(TextView) itemView.findViewById(R.id.item_rank_summary);
            itemView.setOnClickListener(itemClick);
        }
    }


    private class NoneHolder extends RecyclerView.ViewHolder{
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            iconView=(ImageView)itemView.findViewById(R.id.icon);
            descView=(TextView)itemView.findViewById(R.id.desc);
        }
    }

    /**
     * Viewtype 0 rows show a book. Any other viewtype shows the "no books" row.
     */
    private class MyAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder=null;
            if(viewType==0){
                View view=getActivity().getLayoutInflater().inflate(R.layout.item_library_rank,parent, false);
                holder=new ContentHolder(view);
            }else{
                View view=getActivity().getLayoutInflater().inflate(R.layout.item_none,parent,false);
                holder=new NoneHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Book book=bookList.get(position);
            // The holder type follows getItemViewType for this position, so the cast matches what
            // onCreateViewHolder built.
            if(book.getViewtype()==0){
                ContentHolder contentHolder=(ContentHolder) holder;
                CBSGlide.with(LibraryMeFragment.this)
                        .load(QiniuPath.getQiniuPath(book.getImage()))
                        .error(R.mipmap.background_book_defaultcover)
                        .into(contentHolder.coverView);
                contentHolder.nameView.setText(book.getName());
                contentHolder.authorView.setText(book.getAuthor());
                contentHolder.summaryView.setText(book.getSummary());
                contentHolder.itemView.setTag(book);
            }else{
                NoneHolder noneHolder=(NoneHolder) holder;
                noneHolder.descView.setText("暂无我的图书");
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public int getItemViewType(int position) {

            return bookList.get(position).getViewtype();
        }
    }
}

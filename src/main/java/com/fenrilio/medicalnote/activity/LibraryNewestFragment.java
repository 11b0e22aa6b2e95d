/*
 * Shows the newest books as a three-column grid under a header that holds an auto-turning banner
 * of book specials and a row of page-indicator dots. A pull to refresh runs loadData and
 * loadBanner side by side; pulling up runs loadMore. loadData replaces bookList with page 0, and
 * loadMore appends page currentPage+1. Each then notifies MyAdapter, which renders bookList behind
 * the header. loadBanner replaces bookSpecialList and calls display, which rebuilds the banner
 * pages and the dots through setPoints. Tapping a grid cell or a banner page opens the matching
 * detail activity.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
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
import com.fenrilio.medicalnote.entry.BookSpecial;
import com.fenrilio.medicalnote.ui.AdvancedAdapter;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shared state for the grid, the banner and paging; every network callback writes to
 * these fields.
 */
public class LibraryNewestFragment extends CBSFragment {

    private View view;
    private View headView;
    private RecyclerView bookGridView;
    private ConvenientBanner banner;
    private MyAdapter myAdapter;
    private BGARefreshLayout refreshView;
    private LinearLayout pointsView;
    /**
     * Takes two format arguments: the server host, then the zero-based page number, 30 books per
     * page.
     */
    private String url = "%s/book/api/v1/books/newest?pagesize=30&pageno=%d";
    /**
     * Takes the server host only; it always asks for the first 6 specials.
     */
    private String url_banner = "%s/special/api/v1/bookspecials?pageno=0&pagesize=6";
    /**
     * Last page that has been added to bookList; loadMore asks for the page after it.
     */
    private int currentPage;
    /**
     * Holds one dot per banner page, in page order, so onPageSelected can match a list index to a
     * page position.
     */
    private List<ImageView> points = new ArrayList<>();
    private List<Book> bookList = new ArrayList<>();
    private List<BookSpecial> bookSpecialList = new ArrayList<>();

    /**
     * Shared by every grid cell; it reads the Book that onBindAdvanceViewHolder stored as the
     * view's tag, and does nothing for a cell that has no tag.
     */
    private View.OnClickListener itemClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Book book = (Book) v.getTag();
                Intent intent = new Intent(getContext(), BookDetailActivity.class);
                // The detail screen gets the book id under the key "subjectId".
                intent.putExtra("subjectId", book.getId());
                getCBSActivity().startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_library_newest, container, false);
        headView = View.inflate(getContext(), R.layout.headview_library_new, null);
        bookGridView = (RecyclerView) view.findViewById(R.id.library_new_gv);
        refreshView = (BGARefreshLayout) view.findViewById(R.id.library_new_refresh);
        banner = (ConvenientBanner) headView.findViewById(R.id.convenientBanner);
        pointsView = (LinearLayout) headView.findViewById(R.id.headview_points);
        //设置banner窗口大小
        WindowManager wm = getActivity().getWindowManager();
        // The banner is a third of the screen width tall, so a 1080 px wide screen gives a 360 px
        // banner.
        float width = wm.getDefaultDisplay().getWidth();
        banner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int)(width / 3)));
        myAdapter = new MyAdapter();
        // The header carries the banner and dots, so they scroll with the grid instead of staying
        // fixed.
        myAdapter.addHeaderView(headView);
        bookGridView.setAdapter(myAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header row, so it spans all 3 columns; every book cell takes
                // 1.
                return position == 0 ? 3 : 1;
            }
        });
        bookGridView.setLayoutManager(gridLayoutManager);
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // Books and banner load in parallel, and neither waits for the other; only
                // loadData ends the refresh indicator.
                loadData();
                loadBanner();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning true pairs with loadMore, whose three callbacks each call
                // endLoadingMore.
                loadMore();
                return true;
            }
        });
        // Nothing else in this method requests data, so this call is what starts the first load of
        // books and banner.
        refreshView.beginRefreshing();
        return view;
    }

    /**
     * Fetches the first 6 book specials and rebuilds the banner from them.
     */
    private void loadBanner() {
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url_banner, Global.getServerHost()));
        request.setDecoder(new GsonDecoder(new TypeToken<List<BookSpecial>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<BookSpecial>>() {
            @Override
            public void onSuccess(List<BookSpecial> entity) {
                bookSpecialList.clear();
                bookSpecialList.addAll(entity);
                // display runs again on each successful reload, so pages, dots and listeners are
                // set afresh each time.
                display();
            }

            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Rebuilds the banner from bookSpecialList and makes the dots count match it; must run after
     * the list is filled.
     */
    private void display() {
        banner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                    @Override
                    public NetworkImageHolderView createHolder() {
                        return new NetworkImageHolderView();
                    }
                }, bookSpecialList);

        // Dots are rebuilt to the same count as the pages, which keeps points index-aligned with
        // banner positions.
        setPoints(bookSpecialList.size());
        banner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // The click index is a position in bookSpecialList, so the list must not change
                // between display and a tap.
                BookSpecial bookSpecial = bookSpecialList.get(i);
                Intent intent = new Intent(getActivity(), BookSpecialDetailActivity.class);
                intent.putExtra("bookSpecialId", bookSpecial.getId());
                startActivity(intent);
            }
        });
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is marked checked, the one at the selected position; all the
                // others are set to unchecked.
                for (int i = 0; i < points.size(); i++) {
                    if (i == position) {
                        points.get(i).setImageResource(R.mipmap.icon_top_checked);
                    } else {
                        points.get(i).setImageResource(R.mipmap.icon_top_unchecked);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        //开始自动播放
        banner.startTurning(5000);
    }

    /**
     * Clears the dot row and rebuilds it with num dots, with the first one checked.
     */
    private void setPoints(int num) {
        pointsView.removeAllViews();
        points.clear();
        // Spacer views are margin_5dp wide and sit between dots, never before the first one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.margin_5dp), LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < num; i++) {
            // For num = 3 the row gets dot, spacer, dot, spacer, dot, which is 5 children, while
            // points holds only the 3 dots. With num = 0 the row stays empty.
            if (i > 0) {
                ImageView spaceLine = new ImageView(getActivity());
                spaceLine.setLayoutParams(params);
                pointsView.addView(spaceLine);
            }
            ImageView imageView = new ImageView(getActivity());
            if (i == 0) {
                imageView.setImageResource(R.mipmap.icon_top_checked);
            } else {
                imageView.setImageResource(R.mipmap.icon_top_unchecked);
            }

            pointsView.addView(imageView);
            points.add(imageView);
        }
    }

    /**
     * Requests the page after currentPage and appends it to the grid.
     */
    private void loadMore() {
        Request request = new CBSUserUIRequest(getCBSActivity(),
                String.format(url, Global.getServerHost(), currentPage+1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                // An empty page leaves currentPage unchanged, so the next pull-up asks for the
                // same page again and shows the all-loaded toast again.
                if (entity.size() > 0) {
                    currentPage++;
                    bookList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                } else {
                    Toast.show("已全部加载完毕");
                }
                // Ends the loading-more state on success, failure and exception alike, so the
                // indicator never stays stuck.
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
     * Reloads the grid from page 0 and replaces whatever was there.
     */
    private void loadData() {
        Request request = new CBSUserUIRequest(getCBSActivity(),
                String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Book>>(){}.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Book>>() {
            @Override
            public void onSuccess(List<Book> entity) {
                refreshView.endRefreshing();
                // The page resets to 0 with the list, so the next load-more asks for page 1. A
                // failed reload keeps both.
                currentPage = 0;
                bookList.clear();
                // On an empty first page bookList stays empty, and only the header remains on
                // screen.
                if (entity.size() > 0) {
                    bookList.addAll(entity);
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
     * Supplies one banner page per BookSpecial; the library calls createView first, then UpdateUI
     * with the item for that position.
     */
    public class NetworkImageHolderView implements Holder<BookSpecial> {
        private ImageView imageView;
        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            // Center-crop fills the banner's fixed width-by-third box without distorting the
            // image.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, BookSpecial data) {
            // Turns the special's stored image value into a loadable path with
            // QiniuPath.getQiniuPath before Glide loads it.
            Glide.with(context).load(QiniuPath.getQiniuPath(data.getImage())).into(imageView);
        }
    }


    /**
     * Feeds bookList into the grid behind the header added in onCreateView, and uses one view type
     * for every book.
     */
    private class MyAdapter extends AdvancedAdapter {

        @Override
        protected int getAdvanceCount() {
            return bookList.size();
        }

        @Override
        public int getAdvanceViewType(int i) {
            // Every book cell uses view type -1, so all cells share one holder type.
            return -1;
        }

        @Override
        protected void onBindAdvanceViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The cast is sound because onCreateAdvanceViewHolder only ever builds ContentHolder.
            ContentHolder contentHolder = (ContentHolder) viewHolder;
            Book book = bookList.get(i);
            // If the cover fails to load, the default book cover is shown instead.
            CBSGlide.with(LibraryNewestFragment.this).load(QiniuPath.getQiniuPath(book.getImage()))
                    .error(R.mipmap.background_book_defaultcover).into(contentHolder.coverView);
            contentHolder.nameView.setText(book.getName());
            contentHolder.authorView.setText(book.getAuthor());
            //设置封面大小
            WindowManager wm = getActivity().getWindowManager();
            // Cover height is half of (screen width − margin_48dp); with a 1080 px screen and a
            // margin of 144 px that is 468 px.
            float width = wm.getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.margin_48dp);
            contentHolder.coverView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int)(width / 2)));

            // The tag is what itemClick reads to know which book was tapped; a recycled cell gets
            // the new book here.
            contentHolder.itemView.setTag(book);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateAdvanceViewHolder(ViewGroup viewGroup, int i) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_library_new, null);
            return new ContentHolder(view);
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView authorView;
        public ContentHolder(View itemView) {
            super(itemView);
            coverView = (ImageView)itemView.findViewById(R.id.item_new_pic);
            nameView = (TextView)itemView.findViewById(R.id.item_new_name);
            authorView = (TextView)itemView.findViewById(R.id.item_new_author);
            // Each cell gets the same shared listener, which tells books apart by the view's tag.
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Converts dp to pixels with the current display metrics; at density 2.0, 10 dp gives 20 px.
     */
    public int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getResources().getDisplayMetrics());
    }

}

/*
 * Builds the discovery tab: a RecyclerView of paged notifications whose header carries an
 * auto-turning image banner, a row of page dots and shortcut buttons that open other screens. Each
 * resume starts a pull-to-refresh, whose delegate fires loadData for notification page 0 and
 * loadBanner for up to six discovery items, and scrolling to the end fires loadMore for the next
 * page. notificationList, discoveryList, points and currentPage are shared between the network
 * callbacks and the adapter and banner listeners, which read them by position. An empty first page
 * is shown as a single placeholder row marked with view type -2.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.renvivex.utils.F;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Discovery;
import com.fenrilio.medicalnote.entry.Notification;
import com.fenrilio.medicalnote.type.NotificationType;
import com.fenrilio.medicalnote.ui.AdvancedAdapter;
import com.fenrilio.medicalnote.utils.QiniuPath;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页面
 */
public class FindFragment extends CBSFragment {

    private View view;
    private View headView;
    private RecyclerView notificationView;
    private BGARefreshLayout refreshView;
    private ConvenientBanner banner;
    private MyAdapter myAdapter;
    /**
     * Index of the last notification page merged into notificationList. loadData resets it to 0,
     * and loadMore advances it only when a page comes back non-empty.
     */
    private int currentPage;
    /**
     * String.format fills this with the server host and a page number. The {uid} token is not a
     * format specifier, so it stays in the string as written. Pages hold up to 10 items.
     */
    private String url = "%s/notification/api/v1/users/{uid}/notifications?type=0&pageno=%d&pagesize=10";
    private LinearLayout pointsView;
    /**
     * Dot image views in page order, so index i is the dot for banner page i. setPoints rebuilds
     * this list.
     */
    private List<ImageView> points = new ArrayList<>();
    private String url_banner = "%s/discovery/api/v1/discoverys?pageno=0&pagesize=6";

    /**
     * Rows backing MyAdapter. Instead of real items, it may hold a lone placeholder Notification
     * with view type -2.
     */
    private List<Notification> notificationList = new ArrayList<>();
    private List<Discovery> discoveryList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_find, container, false);
        headView = View.inflate(getContext(), R.layout.headview_main_find, null);
        notificationView = (RecyclerView) view.findViewById(R.id.main_find_rv);
        refreshView = (BGARefreshLayout) view.findViewById(R.id.main_find_refresh);
        banner = (ConvenientBanner) headView.findViewById(R.id.convenientBanner);
        pointsView = (LinearLayout) headView.findViewById(R.id.headview_points);
        myAdapter = new MyAdapter();
        // The banner and shortcut buttons sit in a list header, so they scroll with the
        // notifications instead of staying fixed.
        myAdapter.addHeaderView(headView);
        notificationView.setLayoutManager(new LinearLayoutManager(getContext()));
        notificationView.setAdapter(myAdapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), true));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // Both loads start together, but only loadData's handler ends the refresh, so the
                // spinner does not wait for the banner.
                loadData();
                loadBanner();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                loadMore();
                // Returning true keeps the layout in its loading-more state. Every branch of
                // loadMore's response handler calls endLoadingMore to leave it.
                return true;
            }
        });

        WindowManager wm = getActivity().getWindowManager();
        float width = wm.getDefaultDisplay().getWidth();
        // Banner height is half the screen width; for example, a 1080 px wide display gives a 1080
        // x 540 banner.
        banner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (width / 2.0f)));

        headView.findViewById(R.id.main_find_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), LibraryActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });

        headView.findViewById(R.id.main_find_querydurgs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), MedicinequiryActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });

        headView.findViewById(R.id.main_find_diseasewiki).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), DiseaseCategoryActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });

        headView.findViewById(R.id.main_find_testmanual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCBSActivity(), TestManualCategoryActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });

        headView.findViewById(R.id.main_find_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getCBSActivity(),FindMoreActivity.class);
                getCBSActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs the refresh delegate, so the notifications and the banner are both reloaded
        // each time the fragment comes back into view.
        refreshView.beginRefreshing();
    }

    private void loadMore() {
        // Asks for the page after the last one kept; for example, with currentPage 2 it requests
        // pageno=3. currentPage moves only on a non-empty reply, so a failed or empty load asks
        // for the same page next time.
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(), currentPage + 1));
        request.setDecoder(new GsonDecoder<List<Notification>>(new TypeToken<List<Notification>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> entity) {
                // An empty page means the end was reached. The existing rows are left alone and a
                // toast says everything is loaded.
                if (entity.size() > 0) {
                    currentPage++;
                    notificationList.addAll(entity);
                    myAdapter.notifyDataSetChanged();
                } else {
                    com.renvivex.ui.toast.Toast.show("已全部加载完毕");
                }
                refreshView.endLoadingMore();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                refreshView.endLoadingMore();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                com.renvivex.ui.toast.Toast.show("获取数据失败");
                refreshView.endLoadingMore();
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Reloads page 0 and replaces the list on success. On failure the old rows stay, and so does
     * currentPage.
     */
    private void loadData() {
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder<List<Notification>>(new TypeToken<List<Notification>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> entity) {
                refreshView.endRefreshing();
                // Resetting to 0 makes the next loadMore ask for page 1.
                currentPage = 0;
                notificationList.clear();
                // An empty first page becomes one placeholder Notification with view type -2.
                // MyAdapter draws it with the item_none layout instead of a notification row.
                if (entity.size() == 0) {
                    Notification notification=new Notification();
                    notification.setViewtype(-2);
                    notificationList.add(notification);
                }else {
                    notificationList.addAll(entity);
                }
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                refreshView.endRefreshing();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                com.renvivex.ui.toast.Toast.show("获取数据失败");
                refreshView.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadBanner() {
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url_banner, Global.getServerHost()));
        request.setDecoder(new GsonDecoder<List<Discovery>>(new TypeToken<List<Discovery>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Discovery>>() {
            @Override
            public void onSuccess(List<Discovery> entity) {
                // The list is replaced, not appended, and display rebinds the banner and dots to
                // it. On failure or exception nothing changes, so the previous banner stays.
                discoveryList.clear();
                discoveryList.addAll(entity);

                display();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
            }
        });
        Global.getHttpClient().send(request);
    }

    private void display() {
        // The banner gets the shared discoveryList, so the click positions handled below index the
        // same items the pages show.
        banner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
            @Override
            public NetworkImageHolderView createHolder() {
                return new NetworkImageHolderView();
            }
        }, discoveryList);

        // One dot per discovery item, rebuilt on every display call so the count follows the
        // latest reply.
        setPoints(discoveryList.size());

        banner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // i is the banner page index, which matches the discoveryList index.
                Discovery discovery=discoveryList.get(i);
                Intent intent=new Intent(getActivity(),DiscoveryDetailActivity.class);
                intent.putExtra("subjectId",discovery.getId());
                startActivity(intent);
            }
        });

        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Lights the dot whose index equals the selected page and clears all the others.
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

        //开始自动翻页
        banner.startTurning(5000);

    }

    /**
     * Rebuilds the dot row from scratch. Before every dot except the first, it inserts an empty
     * ImageView of width margin_5dp as a spacer. So size 3 gives five children (dot, gap, dot,
     * gap, dot), while points holds only the three dots. The first dot starts checked to match the
     * banner's first page, and size 0 leaves the row empty.
     */
    private void setPoints(int size) {
        pointsView.removeAllViews();
        points.clear();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.margin_5dp), ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(params);
                pointsView.addView(imageView);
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
     * Maps notificationList into two row kinds: view type -2 for the empty-state placeholder and
     * -1 for a real notification. The header view is registered through addHeaderView, and the
     * position passed to the advance methods is used directly as a notificationList index.
     */
    private class MyAdapter extends AdvancedAdapter {

        @Override
        protected RecyclerView.ViewHolder onCreateAdvanceViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == -2) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_find_notification, parent, false);
                holder = new ContentHolder(view);
            }
            return holder;
        }

        @Override
        protected void onBindAdvanceViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row kind is read from the item again here, so it must agree with
            // getAdvanceViewType for the holder cast below to hold.
            Notification notification = notificationList.get(position);
            if (notification.getViewtype() == -2) {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("暂无公告");
            } else {
                ContentHolder contentHolder = (ContentHolder) holder;
                contentHolder.titleView.setText(notification.getTitle());
                contentHolder.timeView.setText(F.Date.format(notification.getTimestamp(), "yyyy-MM-dd HH:mm"));
                // The tag carries the item to the shared itemClick listener. Placeholder rows get
                // neither a tag nor a listener.
                contentHolder.itemView.setTag(notification);
            }
        }

        @Override
        protected int getAdvanceCount() {
            return notificationList.size();
        }

        @Override
        public int getAdvanceViewType(int position) {
            return notificationList.get(position).getViewtype() == -2 ? -2 : -1;
        }
    }

    /**
     * Notification row. Every instance shares the itemClick listener, which reads the bound item
     * from the view's tag.
     */
    private class ContentHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView timeView;

        public ContentHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_notification_title);
            timeView = (TextView) itemView.findViewById(R.id.item_notification_time);
            itemView.setOnClickListener(itemClick);
        }
    }

    /**
     * Placeholder row for an empty list. Its text is set on bind, and its icon is left as the
     * layout has it.
     */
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
     * Banner page holder. createView makes one center-cropped ImageView per holder, and UpdateUI
     * loads the item's image into it with Glide after passing the image value through
     * QiniuPath.getQiniuPath. createView must run before UpdateUI, since UpdateUI draws into the
     * view it created.
     */
    public class NetworkImageHolderView implements Holder<Discovery> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            //你可以通过layout文件来创建，也可以像我一样用代码创建，不一定是Image，任何控件都可以进行翻页
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, Discovery data) {
            Glide.with(context).load(QiniuPath.getQiniuPath(data.getImage())).into(imageView);
        }
    }

    /**
     * Opens a detail screen chosen by the tagged notification's type. Book notifications go to
     * BookDetailActivity and official ones to NotificationDetailActivity, both given the subject
     * id as subjectId. Views without a tag, and any other type, do nothing.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                Notification notification = (Notification) v.getTag();
                if (notification.getType() == NotificationType.booknotification.getValue()) {
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    intent.putExtra("subjectId", notification.getSubjectid());
                    getActivity().startActivity(intent);
                } else if (notification.getType() == NotificationType.officialnotification.getValue()) {
                    Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
                    intent.putExtra("subjectId", notification.getSubjectid());
                    getActivity().startActivity(intent);
                }

            }
        }
    };
}

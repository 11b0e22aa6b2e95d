/*
 * Lists the user's notifications in pages of 20, with pull-to-refresh and load-more driven by a
 * BGARefreshLayout. Every resume starts a refresh, whose delegate calls loadData to fetch page 0
 * and replace the list; reaching the bottom calls loadMore to fetch the page after pageno and
 * append it. Both requests fill the shared notifications list, which MyAdapter reads for its count
 * and rows, and each response path ends the matching refresh or loading state. Tapping a row reads
 * the Notification stored in the row's tag and opens a screen chosen by its type.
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
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.recyclerviewadapter.RecyclerViewAdapter;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Notification;
import com.fenrilio.medicalnote.type.NotificationType;

import java.util.ArrayList;
import java.util.List;

public class MeNotificationActivity extends CBSActivity {

    private RecyclerView listView;
    private MyAdapter adapter;
    private BGARefreshLayout refreshLayout;
    private BGANormalRefreshViewHolder normalHolder;

    /**
     * The %s takes the server host and the %d takes the page number. {uid} is left as written, and
     * the page size of 20 is fixed in the query.
     */
    private String url = "%s/notification/api/v1/users/{uid}/notifications?pageno=%d&pagesize=20";
    private List<Notification> notifications = new ArrayList<>();

    /**
     * Number of the last page merged into notifications. loadData resets it to 0, and loadMore
     * asks for pageno + 1.
     */
    private int pageno = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_notification);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshLayout = (BGARefreshLayout) findViewById(R.id.me_notification_refresh);
        listView = (RecyclerView) findViewById(R.id.me_notification_list);

        normalHolder = new BGANormalRefreshViewHolder(this, true);
        refreshLayout.setRefreshViewHolder(normalHolder);
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                loadMore();
                return true;
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        // Placeholder view with a no-messages text, handed to the adapter as its empty view.
        View noneView = getLayoutInflater().inflate(R.layout.item_none, listView, false);
        ((TextView) noneView.findViewById(R.id.desc)).setText("您还没有收到消息呢");
        adapter.setEmptyView(noneView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume reloads page 0, so returning from a detail screen fetches the
        // list again from the start and drops pages loaded earlier.
        refreshLayout.beginRefreshing();
    }

    private void loadData() {
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(), 0));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Notification>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> entity) {
                refreshLayout.endRefreshing();
                // A successful refresh replaces the whole list and resets paging, so the next
                // load-more asks for page 1.
                pageno = 0;
                notifications.clear();
                notifications.addAll(entity);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int code, String message) {
                refreshLayout.endRefreshing();
                try {
                    // The failure body may be an ErrorResponse in JSON. If it is not (for example
                    // an empty body), the generic message is shown instead.
                    ErrorResponse errorResponse = ErrorResponse.parse(message, "获取消息失败");
                    Toast.show(errorResponse.getErrorMsg());
                } catch (Exception e) {
                    Toast.show("获取消息失败");
                }
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                refreshLayout.endRefreshing();
                Toast.show("获取消息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadMore() {
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(), pageno + 1));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Notification>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> entity) {
                // Paging advances only when the page has items. For example, after pages 0 and 1
                // pageno is 1; an empty page 2 leaves it at 1 and shows a no-more toast, so the
                // next load-more asks for page 2 again.
                refreshLayout.endLoadingMore();
                if (entity.size() > 0) {
                    pageno++;
                    notifications.addAll(entity);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.show("没有更多消息了");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                refreshLayout.endLoadingMore();
                // Uses the same parse-or-fallback error toast as loadData.
                try {
                    ErrorResponse errorResponse = ErrorResponse.parse(message, "获取消息失败");
                    Toast.show(errorResponse.getErrorMsg());
                } catch (Exception e) {
                    Toast.show("获取消息失败");
                }
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                refreshLayout.endLoadingMore();
                Toast.show("获取消息失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Adapter over the activity's notifications list. getContentCount returns the list's size, so
     * every change to that list is followed by notifyDataSetChanged.
     */
    private class MyAdapter extends RecyclerViewAdapter {
        @Override
        protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_me_notification, parent, false);
            return new NotificationHolder(view);
        }

        @Override
        protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            NotificationHolder nHolder = (NotificationHolder) holder;
            Notification notification = notifications.get(position);
            nHolder.nameView.setText(notification.getTitle());
            nHolder.timeView.setText(F.Date.format(notification.getTimestamp(), "yyyy-MM-dd HH:mm"));
            // The type code is compared with the three NotificationType values to pick the row
            // icon.
            if (notification.getType() == NotificationType.booknotification.getValue()) {
                nHolder.iconView.setImageResource(R.mipmap.icon_notification_book);
            } else if (notification.getType() == NotificationType.officialnotification.getValue()) {
                nHolder.iconView.setImageResource(R.mipmap.icon_notification_official);
            } else if (notification.getType() == NotificationType.topupnotification.getValue()) {
                nHolder.iconView.setImageResource(R.mipmap.icon_notification_topup);
            }
            // Stores the bound notification on the row so the shared itemClick listener can read
            // it without knowing the position.
            holder.itemView.setTag(notification);
        }

        @Override
        public int getContentCount() {
            return notifications.size();
        }
    }

    /**
     * Each holder attaches itemClick when it is created. This works because that field is set when
     * the activity is constructed, before any holder exists.
     */
    private class NotificationHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView timeView;
        public ImageView iconView;

        public NotificationHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_me_notification_name);
            timeView = (TextView) itemView.findViewById(R.id.item_me_notification_time);
            iconView = (ImageView) itemView.findViewById(R.id.item_me_notification_icon);

            itemView.setOnClickListener(itemClick);
        }
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row with no tag has not been bound yet and is ignored. Book and official
            // notifications open their detail screens with the notification's subject id as the
            // subjectId extra; a top-up notification opens nothing.
            if (v.getTag() != null) {
                Notification notification = (Notification) v.getTag();
                if (notification.getType() == NotificationType.booknotification.getValue()) {
                    Intent intent = new Intent(MeNotificationActivity.this, BookDetailActivity.class);
                    intent.putExtra("subjectId", notification.getSubjectid());
                    startActivity(intent);
                } else if (notification.getType() == NotificationType.officialnotification.getValue()) {
                    Intent intent = new Intent(MeNotificationActivity.this, NotificationDetailActivity.class);
                    intent.putExtra("subjectId", notification.getSubjectid());
                    startActivity(intent);
                } else if (notification.getType() == NotificationType.topupnotification.getValue()) {
                    // 不处理
                }
            }
        }
    };
}

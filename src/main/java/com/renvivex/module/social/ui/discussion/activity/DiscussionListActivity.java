/*
 * Shows one discussion subject as a header above two comment lists, "top" comments and latest
 * comments, and handles starring, replying to and reporting comments. Subclasses supply the
 * subject: its header view, a blocking loader, a snapshot and the forum id. Each refresh starts
 * three loads: latest comments, top comments, and the subject data on a worker thread.
 * RefreshFinishTask counts their completions and stops the spinner after three. Star, reply and
 * new-comment actions merge a user-built snapshot with the subclass's SubjectSnapshot into one
 * JSON string, and refuse to act while that snapshot is still null.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.entity.Comment;
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
import com.renvivex.module.social.ui.discussion.entity.Reply;
import com.renvivex.module.social.ui.discussion.entity.ReplySnapshot;
import com.renvivex.module.social.ui.discussion.entity.Star;
import com.renvivex.module.social.ui.discussion.entity.StarSnapshot;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.module.social.ui.discussion.entity.UnStarSnapshot;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.recyclerviewadapter.RecyclerViewAdapter;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.xys.lib_tv_fullhtml.TextViewForFullHtml;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Abstract base activity; a subclass fills in the subject side, and this class owns the comment
 * lists, network calls and refresh bookkeeping.
 */
public abstract class DiscussionListActivity extends CBSActivity implements View.OnClickListener {
    private static final String TAG = DiscussionListActivity.class.getName();

    /**
     * Top comments: forum id, subject id and inline reply count fill the three %d slots; only the
     * first page of five is asked for.
     */
    private static final String CommentsTopUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/top?pageno=0&pagesize=5&replycount=%d";
    /**
     * Latest comments come as one page of up to 999, which is why MyDelegate turns load-more off.
     */
    private static final String CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments?pageno=0&pagesize=999&replycount=%d";
    /**
     * Star endpoint for one comment; starring POSTs here and the server answers with the created
     * Star.
     */
    private static final String StarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars";
    /**
     * Same path as StarUrlTpl plus the star's own id, used with DELETE to remove the current
     * user's star.
     */
    private static final String UnStarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars/%d";
    /**
     * Report endpoint for one comment; report() POSTs an empty form to it.
     */
    private static final String ReportUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/reports";

    /**
     * Returned by getUISetting() unless a subclass overrides it, and used as the fallback when an
     * override returns null.
     */
    private DiscussionListUISetting defaultUiSetting = new DiscussionListUISetting();

    /**
     * The activity's own client from clone(); onCreate sets its debug flag, and every request here
     * goes through it.
     */
    private HttpClient httpClient = Global.getHttpClient().clone();
    /**
     * A single instance lives across refreshes so its counter can track the three loads of the
     * current refresh.
     */
    private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();

    /**
     * Set from the "subjectId" extra; -1 marks a missing extra, and onCreate finishes the activity
     * for any negative value.
     */
    private int subjectId = -1;
    /**
     * Sent as the replycount parameter of both list requests, and compared with each comment's
     * reply count to size the "more" label.
     */
    private int replyCount = 2;
    /**
     * Replaced in full by the top-comments response on each refresh; the adapter reads it directly
     * for positions and binding.
     */
    private List<Comment> commentsTop = new ArrayList<Comment>();
    /**
     * Replaced in full by the latest-comments response; a non-empty list adds a "latest" section
     * row to the adapter.
     */
    private List<Comment> comments = new ArrayList<Comment>();

    /**
     * Written by the refresh worker thread, then passed to onBindView inside the task it hands to
     * doDelayed.
     */
    private Object subjectObject = null;
    /**
     * Header view created once by onCreateView and rebound on every refresh.
     */
    private View subjectView = null;
    private BGARefreshLayout refreshView = null;
    private RecyclerView contentView = null;
    private MyAdapter myAdapter = new MyAdapter();

    /**
     * Detail screen opened from the reply area (without input) and from the reply action (with
     * input and a snapshot).
     */
    protected abstract Class<? extends DiscussionDetailActivity> getDetailActivityClass();

    /**
     * Builds the subject header once in onCreate, with the RecyclerView as the parent to inflate
     * against.
     */
    protected abstract View onCreateView(Context context, ViewGroup parent);

    /**
     * Called after each refresh with whatever onGetData returned, to fill the header view.
     */
    protected abstract void onBindView(Context context, View view, Object subject);

    /**
     * Called with the comment author's id when the sender area of a row is tapped.
     */
    protected  abstract void onUserClick(Context context, int userId);

    /**
     * Runs on a plain background thread during each refresh, so it may block; its result is stored
     * in subjectObject.
     */
    protected abstract Object onGetData(Context context, int subjectId);

    /**
     * Must return null while subject data is not ready; every caller then shows a "loading" toast
     * and stops the action.
     */
    protected abstract SubjectSnapshot onSnapshot(Context context, int subjectId);

    /**
     * Fills the first %d of every URL template and prefixes the "type" field of star and unstar
     * requests.
     */
    protected abstract int getForumId();

    /**
     * Subclasses may override this to change layouts and drawables; null is allowed and means the
     * default.
     */
    public DiscussionListUISetting getUISetting() {
        return defaultUiSetting;
    }

    /**
     * Checks for null before use so that every layout lookup gets a usable setting.
     */
    private DiscussionListUISetting getUsableUISetting() {
        return getUISetting() == null ? defaultUiSetting : getUISetting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        this.setContentView(this.getUsableUISetting().getLayout());

        this.subjectId = this.getIntent().getIntExtra("subjectId", -1);
        // Checked before any views are wired, so a bad launch finishes without starting a refresh.
        if (this.subjectId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }

        this.httpClient.setDebug(DiscussionModule.isDebug());

        /* 初始化UI */
        this.refreshView = (BGARefreshLayout)findViewById(R.id.cbs_discussion_list_refresh);
        this.contentView = (RecyclerView)findViewById(R.id.cbs_discussion_list_list);
        this.contentView.setLayoutManager(new LinearLayoutManager(this));
        // The subject header is created before the adapter is attached so it is in place for the
        // first layout.
        this.subjectView = this.onCreateView(this, this.contentView);
        // Inflated against the list without attaching; the adapter presumably shows it when
        // getContentCount is 0.
        View emptyView = this.getLayoutInflater().inflate(this.getUsableUISetting().getEmptyLayout(), this.contentView, false);
        this.myAdapter.setHeaderView(this.subjectView);
        this.myAdapter.setEmptyView(emptyView);
        this.contentView.setAdapter(this.myAdapter);
        this.refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        this.refreshView.setDelegate(new MyDelegate());
        this.findViewById(R.id.cbs_discussion_list_back).setOnClickListener(this);
        this.findViewById(R.id.cbs_discussion_list_comment).setOnClickListener(this);
        // Kicks off the first load through MyDelegate, the same path pull-to-refresh and a
        // returning comment screen use.
        this.refreshView.beginRefreshing();
    }

    @Override
    public void onClick(View v) {
        // Handles the back and new-comment buttons; comment rows have their own listener in
        // ItemViewHolder.
        if (v.getId() == R.id.cbs_discussion_list_back) {
            finish();
        } else if (v.getId() == R.id.cbs_discussion_list_comment) {
            // A logged-out user is only sent to login; on success the comment screen is not
            // opened, so they must tap again.
            if (UserModule.getUser() == null) {
                UserKit.login(this, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Toast.show("登陆成功");
                    }
                    @Override
                    public void onCancel(int requestCode, Intent data) {
                        Toast.show("取消登录");
                    }
                });
            } else {
                User user = UserModule.getUser();
                // Describes the author of the new comment and the subject it belongs to, as sent
                // along in the snapshot.
                CommentSnapshot commentSnapshot = new CommentSnapshot()
                        .setSenderid(user.getId())
                        .setSendernickname(user.getNickName())
                        .setSenderavatar(user.getAvatar())
                        .setSendersex(user.getSex())
                        .setSubjectid(subjectId);
                // Round-tripping through JSON turns the typed snapshot into a map, so the subject
                // snapshot's fields can be merged into the same object.
                Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(commentSnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = this.onSnapshot(this, this.subjectId);
                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                } else {
                    Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                    // putAll runs after the comment fields, so a key present in both snapshots
                    // takes the subject's value.
                    snapshot.putAll(subjectSnapshotMap);
                    Intent intent = new Intent(this, CommentAddActivity.class);
                    intent.putExtra("forumId", this.getForumId());
                    intent.putExtra("subjectId", this.subjectId);
                    intent.putExtra("snapshot", F.getGson().toJson(snapshot));
                    // Request code 0 is what onActivityResult checks to decide whether to reload
                    // after a comment is posted.
                    startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the new-comment screen (request 0) reloads; other results
        // are ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Passed on, so a summary that opened this list reloads too.
            setResult(RESULT_OK);
            this.refreshView.beginRefreshing();
        }
    }

    /**
     * Completion reports go through doDelayed, the same channel the subject worker thread uses, so
     * RefreshFinishTask's counter is updated on that one path. Action 0 resets the counter and 1
     * counts one finished load.
     */
    private void onRefreshFinish(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        this.doDelayed(refreshFinishTask, bundle);
    }

    /**
     * Writes into the layout's own title view, so that view must exist in whatever layout the UI
     * setting supplies.
     */
    protected void setTitle(String title) {
        TextView titleView = (TextView)this.findViewById(R.id.cbs_discussion_list_title);
        titleView.setText(title);
    }

    /**
     * Lays out content rows as an optional "top" section header plus its items, then a "latest"
     * section header plus its items; positions here are content positions beside the header and
     * empty views set in onCreate.
     */
    private class MyAdapter extends RecyclerViewAdapter {
        /**
         * View types; TopSection and LatestSection share the section layout, TopItem and
         * LatestItem share the item layout.
         */
        private static final int TopSection = 0;
        private static final int TopItem = 1;
        private static final int LatestSection = 2;
        private static final int LatestItem = 3;

        /**
         * With top comments, position 0 is the top header, 1..n are top items, n+1 is the latest
         * header and the rest are latest items. For example, with 3 top comments: 0 TopSection,
         * 1–3 TopItem, 4 LatestSection, 5+ LatestItem. Without top comments, position 0 is the
         * latest header.
         */
        @Override
        protected int getContentViewType(int position) {
            if (commentsTop.size() == 0) {
                if (position == 0) {
                    return LatestSection;
                } else {
                    return LatestItem;
                }
            } else {
                if (position == 0) {
                    return TopSection;
                } else if (position < 1 + commentsTop.size()) {
                    return TopItem;
                } else if (position == 1 + commentsTop.size()) {
                    return LatestSection;
                } else {
                    return LatestItem;
                }
            }
        }

        /**
         * Each non-empty list adds its own rows plus one header. For example, 3 top and 4 latest
         * give 4 + 5 = 9, and both empty give 0.
         */
        @Override
        public int getContentCount() {
            int number = 0;
            if (commentsTop.size() > 0) {
                number += commentsTop.size() + 1;
            }
            if (comments.size() > 0) {
                number += comments.size() + 1;
            }

            return number;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TopSection) {
                View view = DiscussionListActivity.this.getLayoutInflater().inflate(getUsableUISetting().getSectionLayout(), parent, false);
                holder = new SectionHolder(view);
            } else if (viewType == TopItem) {
                View view = DiscussionListActivity.this.getLayoutInflater().inflate(getUsableUISetting().getItemLayout(), parent, false);
                holder = new ItemViewHolder(view);
            } else if (viewType == LatestSection) {
                View view = getLayoutInflater().inflate(getUsableUISetting().getSectionLayout(), parent, false);
                holder = new SectionHolder(view);
            } else {
                View view = getLayoutInflater().inflate(getUsableUISetting().getItemLayout(), parent, false);
                holder = new ItemViewHolder(view);
            }

            return holder;
        }

        @Override
        protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the position so the right list and offset are
            // used.
            int viewType = this.getContentViewType(position);
            if (viewType == TopSection) {
                SectionHolder sectionHolder = (SectionHolder)holder;
                sectionHolder.titleView.setText("热门评论");
            } else if (viewType == TopItem) {
                // Skips the top header row: position 1 becomes index 0 in commentsTop.
                --position;
                if (position >= 0) {
                    Comment comment = commentsTop.get(position);
                    ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                    bindItemView(itemViewHolder, comment);
                }
            } else if (viewType == LatestSection) {
                SectionHolder sectionHolder = (SectionHolder)holder;
                sectionHolder.titleView.setText("最新评论");
            } else {
                // Removes the top header and top items, then the latest header. For example, with
                // 3 top comments, position 6 becomes 6 - 1 - 3 - 1 = 1, which is comments.get(1).
                if (commentsTop.size() > 0) {
                    --position;
                    position -= commentsTop.size();
                }
                --position;
                if (position >= 0) {
                    Comment comment = comments.get(position);
                    ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                    bindItemView(itemViewHolder, comment);
                }
            }
        }

        /**
         * Fills a comment row fully on every bind. Holders are recycled, so every view state (star
         * icon, reply list, visibility) is set here rather than left from a previous comment.
         */
        private void bindItemView(ItemViewHolder itemViewHolder, Comment comment) {
            CBSGlide
                    .with(DiscussionListActivity.this)
                    .load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
                    .placeholder(R.drawable.cbs_discussion_avatar)
                    .error(R.drawable.cbs_discussion_avatar)
                    .transform(new GlideCircleTransform(DiscussionListActivity.this))
                    .into(itemViewHolder.senderAvatarView);
            itemViewHolder.senderNicknameView.setText(comment.getSenderNickName());
            // A sex value of 0 picks the female drawable; any other value picks the male one.
            itemViewHolder.senderSexView.setImageResource(comment.getSenderSex() == 0 ? getUsableUISetting().getItemFemaleDrawable() : getUsableUISetting().getItemMaleDrawable());
            itemViewHolder.timestampView.setText(DiscussionModule.getDateFormatter().format(comment.getTimestamp()));
            // Reset to unstarred first; the loop below switches to starred only if a matching star
            // is found.
            itemViewHolder.starView.setImageResource(getUsableUISetting().getItemUnstaredDrawable());
            // When no one is logged in, 0 is the id compared against the stars.
            int userid = 0;
            if (UserModule.getUser() != null) {
                userid = UserModule.getUser().getId();
            }
            // 显示收藏
            for (Star star : comment.getStars()) {
                if (star.getUserId() == userid) {
                    itemViewHolder.starView.setImageResource(getUsableUISetting().getItemStaredDrawable());
                    break;
                }
            }
            // Shows the server-side count, kept in step by the star and unstar handlers.
            itemViewHolder.starCountView.setText("" + comment.getStarCount());
            itemViewHolder.contentView.setText(comment.getContent());
            if (comment.getReplyCount() > 0) {
                itemViewHolder.replyContainerView.setVisibility(View.VISIBLE);
                // replyCount is the number the list requests ask for, so only that many replies
                // arrive inline. The number shown is the replies beyond those, e.g. 5 replies
                // shows 3.
                if (comment.getReplyCount() > replyCount) {
                    itemViewHolder.moreView.setVisibility(View.VISIBLE);
                    itemViewHolder.moreCountView.setText("" + (comment.getReplyCount() - replyCount));
                } else {
                    itemViewHolder.moreView.setVisibility(View.GONE);
                }

                // Cleared because a recycled holder may still carry the previous comment's reply
                // views.
                itemViewHolder.repliesView.removeAllViews();
                for (Reply reply : comment.getReplies()) {
                    View replyView = DiscussionListActivity.this.getLayoutInflater().inflate(getUsableUISetting().getItemReplyLayout(), itemViewHolder.repliesView, false);
                    TextViewForFullHtml replyContentView = (TextViewForFullHtml)replyView.findViewById(R.id.cbs_discussion_list_item_reply_content);
                    // Colours and text sizes are read per reply and passed as format arguments
                    // into the HTML template string.
                    int blue = DiscussionListActivity.this.getResources().getColor(R.color.cbs_discussion_reply_blue);
                    int darkgrey = DiscussionListActivity.this.getResources().getColor(R.color.cbs_discussion_reply_darkgrey);
                    int grey = DiscussionListActivity.this.getResources().getColor(R.color.cbs_discussion_reply_grey);
                    int size1 = (int)DiscussionListActivity.this.getResources().getDimension(R.dimen.cbs_discussion_reply_content_sender);
                    int size2 = (int)DiscussionListActivity.this.getResources().getDimension(R.dimen.cbs_discussion_reply_content);
                    String content;
                    // A consignee id of -1 marks a reply to the comment itself, so the shorter
                    // template without a "to" name is used; reply() sends -1 for this case.
                    if (reply.getConsigneeId() == -1) {
                       // Arguments come in colour, size, text triples for the sender, the content
                       // and the time; the resource string decides how they are laid out.
                       content = String.format(
                               DiscussionListActivity.this.getResources().getString(R.string.cbs_discussion_reply_content_1),
                               blue,
                               size1,
                               htmlText(reply.getSenderNickName()),
                               darkgrey,
                               size1,
                               htmlText(reply.getContent()),
                               grey,
                               size2,
                               DiscussionModule.getDateFormatter().format(reply.getTimestamp())
                               );
                    } else {
                        // Same pattern with an extra blue name triple for the consignee between
                        // the sender and the content.
                        content = String.format(
                                DiscussionListActivity.this.getResources().getString(R.string.cbs_discussion_reply_content_2),
                                blue,
                                size1,
                                htmlText(reply.getSenderNickName()),
                                darkgrey,
                                size1,
                                blue,
                                size1,
                                htmlText(reply.getConsigneeNickName()),
                                darkgrey,
                                size1,
                                htmlText(reply.getContent()),
                                grey,
                                size2,
                                DiscussionModule.getDateFormatter().format(reply.getTimestamp())
                        );
                    }
                    // The HTML template is rendered by the full-HTML text view rather than set as
                    // plain text.
                    replyContentView.loadContent(content);

                    itemViewHolder.repliesView.addView(replyView);
                }
            } else {
                itemViewHolder.replyContainerView.setVisibility(View.GONE);
            }

            // The click handler reads the comment from the tag of the tapped view, so each
            // clickable view is tagged on every bind.
            itemViewHolder.senderView.setTag(comment);
            itemViewHolder.starContainerView.setTag(comment);
            itemViewHolder.contentView.setTag(comment);
            itemViewHolder.replyContainerView.setTag(comment);
        }

        /**
         * User text is HTML-escaped before it goes into the reply template, so names or content
         * with markup characters show as text.
         */
        private String htmlText(String text) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }

        /**
         * 通知置顶评论改变
         * @param comment
         */
        public void notifyTopItemChanged(Comment comment) {
            // Looks up the comment by id in the top list and refreshes that row alone; a comment
            // that is not found is ignored.
            int position = getPosition(comment, true);
            if (position >= 0) {
                this.notifyContentChanged(position);
            }
        }

        /**
         * 通知普通评论改变了
         * @param comment
         */
        public void notifyItemChanged(Comment comment) {
            // Latest-list counterpart of notifyTopItemChanged; -1 from getPosition means no
            // refresh.
            int position = getPosition(comment, false);
            if (position >= 0) {
                this.notifyContentChanged(position);
            }
        }

        /**
         * Matches by id, not by reference, and returns a content position that agrees with
         * getContentViewType. For example, with 3 top comments, latest index 1 maps to 1 + 1 + 3 +
         * 1 = 6, and top index 0 maps to 1.
         */
        private int getPosition(Comment comment, boolean isTop) {
            if (isTop) {
                for (int i = 0; i < commentsTop.size(); ++i) {
                    Comment tcomment = commentsTop.get(i);
                    if (tcomment.getId() == comment.getId()) {
                        return i + 1;
                    }
                }
            } else {
                for (int i = 0; i < comments.size(); ++i) {
                    Comment tcomment = comments.get(i);
                    if (tcomment.getId() == comment.getId()) {
                        return commentsTop.size() > 0 ? i + 1 + commentsTop.size() + 1 : i + 1;
                    }
                }
            }

            return -1;
        }

        /**
         * Holds the views of one comment row and handles its four clickable areas: sender, star,
         * content and reply container.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public LinearLayout senderView = null;
            public ImageView senderAvatarView = null;
            public TextView senderNicknameView = null;
            public ImageView senderSexView = null;
            public TextView timestampView = null;
            public LinearLayout starContainerView = null;
            public ImageView starView = null;
            public TextView starCountView = null;
            public TextView contentView = null;
            public LinearLayout replyContainerView = null;
            public LinearLayout repliesView = null;
            public LinearLayout moreView = null;
            public TextView moreCountView = null;
            /**
             * Set when the content is tapped and read later by reply() and report(), so those act
             * on the comment chosen at that moment.
             */
            private int commentId;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.senderView = (LinearLayout)itemView.findViewById(R.id.cbs_discussion_list_item_sender);
                this.senderAvatarView = (ImageView)itemView.findViewById(R.id.cbs_discussion_list_item_senderavatar);
                this.senderNicknameView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_item_sendernickname);
                this.senderSexView = (ImageView)itemView.findViewById(R.id.cbs_discussion_list_item_sendersex);
                this.timestampView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_item_timestamp);
                this.starContainerView = (LinearLayout)itemView.findViewById(R.id.cbs_discussion_list_item_starcontainer);
                this.starView = (ImageView)itemView.findViewById(R.id.cbs_discussion_list_item_star);
                this.starCountView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_item_starcount);
                this.contentView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_item_content);
                this.replyContainerView = (LinearLayout)itemView.findViewById(R.id.cbs_discussion_list_item_replycontainer);
                this.repliesView = (LinearLayout)itemView.findViewById(R.id.cbs_discussion_list_item_replies);
                this.moreView = (LinearLayout)itemView.findViewById(R.id.cbs_discussion_list_item_more);
                this.moreCountView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_item_morecount);

                // The listener is set once here; which comment it acts on comes from the view tags
                // set in bindItemView.
                this.senderView.setOnClickListener(this);
                this.starContainerView.setOnClickListener(this);
                this.contentView.setOnClickListener(this);
                this.replyContainerView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Dispatches on the id of the tapped view; the comment is taken from its tag.
                if (view.getId() == R.id.cbs_discussion_list_item_sender) {
                    int senderId  = ((Comment)view.getTag()).getSenderId();
                    DiscussionListActivity.this.onUserClick(DiscussionListActivity.this, senderId);
                } else if (view.getId() == R.id.cbs_discussion_list_item_starcontainer) {
                    // Star toggling needs a logged-in user; otherwise the login flow starts and
                    // the tap is not replayed.
                    if (UserModule.getUser() != null) {
                        final Comment comment = (Comment)view.getTag();
                        // -1 means the current user has not starred this comment, so the else
                        // branch stars it; any found id is used to remove it.
                        int starId = -1;
                        // 找到收藏对象id
                        for (Star star : comment.getStars()) {
                            if (star.getUserId() == UserModule.getUser().getId()) {
                                starId = star.getId();
                                break;
                            }
                        }
                        User user = UserModule.getUser();
                        if (starId != -1) {
                            // 取消收藏
                            UnStarSnapshot starSnapshot = new UnStarSnapshot()
                                    .setCommentid(comment.getId())
                                    .setSubjectid(subjectId)
                                    .setSenderid(user.getId())
                                    .setSendernickname(user.getNickName())
                                    .setSenderavatar(user.getAvatar())
                                    .setSendersex(user.getSex())
                                    .setConsigneeid(comment.getSenderId())
                                    .setConsigneenickname(comment.getSenderNickName())
                                    .setConsigneeavatar(comment.getSenderAvatar())
                                    .setConsigneesex(comment.getSenderSex())
                                    .setRefcontent(comment.getContent());
                            // Same JSON-to-map merge as for new comments; if the subject snapshot
                            // is not ready, the toast is shown and no request is sent.
                            Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(starSnapshot), Hashtable.class);
                            SubjectSnapshot subjectSnapshot = DiscussionListActivity.this.onSnapshot(DiscussionListActivity.this, subjectId);
                            if (subjectSnapshot == null) {
                                Toast.show("数据加载中, 请稍后");
                                return;
                            }
                            Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                            snapshot.putAll(subjectSnapshotMap);

                            // The type is the forum id plus "_unstar", e.g. forum 7 gives
                            // "7_unstar"; the consignee is the comment's author.
                            RequestBody requestBody = new FormEncodingBuilder()
                                    .add("type", DiscussionListActivity.this.getForumId() + "_unstar")
                                    .add("consigneeid", comment.getSenderId() + "")
                                    .add("snapshot", F.getGson().toJson(snapshot))
                                    .build();
                            // The star id fills the last slot of the URL, and the form body goes
                            // with the DELETE.
                            Request request = new CBSUserUIRequest(DiscussionListActivity.this, String.format(Global.getServerHost() + "/" + UnStarUrlTpl, DiscussionListActivity.this.getForumId(), subjectId, comment.getId(), starId))
                                    .delete(requestBody)
                                    .setResponseHandler(new SimpleResponseHandler() {
                                        @Override
                                        public void onSuccess(Object entity) {
                                            // Both lists are scanned because the same comment id
                                            // may appear among top and latest comments as separate
                                            // objects.
                                            for (Comment tcomment : comments) {
                                                if (tcomment.getId() == comment.getId()) {
                                                    for (Star star : tcomment.getStars()) {
                                                        if (star.getUserId() == UserModule.getUser().getId()) {
                                                            // Removing during the for-each is followed straight
                                                            // away by break, so the iterator is not advanced
                                                            // after the change.
                                                            tcomment.getStars().remove(star);
                                                            int starCount = tcomment.getStarCount();
                                                            --starCount;
                                                            // The count is clamped so a stale local value never
                                                            // shows below zero.
                                                            if (starCount < 0) {
                                                                starCount = 0;
                                                            }
                                                            tcomment.setStarCount(starCount);
                                                            break;
                                                        }
                                                    }
                                                    myAdapter.notifyItemChanged(tcomment);
                                                }
                                            }

                                            // Same update for the top list, refreshing that row
                                            // through its own position lookup.
                                            for (Comment tcomment : commentsTop) {
                                                if (tcomment.getId() == comment.getId()) {
                                                    for (Star star : tcomment.getStars()) {
                                                        if (star.getUserId() == UserModule.getUser().getId()) {
                                                            tcomment.getStars().remove(star);
                                                            int starCount = tcomment.getStarCount();
                                                            --starCount;
                                                            if (starCount < 0) {
                                                                starCount = 0;
                                                            }
                                                            tcomment.setStarCount(starCount);
                                                            break;
                                                        }
                                                    }
                                                    myAdapter.notifyTopItemChanged(tcomment);
                                                }
                                            }
                                            Toast.show("取消赞成功");
                                        }
                                        @Override
                                        public void onFailure(int code, String message) {
                                            Toast.show("取消赞失败");
                                        }
                                        @Override
                                        public void onException(Request request, Exception e) {
                                            super.onException(request, e);
                                            Toast.show("取消赞失败");
                                        }
                                    });
                            // Sent asynchronously; the local lists change only in onSuccess, so a
                            // failed request leaves the row as it was.
                            httpClient.send(request);
                        } else {
                            // 加入收藏
                            StarSnapshot starSnapshot = new StarSnapshot()
                                    .setCommentid(comment.getId())
                                    .setSubjectid(subjectId)
                                    .setSenderid(user.getId())
                                    .setSendernickname(user.getNickName())
                                    .setSenderavatar(user.getAvatar())
                                    .setSendersex(user.getSex())
                                    .setConsigneeid(comment.getSenderId())
                                    .setConsigneenickname(comment.getSenderNickName())
                                    .setConsigneeavatar(comment.getSenderAvatar())
                                    .setConsigneesex(comment.getSenderSex())
                                    .setRefcontent(comment.getContent());
                            // Same snapshot merge as the unstar branch, with a StarSnapshot.
                            Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(starSnapshot), Hashtable.class);
                            SubjectSnapshot subjectSnapshot = DiscussionListActivity.this.onSnapshot(DiscussionListActivity.this, subjectId);
                            if (subjectSnapshot == null) {
                                Toast.show("数据加载中, 请稍后");
                                return;
                            }
                            Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                            snapshot.putAll(subjectSnapshotMap);

                            // Type becomes forum id plus "_star"; otherwise the same fields as the
                            // unstar request.
                            RequestBody requestBody = new FormEncodingBuilder()
                                    .add("type", DiscussionListActivity.this.getForumId() + "_star")
                                    .add("consigneeid", comment.getSenderId() + "")
                                    .add("snapshot", F.getGson().toJson(snapshot))
                                    .build();
                            // The response is decoded into a Star, which is then added locally so
                            // a later tap can find its id to unstar.
                            Request request = new CBSUserUIRequest(DiscussionListActivity.this, String.format(Global.getServerHost() + "/" + StarUrlTpl, DiscussionListActivity.this.getForumId(), subjectId, comment.getId()))
                                    .setDecoder(new GsonDecoder(Star.class))
                                    .post(requestBody)
                                    .setResponseHandler(new SimpleResponseHandler<Star>() {
                                        @Override
                                        public void onSuccess(Star entity) {
                                            // Matches on the comment id carried by the returned
                                            // Star, not on the tapped comment, and stops at the
                                            // first match in each list.
                                            for (Comment comment : comments) {
                                                if (comment.getId() == entity.getCommentId()) {
                                                    comment.getStars().add(entity);
                                                    comment.setStarCount(comment.getStarCount() + 1);
                                                    myAdapter.notifyItemChanged(comment);
                                                    break;
                                                }
                                            }
                                            // The top list gets the same Star object and count
                                            // increase as the latest list.
                                            for (Comment comment : commentsTop) {
                                                if (comment.getId() == entity.getCommentId()) {
                                                    comment.getStars().add(entity);
                                                    comment.setStarCount(comment.getStarCount() + 1);
                                                    myAdapter.notifyTopItemChanged(comment);
                                                    break;
                                                }
                                            }
                                            Toast.show("点赞成功");
                                        }
                                        @Override
                                        public void onFailure(int code, String message) {
                                            Toast.show("点赞失败");
                                        }
                                        @Override
                                        public void onException(Request request, Exception e) {
                                            super.onException(request, e);
                                            Toast.show("点赞失败");
                                        }
                                    });
                            httpClient.send(request);
                        }
                    } else {
                        // Only shows a toast for the login result; the star tap is not retried.
                        UserKit.login(DiscussionListActivity.this, new CBSSimpleActivityResultHandler() {
                            @Override
                            public void onSuccess(int requestCode, Intent data) {
                                Toast.show("登陆成功");
                            }
                            @Override
                            public void onCancel(int requestCode, Intent data) {
                                Toast.show("取消登录");
                            }
                        });
                    }
                } else if (view.getId() == R.id.cbs_discussion_list_item_content) {
                    // Tapping the content needs login before the reply/report dialog is shown.
                    if (UserModule.getUser() == null) {
                        UserKit.login(DiscussionListActivity.this, new CBSSimpleActivityResultHandler() {
                            @Override
                            public void onSuccess(int requestCode, Intent data) {
                                Toast.show("登陆成功");
                            }

                            @Override
                            public void onCancel(int requestCode, Intent data) {
                                Toast.show("取消登录");
                            }
                        });
                    } else {
                        // Stored on the holder so the dialog callbacks, which run later, know
                        // which comment was chosen.
                        this.commentId = ((Comment)view.getTag()).getId();
                        Comment31DialogFragment fragment = new Comment31DialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("subjectId", subjectId);
                        bundle.putInt("commentId", this.commentId);
                        fragment.setArguments(bundle);
                        // The dialog is dismissed before any action runs; choices other than Reply
                        // and Report go to cancel().
                        fragment.setChooseListener(new Comment31DialogFragment.OnChooseListener() {
                            @Override
                            public void onChoose(CBSDialogFragment dialogFragment, Comment31DialogFragment.Action action) {
                                dialogFragment.dismiss();
                                if (action == Comment31DialogFragment.Action.Reply) {
                                    reply();
                                } else if (action == Comment31DialogFragment.Action.Report) {
                                    report();
                                } else {
                                    cancel();
                                }
                            }
                        });
                        fragment.show(DiscussionListActivity.this.getSupportFragmentManager(), "dialog");
                    }
                } else if (view.getId() == R.id.cbs_discussion_list_item_replycontainer) {
                    // Opens the detail screen in read mode for the full reply list; no login check
                    // or snapshot is needed here.
                    final int commentId = ((Comment)view.getTag()).getId();
                    Intent intent = new Intent(DiscussionListActivity.this, getDetailActivityClass());
                    intent.putExtra("subjectId", subjectId);
                    intent.putExtra("commentId", commentId);
                    intent.putExtra("showInput", false);
                    startActivity(intent);
                }
            }

            /**
             * Finds the chosen comment by the stored id, top list first and then latest, and opens
             * the detail screen with a reply snapshot and the input shown.
             */
            private void reply() {
                Comment tcomment = null;
                for (Comment comment : commentsTop) {
                    if (comment.getId() == commentId) {
                        tcomment = comment;
                        break;
                    }
                }
                if (tcomment == null) {
                    for (Comment comment : comments) {
                        if (comment.getId() == commentId) {
                            tcomment = comment;
                            break;
                        }
                    }
                }

                // The comment may be gone if a refresh replaced the lists after the dialog was
                // opened.
                if (tcomment == null) {
                    Toast.show("未找到");
                } else {
                    User user = UserModule.getUser();
                    ReplySnapshot replySnapshot = new ReplySnapshot()
                            .setSubjectid(subjectId)
                            .setCommentid(commentId)
                            .setSenderid(user.getId())
                            .setSendernickname(user.getNickName())
                            .setSenderavatar(user.getAvatar())
                            .setSendersex(user.getSex())
                            .setConsigneeid(-1)
                            .setConsigneenickname("")
                            .setConsigneeavatar("")
                            .setConsigneesex(1)
                            .setLastconsigneeid(-1)
                            .setLastconsigneenickname("")
                            .setLastconsigneeavatar("")
                            .setLastconsigneesex(1)
                            .setObserverid(tcomment.getSenderId())
                            .setObservernickname(tcomment.getSenderNickName())
                            .setObserveravatar(tcomment.getSenderAvatar())
                            .setObserversex(tcomment.getSenderSex())
                            .setRefcontent("")
                            .setCtxcontent(tcomment.getContent());
                    Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(replySnapshot), Hashtable.class);
                    SubjectSnapshot subjectSnapshot = DiscussionListActivity.this.onSnapshot(DiscussionListActivity.this, subjectId);
                    if (subjectSnapshot == null) {
                        Toast.show("数据加载中, 请稍后");
                    } else {
                        Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                        snapshot.putAll(subjectSnapshotMap);
                        // consigneeId -1 matches the snapshot, marking a reply to the comment
                        // itself.
                        Intent intent = new Intent(DiscussionListActivity.this, getDetailActivityClass());
                        intent.putExtra("subjectId", subjectId);
                        intent.putExtra("commentId", commentId);
                        intent.putExtra("showInput", true);
                        intent.putExtra("consigneeId", -1);
                        intent.putExtra("snapshot", F.getGson().toJson(snapshot));
                        startActivity(intent);
                    }
                }
            }

            private void report() {
                // The report carries no form fields; the URL alone names the comment.
                RequestBody requestBody = new FormEncodingBuilder().build();
                // Only success and failure show toasts here; exceptions go to
                // SimpleResponseHandler's default handling.
                Request request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + ReportUrlTpl, DiscussionListActivity.this.getForumId(), subjectId, commentId))
                        .post(requestBody)
                        .setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                Toast.show("举报成功");
                            }
                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show("举报失败");
                            }
                        });
                httpClient.send(request);
            }

            private void cancel() {
            }
        }

        /**
         * Holds the title of a section header row; the text is set in onBindContentViewHolder.
         */
        private class SectionHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public SectionHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView)itemView.findViewById(R.id.cbs_discussion_list_section_title);
            }
        }
    }

    /**
     * Runs one refresh as three independent loads that each report to RefreshFinishTask when done.
     */
    private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate {
        @Override
        public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
            // Resets the completion counter before any load starts, so late replies from an
            // earlier refresh are not mixed with the new ones.
            DiscussionListActivity.this.onRefreshFinish(0);
            // FORCE_NETWORK skips the HTTP cache, so a pull always shows the server's current
            // list.
            Request requestComments = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsUrlTpl, getForumId(), subjectId, replyCount))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>(){}.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            // The list is replaced, not appended, and the whole adapter is
                            // refreshed because row positions may change.
                            comments.clear();
                            comments.addAll(entity);
                            myAdapter.notifyDataSetChanged();
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Toast.show("加载失败");
                            // Failure and exception still count as finished, so the spinner can
                            // stop even when loads fail.
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            super.onException(request, e);
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }
                    });
            httpClient.send(requestComments);

            // Sent right after the first request without waiting, so the two lists may arrive in
            // either order.
            Request requestCommentsTop = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsTopUrlTpl, getForumId(), subjectId, replyCount))
                    .setDecoder(new GsonDecoder(new TypeToken<List<Comment>>(){}.getType()))
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
                        @Override
                        public void onSuccess(List<Comment> entity) {
                            commentsTop.clear();
                            commentsTop.addAll(entity);
                            myAdapter.notifyDataSetChanged();
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }
                        @Override
                        public void onFailure(int code, String message) {
                            Toast.show("加载失败");
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }
                        @Override
                        public void onException(Request request, Exception e) {
                            super.onException(request, e);
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }
                    });
            httpClient.send(requestCommentsTop);

            // onGetData may block, so it runs on a separate thread; only the view work is handed
            // back through doDelayed.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    subjectObject = DiscussionListActivity.this.onGetData(DiscussionListActivity.this, subjectId);
                    DiscussionListActivity.this.doDelayed(new DelayedTask() {
                        @Override
                        public void doDelayed(Bundle data) {
                            // Refreshes the rows and rebinds the header with the new subject, then
                            // counts the third load as finished.
                            myAdapter.notifyDataSetChanged();
                            DiscussionListActivity.this.onBindView(DiscussionListActivity.this, subjectView, subjectObject);
                            DiscussionListActivity.this.onRefreshFinish(1);
                        }
                    });
                }
            });
            thread.start();
        }

        @Override
        public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
            return false;
        }
    }

    /**
     * Ends the refresh only after three completion reports: latest comments, top comments and
     * subject data.
     */
    private class RefreshFinishTask implements DelayedTask {
        /**
         * Counts the loads finished in the current refresh; reset by action 0.
         */
        private int refreshCounter = 0;

        @Override
        public void doDelayed(Bundle data) {
            int action = data.getInt("action");
            // Action 0 comes from the start of a refresh and clears the count; any other action
            // counts one finished load.
            if (action == 0) {
                this.refreshCounter = 0;
            } else {
                ++this.refreshCounter;
                // At three or more the spinner is stopped, so reports after the third call
                // endRefreshing again.
                if (this.refreshCounter >= 3) {
                    refreshView.endRefreshing();
                }
            }
        }
    }
}

/*
 * Base screen for one comment of a discussion subject: it shows the comment's sender, time, star
 * count and replies, and lets the user star or unstar the comment, reply to it or to one of its
 * replies, and report it. Subclasses supply the forum id, the subject data load, the subject
 * snapshot and what a tap on the sender does. onCreate reads the ids from the intent and starts a
 * refresh. The refresh delegate sends the comment request and also runs onGetData on a new thread,
 * and RefreshFinishTask ends the spinner once both have reported. Star and reply actions merge
 * their own snapshot map with the subject snapshot and then either send it with a request or hand
 * it to ReplyAddActivity, whose OK result triggers another refresh.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.xys.lib_tv_fullhtml.TextViewForFullHtml;

import java.util.Hashtable;

public abstract class DiscussionDetailActivity extends CBSActivity
        implements View.OnClickListener {
    /**
     * Templates are filled by String.format and prefixed with the server host and a slash. For
     * example, forum 3, subject 10 and comment 7 give
     * host/social/api/v1/forums/3/subjects/10/comments/7/stars, and the unstar form adds the star
     * id as a fourth number.
     */
    private static final String StarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars";
    private static final String UnStarUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/stars/%d";
    private static final String CommentUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d";
    private static final String ReportUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/reports";

    /**
     * Every layout and drawable lookup goes through here, so a subclass whose getUISetting returns
     * null still gets the built-in settings.
     */
    private DiscussionDetailUISetting getUsableUISetting() {
        return getUISetting() == null ? defaultUiSetting : getUISetting();
    }

    /**
     * Subclasses override this to supply their own layouts and drawables, and returning null is
     * allowed because getUsableUISetting falls back to the default.
     */
    public DiscussionDetailUISetting getUISetting() {
        return defaultUiSetting;
    }

    private DiscussionDetailUISetting defaultUiSetting = new DiscussionDetailUISetting();

    /**
     * Every request this screen makes is sent through this client, and onCreate sets its debug
     * flag from the module before any request.
     */
    private HttpClient httpClient = Global.getHttpClient().clone();

    /**
     * Both ids stay -1 when the intent lacks them, and onCreate then finishes the screen, so later
     * code can use them in URLs unchecked.
     */
    private int subjectId = -1;
    private int commentId = -1;
    /**
     * Null until the first comment request succeeds, and onClick, reply and notifyChanged return
     * early while it is null.
     */
    private Comment comment = null;
    /**
     * Assigned the result of onGetData on the worker thread started by each refresh.
     */
    private Object subjectObject = null;
    private BGARefreshLayout refreshView = null;
    private LinearLayout senderView = null;
    private ImageView senderAvatarView = null;
    private TextView senderNicknameView = null;
    private ImageView senderSexView = null;
    private TextView timestampView = null;
    private LinearLayout starContainerView = null;
    private ImageView starView = null;
    private TextView starCountView = null;
    private TextView contentView = null;
    private LinearLayout repliesView = null;
    private View repliesEmptyView = null;

    /**
     * Both listeners are single shared instances: the content listener is attached in onCreate and
     * the reply listener to every reply row built by notifyChanged.
     */
    private ContentClickListener contentClickListener = new ContentClickListener();
    private ReplyClickListener replyClickListener = new ReplyClickListener();

    /**
     * The forum id fills the first slot of every URL and prefixes the type field of star and
     * unstar requests.
     */
    protected abstract int getForumId();

    /**
     * Called on a newly started thread during each refresh, not on the thread that created the
     * activity, and its return is stored in subjectObject.
     */
    protected abstract Object onGetData(Context context, int subjectId);

    /**
     * The returned snapshot is merged into every star, unstar and reply snapshot; returning null
     * aborts that action with a please-wait toast.
     */
    protected abstract SubjectSnapshot onSnapshot(Context context, int subjectId);

    /**
     * Receives the comment sender's id when the sender row is tapped, and only once the comment
     * has loaded.
     */
    protected abstract void onUserClick(Context context, int userId);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When true, the reply editor opens by itself shortly after this screen starts.
        boolean showInput = getIntent().getBooleanExtra("showInput", false);
        subjectId = getIntent().getIntExtra("subjectId", -1);
        commentId = getIntent().getIntExtra("commentId", -1);
        // A negative id means the caller left it out, so the screen shows an error toast and
        // closes before any view is bound.
        if (subjectId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }
        if (commentId < 0) {
            Toast.show("参数错误");
            finish();
            return;
        }
        httpClient.setDebug(DiscussionModule.isDebug());

        // The chosen layout must contain every id looked up below, since none of the lookups is
        // null-checked.
        setContentView(getUsableUISetting().getDetailLayout());
        refreshView = (BGARefreshLayout) findViewById(R.id.cbs_discussion_detail_refresh);
        senderView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_sender);
        senderAvatarView = (ImageView) findViewById(R.id.cbs_discussion_detail_senderavatar);
        senderNicknameView = (TextView) findViewById(R.id.cbs_discussion_detail_sendernickname);
        senderSexView = (ImageView) findViewById(R.id.cbs_discussion_detail_sendersex);
        timestampView = (TextView) findViewById(R.id.cbs_discussion_detail_timestamp);
        starContainerView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_starcontainer);
        starView = (ImageView) findViewById(R.id.cbs_discussion_detail_star);
        starCountView = (TextView) findViewById(R.id.cbs_discussion_detail_starcount);
        contentView = (TextView) findViewById(R.id.cbs_discussion_detail_content);
        repliesView = (LinearLayout) findViewById(R.id.cbs_discussion_detail_replies);
        repliesEmptyView = findViewById(R.id.cbs_discussion_detail_replies_empty);

        findViewById(R.id.cbs_discussion_detail_back).setOnClickListener(this);
        senderView.setOnClickListener(this);
        starContainerView.setOnClickListener(this);
        contentView.setOnClickListener(contentClickListener);
        // beginRefreshing runs the delegate right away, so the first load starts on creation
        // without a pull gesture.
        refreshView.setDelegate(new MyDelegate());
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshView.beginRefreshing();

        if (showInput) {
            // Delayed 500 ms so the reply editor opens after this screen is shown; consigneeId and
            // snapshot are passed on unchanged from the caller's intent, with -1 or null when
            // absent.
            doDelayed(new DelayedTask() {
                @Override
                public void doDelayed(Bundle data) {
                    Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
                    intent.putExtra("forumId", getForumId());
                    intent.putExtra("subjectId", subjectId);
                    intent.putExtra("commentId", commentId);
                    intent.putExtra("consigneeId", getIntent().getIntExtra("consigneeId", -1));
                    intent.putExtra("snapshot", getIntent().getStringExtra("snapshot"));
                    // Request code 0 is used by every ReplyAddActivity launch, and
                    // onActivityResult relies on it to reload.
                    startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id because this activity is the click listener for the back button,
        // the sender row and the star container.
        if (v.getId() == R.id.cbs_discussion_detail_back) {
            finish();
        } else if (v.getId() == R.id.cbs_discussion_detail_sender) {
            if (comment == null) {
                return;
            }
            onUserClick(this, comment.getSenderId());
        } else if (v.getId() == R.id.cbs_discussion_detail_starcontainer) {
            if (comment == null) {
                return;
            }
            // A logged-out tap starts login and only toasts its outcome; the star action is not
            // retried, so the user must tap again.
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
                return;
            }
            // Finds the current user's star on the comment: if one is found the tap removes it,
            // otherwise it adds one.
            Star star = null;
            for (Star tstar : comment.getStars()) {
                if (tstar.getUserId() == UserModule.getUser().getId()) {
                    star = tstar;
                    break;
                }
            }
            User user = UserModule.getUser();
            if (star != null) {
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
                // The snapshot is turned into a Hashtable through a JSON round trip so the subject
                // snapshot's fields can be merged in; putAll lets subject keys overwrite
                // same-named keys.
                Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(starSnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = onSnapshot(this, subjectId);
                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }
                Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                snapshot.putAll(subjectSnapshotMap);
                // For forum 3 the type field is "3_unstar", and the merged map is sent again as
                // one JSON string.
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("type", getForumId() + "_unstar")
                        .add("consigneeid", "" + comment.getSenderId())
                        .add("snapshot", F.getGson().toJson(snapshot))
                        .build();
                // DELETE addressed by the found star's id, with the form body attached.
                Request request = new CBSUserUIRequest(this, String.format(Global.getServerHost() + "/" + UnStarUrlTpl, getForumId(), subjectId, comment.getId(), star.getId()))
                        .delete(requestBody)
                        .setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                // On success the star is removed from the local comment instead of
                                // reloading it. The count is clamped so that a stale count of 0
                                // becomes -1 and then 0, not negative.
                                for (Star tstar : comment.getStars()) {
                                    if (tstar.getUserId() == UserModule.getUser().getId()) {
                                        comment.getStars().remove(tstar);
                                        int starCount = comment.getStarCount();
                                        if (--starCount < 0) {
                                            starCount = 0;
                                        }
                                        comment.setStarCount(starCount);
                                        break;
                                    }
                                }
                                // Redraws from the updated comment, which also switches the star
                                // icon back to unstarred.
                                notifyChanged();
                                Toast.show("取消赞成功");
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show("取消赞失败");
                            }
                        });
                httpClient.send(request);
            } else {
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
                Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(starSnapshot), Hashtable.class);
                SubjectSnapshot subjectSnapshot = onSnapshot(this, subjectId);
                if (subjectSnapshot == null) {
                    Toast.show("数据加载中, 请稍后");
                    return;
                }
                Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
                snapshot.putAll(subjectSnapshotMap);
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("type", getForumId() + "_star")
                        .add("consigneeid", "" + comment.getSenderId())
                        .add("snapshot", F.getGson().toJson(snapshot))
                        .build();
                // POST whose response is decoded into a Star, so the new star, with the id a later
                // unstar needs, can be added locally.
                Request request = new CBSUserUIRequest(this, String.format(Global.getServerHost() + "/" + StarUrlTpl, getForumId(), subjectId, comment.getId()))
                        .setDecoder(new GsonDecoder(Star.class))
                        .post(requestBody)
                        .setResponseHandler(new SimpleResponseHandler<Star>() {
                            @Override
                            public void onSuccess(Star entity) {
                                comment.getStars().add(entity);
                                // The count is raised locally to match the added star, without
                                // another request.
                                comment.setStarCount(comment.getStarCount() + 1);
                                notifyChanged();
                                Toast.show("点赞成功");
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.show("点赞失败");
                            }
                        });
                httpClient.send(request);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 with RESULT_OK means ReplyAddActivity finished with a result, so the comment is
        // reloaded to show the new reply.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            refreshView.beginRefreshing();
        }
    }

    /**
     * Handles taps on the comment text by offering reply, report or cancel in a dialog; reply
     * requires login, which is checked before the dialog opens.
     */
    private class ContentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (UserModule.getUser() == null) {
                UserKit.login(DiscussionDetailActivity.this, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Toast.show("登陆成功");
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {
                        Toast.show("取消登录");
                    }
                });
                return;
            }
            // The dialog receives the subject and comment ids as arguments, and each choice is
            // acted on only after the dialog is dismissed.
            Comment31DialogFragment fragment = new Comment31DialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("subjectId", subjectId);
            bundle.putInt("commentId", commentId);
            fragment.setArguments(bundle);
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
            fragment.show(getSupportFragmentManager(), "dialog");
        }

        private void reply() {
            // comment stays null until the first comment request succeeds, so a reply chosen
            // before then does nothing.
            if (comment == null) {
                return;
            }
            User user = UserModule.getUser();
            // A reply to the comment itself has no target reply, so the consignee and
            // last-consignee fields are -1 or empty with sex 1, the observer is the comment's
            // sender, and the comment text fills ctxcontent.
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
                    .setObserverid(comment.getSenderId())
                    .setObservernickname(comment.getSenderNickName())
                    .setObserveravatar(comment.getSenderAvatar())
                    .setObserversex(comment.getSenderSex())
                    .setRefcontent("")
                    .setCtxcontent(comment.getContent());
            // Same JSON round trip and merge as the star actions, and a null subject snapshot
            // stops the reply before the editor opens.
            Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(replySnapshot), Hashtable.class);
            SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
            if (subjectSnapshot == null) {
                Toast.show("数据加载中, 请稍后");
                return;
            }
            Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
            snapshot.putAll(subjectSnapshotMap);
            Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
            intent.putExtra("forumId", getForumId());
            intent.putExtra("subjectId", subjectId);
            intent.putExtra("commentId", commentId);
            // -1 here is the same marker notifyChanged uses to render a reply aimed at the comment
            // rather than at another reply.
            intent.putExtra("consigneeId", -1);
            intent.putExtra("snapshot", F.getGson().toJson(snapshot));
            startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
        }

        private void report() {
            // Empty form body; the report is identified only by the ids in the URL, using the
            // comment id from the intent.
            RequestBody requestBody = new FormEncodingBuilder().build();
            // Unlike the star requests, this one is built without the activity, as a
            // CBSUserRequest.
            Request request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + ReportUrlTpl, getForumId(), subjectId, commentId))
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

        /**
         * Nothing is left to do for cancel, because the dialog is already dismissed before this is
         * called.
         */
        private void cancel() {
        }
    }

    /**
     * Handles taps on reply rows with the same dialog as the comment text; the tapped row is kept
     * so its Reply can be read back.
     */
    private class ReplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (UserModule.getUser() == null) {
                UserKit.login(DiscussionDetailActivity.this, new CBSSimpleActivityResultHandler() {
                    @Override
                    public void onSuccess(int requestCode, Intent data) {
                        Toast.show("登陆成功");
                    }

                    @Override
                    public void onCancel(int requestCode, Intent data) {
                        Toast.show("取消登录");
                    }
                });
                return;
            }
            Comment31DialogFragment fragment = new Comment31DialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("subjectId", subjectId);
            bundle.putInt("commentId", commentId);
            fragment.setArguments(bundle);
            fragment.setChooseListener(new Comment31DialogFragment.OnChooseListener() {
                @Override
                public void onChoose(CBSDialogFragment dialogFragment, Comment31DialogFragment.Action action) {
                    dialogFragment.dismiss();
                    if (action == Comment31DialogFragment.Action.Reply) {
                        // The row view is passed on because its tag holds the Reply that
                        // notifyChanged attached.
                        reply(view);
                    } else if (action == Comment31DialogFragment.Action.Report) {
                        report();
                    } else {
                        cancel();
                    }
                }
            });
            fragment.show(getSupportFragmentManager(), "dialog");
        }

        private void reply(View view) {
            // The tag is set in notifyChanged, and this listener is attached only to reply rows
            // built there, where comment is already non-null.
            Reply reply = (Reply) view.getTag();
            User user = UserModule.getUser();
            // The consignee is the tapped reply's sender, the last consignee is whom that reply
            // was addressed to, refcontent is the reply's text and ctxcontent is the comment's
            // text.
            ReplySnapshot replySnapshot = new ReplySnapshot()
                    .setSubjectid(subjectId)
                    .setCommentid(commentId)
                    .setSenderid(user.getId())
                    .setSendernickname(user.getNickName())
                    .setSenderavatar(user.getAvatar())
                    .setSendersex(user.getSex())
                    .setConsigneeid(reply.getSenderId())
                    .setConsigneenickname(reply.getSenderNickName())
                    .setConsigneeavatar(reply.getSenderAvatar())
                    .setConsigneesex(reply.getSenderSex())
                    .setLastconsigneeid(reply.getConsigneeId())
                    .setLastconsigneenickname(reply.getConsigneeNickName())
                    .setLastconsigneeavatar(reply.getConsigneeAvatar())
                    .setLastconsigneesex(reply.getConsigneeSex())
                    .setObserverid(comment.getSenderId())
                    .setObservernickname(comment.getSenderNickName())
                    .setObserveravatar(comment.getSenderAvatar())
                    .setObserversex(comment.getSenderSex())
                    .setRefcontent(reply.getContent())
                    .setCtxcontent(comment.getContent());
            Hashtable snapshot = F.getGson().fromJson(F.getGson().toJson(replySnapshot), Hashtable.class);
            SubjectSnapshot subjectSnapshot = onSnapshot(DiscussionDetailActivity.this, subjectId);
            if (subjectSnapshot == null) {
                Toast.show("数据加载中, 请稍后");
                return;
            }
            Hashtable subjectSnapshotMap = F.getGson().fromJson(F.getGson().toJson(subjectSnapshot), Hashtable.class);
            snapshot.putAll(subjectSnapshotMap);
            Intent intent = new Intent(DiscussionDetailActivity.this, ReplyAddActivity.class);
            intent.putExtra("forumId", getForumId());
            intent.putExtra("subjectId", subjectId);
            intent.putExtra("commentId", commentId);
            // The new reply is addressed to the tapped reply's sender, so it renders with that
            // sender's name as consignee.
            intent.putExtra("consigneeId", reply.getSenderId());
            intent.putExtra("snapshot", F.getGson().toJson(snapshot));
            startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
        }

        private void report() {
            // The module has one report address, the comment's, so a reply is reported with it.
            contentClickListener.report();
        }

        private void cancel() {
        }
    }

    /**
     * Rebuilds every part of the screen from comment; it is called after each successful load and
     * after each star change, and does nothing before the first load.
     */
    private void notifyChanged() {
        if (comment == null) {
            return;
        }
        // -1 when logged out, so the star icon stays unstarred unless a star carries user id -1.
        int userid = -1;
        if (UserModule.getUser() != null) {
            userid = UserModule.getUser().getId();
        }
        CBSGlide.with(this)
                .load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
                .placeholder(R.drawable.cbs_discussion_avatar)
                .error(R.drawable.cbs_discussion_avatar)
                .transform(new GlideCircleTransform(this))
                .into(senderAvatarView);
        senderNicknameView.setText(comment.getSenderNickName());
        // Sex 0 selects the female drawable and any other value the male one.
        senderSexView.setImageResource(comment.getSenderSex() == 0 ? getUsableUISetting().getFemaleDrawable() : getUsableUISetting().getMaleDrawable());
        timestampView.setText(DiscussionModule.getDateFormatter().format(comment.getTimestamp()));
        // The icon is reset to unstarred first, because the loop below only switches it to starred
        // when the current user's star is found.
        starView.setImageResource(getUsableUISetting().getUnstaredDrawable());
        for (Star star : comment.getStars()) {
            if (star.getUserId() == userid) {
                starView.setImageResource(getUsableUISetting().getStaredDrawable());
                break;
            }
        }
        starCountView.setText("" + comment.getStarCount());
        contentView.setText(comment.getContent());

        // All reply rows are removed and rebuilt each time, so repeated calls never duplicate
        // rows.
        repliesView.removeAllViews();
        for (Reply reply : comment.getReplies()) {
            View view = getLayoutInflater().inflate(getUsableUISetting().getReplyLayout(), repliesView, false);

            TextViewForFullHtml replyContentView = (TextViewForFullHtml) view.findViewById(R.id.cbs_discussion_list_item_reply_content);
            // Colours and sizes are passed into the HTML format strings as numbers beside each
            // piece of text.
            int blue = getResources().getColor(R.color.cbs_discussion_reply_blue);
            int darkgrey = getResources().getColor(R.color.cbs_discussion_reply_darkgrey);
            int grey = getResources().getColor(R.color.cbs_discussion_reply_grey);
            int size1 = (int) getResources().getDimension(R.dimen.cbs_discussion_reply_content_sender);
            int size2 = (int) getResources().getDimension(R.dimen.cbs_discussion_reply_content);

            String content;
            // Consignee -1 marks a reply to the comment, which uses the first format with sender,
            // text and time; any other id uses the second format, which adds the consignee's name.
            // User text goes through htmlText because the result is loaded as HTML.
            if (reply.getConsigneeId() == -1) {
                content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_1),
                        blue, size1,
                        htmlText(reply.getSenderNickName()),
                        darkgrey, size1,
                        htmlText(reply.getContent()),
                        grey, size2,
                        DiscussionModule.getDateFormatter().format(reply.getTimestamp()));
            } else {
                content = String.format(getResources().getString(R.string.cbs_discussion_reply_content_2),
                        blue, size1,
                        htmlText(reply.getSenderNickName()),
                        darkgrey, size1,
                        blue, size1,
                        htmlText(reply.getConsigneeNickName()),
                        darkgrey, size1,
                        htmlText(reply.getContent()),
                        grey, size2,
                        DiscussionModule.getDateFormatter().format(reply.getTimestamp()));
            }
            replyContentView.loadContent(content);

            // Each row shares one listener, and the tag tells it which reply was tapped.
            view.setOnClickListener(replyClickListener);
            view.setTag(reply);
            repliesView.addView(view);
        }
        // With no replies the empty view replaces the list, and each rebuild sets both views, so
        // the state flips back when replies appear.
        if (comment.getReplies().size() <= 0) {
            repliesView.setVisibility(View.GONE);
            repliesEmptyView.setVisibility(View.VISIBLE);
        } else {
            repliesView.setVisibility(View.VISIBLE);
            repliesEmptyView.setVisibility(View.GONE);
        }
    }

    // Ends the refresh once both the comment request and the subject data load have finished.
    private class RefreshFinishTask implements DelayedTask {
        /**
         * Counts completion reports since the last reset: the comment request and the onGetData
         * thread each send one, so 2 means both are done.
         */
        private int refreshCounter = 0;

        @Override
        public void doDelayed(Bundle data) {
            // Action 0 resets the counter at the start of a refresh and any other value counts one
            // finished load. For example, the comment succeeds (1), then onGetData returns (2),
            // and the spinner stops.
            int action = data.getInt("action");
            if (action == 0) {
                refreshCounter = 0;
            } else {
                refreshCounter++;
                if (refreshCounter >= 2) {
                    refreshView.endRefreshing();
                }
            }
        }
    }

    private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();

    /**
     * Null passes through unchanged; otherwise HTML special characters are escaped, so a<b becomes
     * a&lt;b before it is inserted into the reply markup.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Wraps the action code in a Bundle and passes the one shared RefreshFinishTask to doDelayed,
     * so both loads update the same counter.
     */
    private void onRefreshFinish(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        doDelayed(refreshFinishTask, bundle);
    }

    /**
     * Runs a full reload on each pull or beginRefreshing call; load-more is not supported.
     */
    private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate {
        @Override
        public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
            // The counter is reset before either load starts, so reports left over from an earlier
            // refresh are not counted.
            onRefreshFinish(0);

            // Success, failure and exception each report 1 exactly once, so this request adds
            // exactly one to the counter whatever its outcome.
            Request request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentUrlTpl, getForumId(), subjectId, commentId))
                    .setDecoder(new GsonDecoder(Comment.class))
                    .setResponseHandler(new SimpleResponseHandler<Comment>() {
                        @Override
                        public void onSuccess(Comment entity) {
                            comment = entity;
                            notifyChanged();
                            onRefreshFinish(1);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Toast.show("加载失败");
                            onRefreshFinish(1);
                        }

                        @Override
                        public void onException(Request request, Exception e) {
                            super.onException(request, e);
                            onRefreshFinish(1);
                        }
                    });
            httpClient.send(request);

            // onGetData runs on its own thread at the same time as the comment request and reports
            // 1 after it returns.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    subjectObject = onGetData(DiscussionDetailActivity.this, subjectId);
                    onRefreshFinish(1);
                }
            });
            thread.start();
        }

        @Override
        public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
            // Returning false tells the layout there is nothing more to load.
            return false;
        }
    }

    /**
     * For subclasses to set the header text; the layout must contain the title view.
     */
    protected void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.cbs_discussion_detail_title);
        titleView.setText(title);
    }
}

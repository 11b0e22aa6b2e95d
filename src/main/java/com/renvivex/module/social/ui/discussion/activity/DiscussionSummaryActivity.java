/*
 * Shows one discussion subject with a short preview of its top comments, leaving the subject's own
 * view, its data, its sharing and its snapshot to subclasses through abstract hooks. The subclass
 * view sits as the RecyclerView header, followed by a section row and one row per top comment.
 * Each pull-to-refresh starts three loads at once: a GET for the top comments, a HEAD request for
 * the comment count, and a worker thread that calls onGetData. RefreshFinishTask counts
 * completions so the spinner stops only after both the comment request and the subject load have
 * finished. Comment, list and share actions open other activities with request code 0, and an OK
 * result starts the refresh again.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.content.Context;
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
import com.renvivex.application.activity.CBSSimpleActivityResultHandler;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.entity.Comment;
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserKit;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.Response;
import com.renvivex.network.ResponseHandler;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.share.ShareMessage;
import com.renvivex.ui.glide.CBSGlide;
import com.renvivex.ui.glide.GlideCircleTransform;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.widget.recyclerviewadapter.RecyclerViewAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.CacheControl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class DiscussionSummaryActivity extends CBSActivity implements View.OnClickListener
{
	// ----------------------------------------------------------------------
	//
	private static final String TAG = DiscussionSummaryActivity.class.getName();


	// ----------------------------------------------------------------------
	//
	private class RefreshFinishTask implements DelayedTask
	{
		/**
		 * Counts completion reports since the last reset; it is only touched from tasks handed to
		 * doDelayed.
		 */
		private int refreshCounter = 0;

		@Override
		public void doDelayed(Bundle data)
		{
			int action = data.getInt("action");
			// Action 0 resets the count at the start of each refresh, so reports from an earlier
			// round cannot end the new one early.
			if (action == 0) {   // clear
				refreshCounter = 0;
				return;
			}
			refreshCounter++;
			// Two reports are needed, one from the top-comments request on any outcome and one
			// from the subject-data thread; the count-header request never reports.
			if (refreshCounter >= 2)
				DiscussionSummaryActivity.this.refreshView.endRefreshing();
		}
	};
	private RefreshFinishTask refreshFinishTask = new RefreshFinishTask();
	/**
	 * @param action: [0]清除 [1]执行
	 */
	private void onRefreshFinish(int action)
	{
		// Completion signals go through doDelayed as a Bundle rather than touching the counter
		// directly, so all counting runs as delayed tasks.
		Bundle bundle = new Bundle();
		bundle.putInt("action", action);
		doDelayed(refreshFinishTask, bundle);
	}


	// ----------------------------------------------------------------------
	//
	private class MyDelegate implements BGARefreshLayout.BGARefreshLayoutDelegate
	{
		@Override
		public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout)
		{
			// Must run before any request is sent so that no completion from this round is lost by
			// the reset.
			onRefreshFinish(0);   // clear

			Request request;
			do {
				// With forum 3 and subject 42 the path becomes
				// ".../forums/3/subjects/42/comments/top?pageno=0&pagesize=5&replycount=0", asking
				// for at most five comments.
				request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsTopUrlTpl, getForumId(), subjectId, 0))
						.setDecoder(new GsonDecoder(new TypeToken<List<Comment>>(){}.getType()))
						.cacheControl(CacheControl.FORCE_NETWORK)
						.setResponseHandler(new SimpleResponseHandler<List<Comment>>() {
							@Override
							public void onSuccess(List<Comment> entity)
							{
								// The list is replaced rather than appended, so repeated refreshes
								// never duplicate rows.
								commentsTop.clear();
								commentsTop.addAll(entity);
								myAdapter.notifyDataSetChanged();
								onRefreshFinish(1);   // execute
							}
							@Override
							public void onFailure(int code, String message)
							{
								Toast.show("加载失败");
								onRefreshFinish(1);   // execute
							}
							@Override
							public void onException(Request request, Exception e)
							{
								super.onException(request, e);
								onRefreshFinish(1);   // execute
							}
						});
				httpClient.send(request);
			} while (false);

			do {
				// A HEAD request to the comments path; only its "count" response header is used,
				// shown verbatim as text.
				request = new CBSUserRequest(String.format(Global.getServerHost() + "/" + CommentsUrlTpl, getForumId(), subjectId))
						.head()
						.cacheControl(CacheControl.FORCE_NETWORK)
						.setResponseHandler(new ResponseHandler()
						{
							@Override
							public void onResponse(Response response)
							{
								if (response.isSuccessful()) {
									// On an unsuccessful response the count view keeps its
									// previous text.
									String countStr = response.getHeader("count");
									commentCountView.setText(countStr);
								}
							}
							// Errors are ignored and, unlike the other two loads, nothing is
							// reported to the refresh counter.
							@Override
							public void onException(Request request, Exception e)
							{
							}
						});
				httpClient.send(request);
			} while (false);

			// onGetData runs on this worker thread so a slow subject load does not block the
			// refresh callback.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					subjectObject = onGetData(DiscussionSummaryActivity.this, subjectId);
					// The results are applied through doDelayed instead of directly from the
					// worker thread.
					DiscussionSummaryActivity.this.doDelayed(new DelayedTask()
					{
						@Override
						public void doDelayed(Bundle data)
						{
							myAdapter.notifyDataSetChanged();
							// subjectView is the header created in onCreate, so the subclass binds
							// into the same view each refresh.
							onBindView(DiscussionSummaryActivity.this, subjectView, subjectObject);
							onRefreshFinish(1);   // execute
						}
					});
				}
			});
			thread.start();
		}
		@Override
		public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout)
		{
			// Returning false turns off load-more; only pull-to-refresh is supported.
			return false;
		}
	};


	// ----------------------------------------------------------------------
	//
	private DiscussionSummaryUISetting defaultUiSetting = new DiscussionSummaryUISetting();
	/**
	 * Falls back to the built-in defaults when a subclass override of getUISetting returns null.
	 */
	private DiscussionSummaryUISetting getUsableUISetting()
	{
		return (getUISetting() == null)
				? defaultUiSetting
				: getUISetting();
	}
	/**
	 * Subclasses override this to supply their own layouts and drawables; the base returns the
	 * defaults.
	 */
	public DiscussionSummaryUISetting getUISetting()
	{
		return defaultUiSetting;
	}


	// ----------------------------------------------------------------------
	//
	private static final String CommentsTopUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/top?pageno=0&pagesize=5&replycount=%d";
	/**
	 * Formatted with forum id and subject id only; the same path serves the HEAD count request.
	 */
	private static final String CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments";

	private HttpClient httpClient = Global.getHttpClient().clone();
	private RecyclerView contentView;

	/**
	 * Stays -1 until onCreate reads the intent extra; any negative value closes the activity.
	 */
	private int subjectId = -1;
	private List<Comment> commentsTop = new ArrayList<>();
	/**
	 * Written by the refresh worker thread and read by the delayed task that binds the header.
	 */
	private Object subjectObject = null;

	private View subjectView = null;
	private BGARefreshLayout refreshView = null;
	private TextView commentCountView = null;

	private MyAdapter myAdapter = new MyAdapter();


	// ----------------------------------------------------------------------
	//
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, and it comes from the UI setting
		// so subclasses can replace it.
		setContentView(getUsableUISetting().getLayout());

		Intent intent = getIntent();
		subjectId = intent.getIntExtra("subjectId", -1);
		// A missing extra yields -1, so the activity closes before any view or request is set up.
		if (subjectId < 0) {
			Toast.show("参数错误");
			finish();
			return;
		}
		// Only this activity's client gets the module's debug flag.
		httpClient.setDebug(DiscussionModule.isDebug());

		refreshView = (BGARefreshLayout)findViewById(R.id.cbs_discussion_summary_refresh);
		contentView = (RecyclerView)findViewById(R.id.cbs_discussion_summary_content);
		contentView.setLayoutManager(new LinearLayoutManager(this));
		commentCountView = (TextView)findViewById(R.id.cbs_discussion_summary_commentcount);

		// The subclass creates the subject view once; it becomes the adapter header and is
		// re-bound on every refresh.
		subjectView = onCreateView(this, contentView);
		View emptyView = getLayoutInflater().inflate(getUsableUISetting().getEmptyLayout(), contentView, false);
		myAdapter.setHeaderView(subjectView);
		myAdapter.setEmptyView(emptyView);
		contentView.setAdapter(myAdapter);

		// Initialize BGARefreshLayout
		refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
		refreshView.setDelegate(new MyDelegate());

		findViewById(R.id.cbs_discussion_summary_back).setOnClickListener(this);
		findViewById(R.id.cbs_discussion_summary_comment).setOnClickListener(this);
		findViewById(R.id.cbs_discussion_summary_commentcountcontainer).setOnClickListener(this);
		findViewById(R.id.cbs_discussion_summary_share).setOnClickListener(this);

		// Triggers the delegate's first load; without it the screen stays empty until the user
		// pulls.
		refreshView.beginRefreshing();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.cbs_discussion_summary_back) {
			finish();
		}
		else if (v.getId() == R.id.cbs_discussion_summary_comment) {
			// A guest is only sent to log in; the comment form does not open afterwards, so the
			// user must tap again.
			if (UserModule.getUser() == null) {
				UserKit.login(this, new CBSSimpleActivityResultHandler() {
					@Override
					public void onSuccess(int requestCode, Intent data)
					{
						Toast.show("登陆成功");
					}
					@Override
					public void onCancel(int requestCode, Intent data)
					{
						Toast.show("取消登录");
					}
				});
			}
			else {
				User user = UserModule.getUser();
				CommentSnapshot commentSnapshot = new CommentSnapshot()
						.setSenderid(user.getId())
						.setSendernickname(user.getNickName())
						.setSenderavatar(user.getAvatar())
						.setSendersex(user.getSex())
						.setSubjectid(subjectId);
				Gson gson = F.getGson();
				// The snapshot is converted to JSON and parsed back as a Hashtable so the subject
				// fields can be merged into it as plain keys.
				Hashtable snapshot = gson.fromJson(gson.toJson(commentSnapshot), Hashtable.class);
				SubjectSnapshot subjectSnapshot = onSnapshot(this, subjectId);
				// A null snapshot means the subject data is not ready yet, so the user is asked to
				// wait.
				if (subjectSnapshot == null)
					Toast.show("数据加载中, 请稍后");
				else {
					Hashtable subjectSnapshotMap = gson.fromJson(gson.toJson(subjectSnapshot), Hashtable.class);
					// On a key present in both maps, the subject snapshot's value replaces the
					// comment snapshot's.
					snapshot.putAll(subjectSnapshotMap);
					Intent intent = new Intent(this, CommentAddActivity.class);
					intent.putExtra("forumId", getForumId());
					intent.putExtra("subjectId", subjectId);
					intent.putExtra("snapshot", gson.toJson(snapshot));
					// Request code 0 ties a successful post to the refresh in onActivityResult.
					startActivityForResult(intent, 0, R.anim.cbs_slide_in_bottom, 0);
				}
			}
		}
		else if (v.getId() == R.id.cbs_discussion_summary_commentcountcontainer) {
			Intent intent = new Intent(this, getListActivityClass());
			intent.putExtra("subjectId", subjectId);
			startActivityForResult(intent, 0);
		}
		else if (v.getId() == R.id.cbs_discussion_summary_share) {
			// Sharing is silently skipped when the module has no share service.
			if (DiscussionModule.getShareService() != null) {
				ShareMessage shareMessage = onShare(this, subjectId);
				if (shareMessage == null)
					Toast.show("数据加载中, 请稍后");
				else
					DiscussionModule.getShareService().share(this, 15, shareMessage);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Covers all three launches that use code 0: comment form, list from the count area and
		// list from a comment row.
		if (requestCode == 0 && resultCode == RESULT_OK)
			refreshView.beginRefreshing();
	}


	// ----------------------------------------------------------------------
	//
	protected abstract int getForumId();
	protected abstract void onBindView(Context context, View view, Object data);
	protected abstract View onCreateView(Context context, ViewGroup parent);
	/**
	 * Called on a worker thread, not the UI thread; its result is passed back unchanged to
	 * onBindView.
	 */
	protected abstract Object onGetData(Context context, int subjectId);
	protected abstract ShareMessage onShare(Context context, int subjectId);
	/**
	 * Returning null blocks the comment form with a "loading" toast, as onShare does for sharing.
	 */
	protected abstract SubjectSnapshot onSnapshot(Context context, int subjectId);
	protected abstract Class<? extends DiscussionListActivity> getListActivityClass();


	// ----------------------------------------------------------------------
	//
	private class MyAdapter extends RecyclerViewAdapter {
		// ------------------------------------------------------------------
		//
		private class SectionViewHolder extends RecyclerView.ViewHolder
		{
			public SectionViewHolder(View itemView)
			{
				super(itemView);
			}
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder
		{
			private ImageView senderAvatarView;
			private TextView senderNicknameView;
			private ImageView senderSexView;
			private TextView timestampView;
			private TextView starCountView;
			private TextView contentView;

			public ItemViewHolder(View itemView)
			{
				super(itemView);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(DiscussionSummaryActivity.this, getListActivityClass());
						intent.putExtra("subjectId", subjectId);
						startActivityForResult(intent, 0);
					}
				});

				senderAvatarView = (ImageView)itemView.findViewById(R.id.cbs_discussion_summary_item_senderavatar);
				senderNicknameView = (TextView)itemView.findViewById(R.id.cbs_discussion_summary_item_sendernickname);
				senderSexView = (ImageView)itemView.findViewById(R.id.cbs_discussion_summary_item_sendersex);
				timestampView = (TextView)itemView.findViewById(R.id.cbs_discussion_summary_item_timestamp);
				starCountView = (TextView)itemView.findViewById(R.id.cbs_discussion_summary_item_starcount);
				contentView = (TextView)itemView.findViewById(R.id.cbs_discussion_summary_item_content);
			}
		}


		// ------------------------------------------------------------------
		// override super function
		private static final int Section = 0;
		/**
		 * Position 0 of the content is the section row and every later position is a comment row.
		 */
		private static final int Item = 1;

		@Override
		protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder viewHolder;
			if (viewType == Section) {
				// Section and comment-row layouts come from the UI setting, so a subclass can
				// restyle them without replacing the adapter.
				View view = getLayoutInflater().inflate(getUsableUISetting().getSectionLayout(), parent, false);
				viewHolder = new SectionViewHolder(view);
			}
			else {   // viewType == Item
				View view = getLayoutInflater().inflate(getUsableUISetting().getItemLayout(), parent, false);
				viewHolder = new ItemViewHolder(view);
			}
			return viewHolder;
		}
		@Override
		protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			int viewType = getContentViewType(position);
			if (viewType == Section) {
				;
			}
			else {   // viewType == Item
				// Content positions are offset by the section row: with three comments, position 2
				// shows commentsTop.get(1).
				Comment comment = commentsTop.get(position - 1);
				final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
				CBSGlide.with(DiscussionSummaryActivity.this)
						.load(DiscussionModule.getAvatarPath(comment.getSenderAvatar()))
						.placeholder(R.drawable.cbs_discussion_avatar)
						.error(R.drawable.cbs_discussion_avatar)
						.transform(new GlideCircleTransform(DiscussionSummaryActivity.this))
						.into(itemViewHolder.senderAvatarView);
				itemViewHolder.senderNicknameView.setText(comment.getSenderNickName());
				// Sex 0 picks the female drawable; any other value, including unknown ones, picks
				// the male drawable.
				itemViewHolder.senderSexView.setImageResource(comment.getSenderSex() == 0
						? getUsableUISetting().getItemFemaleDrawable()
						: getUsableUISetting().getItemMaleDrawable());
				itemViewHolder.timestampView.setText(DiscussionModule.getDateFormatter().format(comment.getTimestamp()));
				// Concatenating with "" makes it a string; setText with a plain int would treat
				// the number as a resource id.
				itemViewHolder.starCountView.setText("" + comment.getStarCount());
				itemViewHolder.contentView.setText(comment.getContent());
			}
		}

		@Override
		public int getContentCount()
		{
			// No comments gives zero content rows, with no section; three comments give four rows,
			// one section plus three items.
			return (commentsTop.size() > 0)
					? commentsTop.size() + 1
					: 0;
		}
		@Override
		protected int getContentViewType(int position)
		{
			return (position == 0)
					? Section
					: Item;
		}
	}


	// ----------------------------------------------------------------------
	//
	protected void setTitle(String title)
	{
		// Needs the content view set first, so it is usable only once onCreate has called
		// setContentView.
		TextView titleView = (TextView) findViewById(R.id.cbs_discussion_summary_title);
		titleView.setText(title);
	}
}

/*
 * Supplies the three discussion screens for one forum as small subclasses of the module's
 * activities. Each screen reports FORUM_ID, uses the subject's title as its data and builds a
 * SubjectSnapshot holding that title. Summary also supplies a plain TextView header bound to the
 * title, names Comments as its list screen and shares a link to the subject. Comments names Detail
 * as its detail screen. Detail supplies only the data, the snapshot and a no-op user click.
 */
package com.renvivex.module.social.ui.discussion.example;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.applicationutils.Global;
import com.renvivex.module.social.ui.discussion.activity.DiscussionDetailActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionListActivity;
import com.renvivex.module.social.ui.discussion.activity.DiscussionSummaryActivity;
import com.renvivex.module.social.ui.discussion.entity.SubjectSnapshot;
import com.renvivex.share.LinkShareMessage;
import com.renvivex.share.ShareMessage;

/**
 * The discussion screens for one forum: what an app writes to use the module. Start Summary with
 * the int extra "subjectId"; the summary opens Comments, which opens Detail.
 */
public class ExampleDiscussion {
    /**
     * Forum.http uses the same id in its URLs, so the screens and the test helpers address the
     * same forum.
     */
    public static final int FORUM_ID = 1;

    /** The subject's data: here only its title, where an app would load the subject. */
    static String title(int subjectId) {
        // Subject 42, for example, gets the title "话题 42". The tests build their expected header
        // and share text the same way.
        return "话题 " + subjectId;
    }

    static View header(Context context) {
        return new TextView(context);
    }

    /**
     * The snapshot carries only the subject title. Forum.comment posts it as JSON, and
     * SummaryJobsTest reads it back as the "subjecttitle" key.
     */
    static SubjectSnapshot snapshot(int subjectId) {
        return new SubjectSnapshot().setSubjecttitle(title(subjectId));
    }

    public static class Summary extends DiscussionSummaryActivity {
        protected int getForumId() { return FORUM_ID; }
        protected View onCreateView(Context context, ViewGroup parent) { return header(context); }
        protected Object onGetData(Context context, int subjectId) { return title(subjectId); }
        /**
         * The casts rely on onCreateView returning a TextView and onGetData returning the String
         * title.
         */
        protected void onBindView(Context context, View view, Object data) { ((TextView) view).setText((String) data); }
        protected SubjectSnapshot onSnapshot(Context context, int subjectId) { return snapshot(subjectId); }
        protected Class<? extends DiscussionListActivity> getListActivityClass() { return Comments.class; }

        /**
         * For subject 42, the content is "话题 42" and the URL is the server host followed by
         * "/dynamicpages/subjects/42". The share test expects these two joined by a newline in the
         * sent text.
         */
        protected ShareMessage onShare(Context context, int subjectId) {
            return new LinkShareMessage().setContent(title(subjectId))
                    .setUrl(String.format("%s/dynamicpages/subjects/%d", Global.getServerHost(), subjectId));
        }
    }

    public static class Comments extends DiscussionListActivity {
        protected int getForumId() { return FORUM_ID; }
        protected View onCreateView(Context context, ViewGroup parent) { return header(context); }
        protected Object onGetData(Context context, int subjectId) { return title(subjectId); }
        protected void onBindView(Context context, View view, Object data) { ((TextView) view).setText((String) data); }
        protected SubjectSnapshot onSnapshot(Context context, int subjectId) { return snapshot(subjectId); }
        protected Class<? extends DiscussionDetailActivity> getDetailActivityClass() { return Detail.class; }
        /** This app has no profile screen for other users. */
        protected void onUserClick(Context context, int userId) { }
    }

    public static class Detail extends DiscussionDetailActivity {
        protected int getForumId() { return FORUM_ID; }
        protected Object onGetData(Context context, int subjectId) { return title(subjectId); }
        protected SubjectSnapshot onSnapshot(Context context, int subjectId) { return snapshot(subjectId); }
        /**
         * Does nothing, as in Comments.
         */
        protected void onUserClick(Context context, int userId) { }
    }
}

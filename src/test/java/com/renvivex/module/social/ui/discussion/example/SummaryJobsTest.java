/*
 * Checks the example forum's subject summary screen and the commenting flow that starts from it,
 * using Forum's server and screen helpers. The tests cover the header title, the top comments and
 * the count or the empty view. They follow a logged-out user through login, content checks and
 * posting, with the result travelling back through the list to the summary. They also check the
 * snapshot sent to the comment screen, a failed post, screens that close when no subject is given,
 * and the link handed to the share sheet.
 */
package com.renvivex.module.social.ui.discussion.example;

import static com.renvivex.module.social.ui.discussion.example.Forum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenrilio.medicalnote.GatewayError;
import com.fenrilio.medicalnote.TestLogin;
import com.fenrilio.medicalnote.activity.MyLoginActivity;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.activity.CommentAddActivity;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;
import com.renvivex.utils.F;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** The subject summary of the example forum, and commenting from it. */
@RunWith(RobolectricTestRunner.class)
public class SummaryJobsTest {

    /**
     * A subject without comments shows its header title and the empty text "暂无评论, 快来抢沙发".
     */
    @Test
    public void summaryShowsHeaderTopFiveAndCountOrTheEmptyView() {
        TestLogin.newUser();
        int none = newSubject();
        ExampleDiscussion.Summary empty = open(ExampleDiscussion.Summary.class, intent(none));
        await(empty, "话题 " + none);
        await(empty, "暂无评论, 快来抢沙发");

        int subject = newSubject();
        for (int i = 1; i <= 6; i++) comment(subject, "评论" + i);
        ExampleDiscussion.Summary summary = open(ExampleDiscussion.Summary.class, intent(subject));
        // With six comments posted, the count shows 6. "评论6" is the newest comment.
        TestLogin.await(() -> texts(summary, R.id.cbs_discussion_summary_commentcount).contains("6"));
        await(summary, "评论6");
        // Only five of the six comments are listed, under the hot section title.
        assertEquals(5, texts(summary, R.id.cbs_discussion_summary_item_content).size());
        assertTrue(texts(summary, 0).contains("热门评论"));
    }

    @Test
    public void commentWrittenInTheListShowsThereAndInTheSummary() {
        // The test starts logged out, so the first tap on the list's comment button leads to the
        // login screen.
        UserModule.setUser(null);
        int subject = newSubject();
        ExampleDiscussion.Summary summary = open(ExampleDiscussion.Summary.class, intent(subject));
        await(summary, "暂无评论, 快来抢沙发");
        summary.findViewById(R.id.cbs_discussion_summary_commentcountcontainer).performClick();
        ExampleDiscussion.Comments list = next(ExampleDiscussion.Comments.class);

        list.findViewById(R.id.cbs_discussion_list_comment).performClick();
        Intent login = started(MyLoginActivity.class);
        TestLogin.newUser();
        // After a new user logs in, an OK result is handed to the list. The next tap is then
        // expected to open the comment screen instead of login.
        shadowOf(list).receiveResult(login, Activity.RESULT_OK, null);

        list.findViewById(R.id.cbs_discussion_list_comment).performClick();
        CommentAddActivity add = next(CommentAddActivity.class);
        // Content made only of spaces and a newline is refused as empty ("内容不能为空").
        type(add, R.id.cbs_discussion_commentadd_content, " \n ");
        add.findViewById(R.id.cbs_discussion_commentadd_submit).performClick();
        toast("内容不能为空");
        // Content containing 去死 is refused, and the toast names the matched word.
        type(add, R.id.cbs_discussion_commentadd_content, "你去死吧");
        add.findViewById(R.id.cbs_discussion_commentadd_submit).performClick();
        toast("内容包含敏感词: 去死");
        type(add, R.id.cbs_discussion_commentadd_content, "第一条评论");
        add.findViewById(R.id.cbs_discussion_commentadd_submit).performClick();
        toast("发布成功");
        done(list, add);
        await(list, "第一条评论");

        // Back finishes the list. done hands its result to the summary, which then shows the new
        // comment and a count of 1.
        list.findViewById(R.id.cbs_discussion_list_back).performClick();
        done(summary, list);
        await(summary, "第一条评论");
        assertEquals("1", texts(summary, R.id.cbs_discussion_summary_commentcount).get(0));
    }

    @Test
    public void theCommentScreenGetsTheSenderAndShowsAFailedPost() throws Exception {
        User user = TestLogin.newUser();
        int subject = newSubject();
        ExampleDiscussion.Summary summary = open(ExampleDiscussion.Summary.class, intent(subject));
        ExampleDiscussion.Comments list = open(ExampleDiscussion.Comments.class, intent(subject));
        Intent add = null;
        // The comment buttons on the summary and on the list must each start CommentAddActivity
        // with the same snapshot.
        for (View comment : Arrays.<View>asList(summary.findViewById(R.id.cbs_discussion_summary_comment), list.findViewById(R.id.cbs_discussion_list_comment))) {
            comment.performClick();
            add = started(CommentAddActivity.class);
            Map<?, ?> snapshot = F.getGson().fromJson(add.getStringExtra("snapshot"), Map.class);
            // Gson reads any JSON number inside a raw Map as a Double, so the user id is widened
            // to double before comparing.
            assertEquals((double) user.getId(), snapshot.get("senderid"));
            assertEquals(ExampleDiscussion.title(subject), snapshot.get("subjecttitle"));
        }

        // The intent recorded last, from the list, opens the comment screen. The post made inside
        // the GatewayError block shows "发布失败".
        CommentAddActivity screen = open(CommentAddActivity.class, add);
        try (GatewayError gateway = new GatewayError()) {
            type(screen, R.id.cbs_discussion_commentadd_content, "网关坏了");
            screen.findViewById(R.id.cbs_discussion_commentadd_submit).performClick();
            toast("发布失败");
        }
    }

    /**
     * Neither screen gets a subjectId, and each is expected to show "参数错误" and be finishing. With
     * debug on, the logs are then checked to hold no message containing "/subjects/-1".
     */
    @Test
    public void aMissingSubjectClosesTheScreensBeforeAnyRequest() {
        DiscussionModule.setDebug(true);
        for (Class<? extends Activity> screen : Arrays.asList(ExampleDiscussion.Summary.class, ExampleDiscussion.Comments.class)) {
            // Clearing the latest toast keeps the first screen's toast from satisfying the second
            // screen's wait.
            ShadowToast.reset();
            Activity a = open(screen, new Intent());
            toast("参数错误");
            assertTrue(a.isFinishing());
        }
        DiscussionModule.setDebug(false);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("/subjects/-1"));
    }

    @Test
    public void shareSendsTheSubjectThroughTheShareSheet() throws Exception {
        TestLogin.newUser();
        int subject = newSubject();
        comment(subject, "值得一看");
        ExampleDiscussion.Summary summary = open(ExampleDiscussion.Summary.class, intent(subject));
        summary.findViewById(R.id.cbs_discussion_summary_share).performClick();
        // The share tap is read from the activity's own record of started screens and must be a
        // chooser wrapping the send intent.
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected link is built from the same server property that Forum.http uses. The page
        // it points to is then fetched and must carry the subject title in its <title> tag.
        String link = System.getProperty("medicalnote.server") + "/dynamicpages/subjects/" + subject;
        assertEquals("话题 " + subject + "\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(link).openStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(page.next().contains("<title>话题 " + subject + "</title>"));
        }
    }
}

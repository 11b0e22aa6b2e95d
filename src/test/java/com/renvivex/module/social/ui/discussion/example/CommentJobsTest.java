/*
 * Drives the example forum's comment list (Comments) and comment detail (Detail) screens against
 * the server named by a system property. Each test logs in a fresh user through TestLogin and
 * creates its own subject, comments and replies through Forum's REST helpers. It then opens a
 * screen, reads the shown text, taps views and waits for toasts. Local helpers open a screen and
 * wait until a given text shows, pick a button from the menu found under the fragment tag
 * "dialog", read the star icon's state, and strip the time suffix from reply lines. When a flow
 * launches another screen, Forum.started, next and done build that screen and hand its result back
 * by hand.
 */
package com.renvivex.module.social.ui.discussion.example;

import static com.renvivex.module.social.ui.discussion.example.Forum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.fenrilio.medicalnote.GatewayError;
import com.fenrilio.medicalnote.TestLogin;
import com.fenrilio.medicalnote.activity.MyLoginActivity;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.activity.ReplyAddActivity;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The comment list and comment detail of the example forum. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

    /**
     * Opens Comments with the subjectId extra and waits until the given text appears among the
     * shown texts, so that loading has finished before the caller asserts anything.
     */
    static ExampleDiscussion.Comments list(int subject, String shown) {
        ExampleDiscussion.Comments list = open(ExampleDiscussion.Comments.class, intent(subject));
        await(list, shown);
        return list;
    }

    /**
     * Same as list, with the commentId extra added so the detail screen loads that comment.
     */
    static ExampleDiscussion.Detail detail(int subject, int comment, String shown) {
        ExampleDiscussion.Detail detail = open(ExampleDiscussion.Detail.class, intent(subject).putExtra("commentId", comment));
        await(detail, shown);
        return detail;
    }

    /** Taps the view and picks a button of the comment menu that opens. */
    static void menu(Activity a, View tapped, int button) {
        tapped.performClick();
        TestLogin.await(() -> true);
        // The cast assumes the activity is a FragmentActivity. The menu is looked up under the
        // fragment tag "dialog", so a menu shown under any other tag would come back null here.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(button).performClick();
        TestLogin.await(() -> true);
    }

    /**
     * The star is found next to the comment's text and is starred only when its drawable was
     * created from the starred resource. Any other drawable, including the unstarred one, gives
     * false.
     */
    static boolean stared(Activity a, String comment) {
        ImageView star = (ImageView) in(a, comment, R.id.cbs_discussion_list_item_star);
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.cbs_discussion_star_stared_default;
    }

    /** The reply lines without their time. */
    static List<String> replies(Activity a) {
        List<String> out = new ArrayList<>();
        // Removes one trailing time: " 1分钟内" (within a minute), " N分钟前" (N minutes ago), " N小时前"
        // (N hours ago), or a date made of digits and dashes followed by a time made of digits and
        // colons. For example, "nick: 回复1 5分钟前" becomes "nick: 回复1".
        for (String line : texts(a, R.id.cbs_discussion_list_item_reply_content)) out.add(line.replaceFirst(" (1分钟内|\\d+分钟前|\\d+小时前|[-\\d]+ [:\\d]+)$", ""));
        return out;
    }

    /**
     * Only the old comment gets a star and three replies. It therefore appears under both the hot
     * section (热门评论) and the latest section (最新评论), and the newest comment leads the latest
     * section.
     */
    @Test
    public void listShowsHotAndLatestWithStarsAndFirstReplies() {
        TestLogin.newUser();
        int subject = newSubject();
        int old = comment(subject, "旧评论");
        comment(subject, "新评论");
        for (int i = 1; i <= 3; i++) reply(subject, old, "回复" + i);
        http("POST", subject + "/comments/" + old + "/stars");

        ExampleDiscussion.Comments list = list(subject, "新评论");
        assertEquals(Arrays.asList("热门评论", "最新评论"), texts(list, R.id.cbs_discussion_list_section_title));
        assertEquals(Arrays.asList("旧评论", "新评论", "新评论", "旧评论"), texts(list, R.id.cbs_discussion_list_item_content));
        assertEquals(Arrays.asList("1", "0", "0", "1"), texts(list, R.id.cbs_discussion_list_item_starcount));
        assertTrue(stared(list, "旧评论"));
        assertFalse(stared(list, "新评论"));
        String nick = UserModule.getUser().getNickName();
        // Each listed copy of the old comment shows its first two replies. The more-count of 1
        // stands for the third reply, which is not shown.
        assertEquals(Arrays.asList(nick + ": 回复1", nick + ": 回复2", nick + ": 回复1", nick + ": 回复2"), replies(list));
        assertEquals(Arrays.asList("1", "1"), texts(list, R.id.cbs_discussion_list_item_morecount));
    }

    /**
     * A tap stars the comment ("点赞成功"), and a tap on a fresh copy of the list unstars it
     * ("取消赞成功"). The third list is opened fresh, so its unstarred state and count of 0 must come
     * from the server.
     */
    @Test
    public void starAndUnstarStayAfterARefresh() {
        TestLogin.newUser();
        int subject = newSubject();
        comment(subject, "点我");
        ExampleDiscussion.Comments list = list(subject, "点我");
        in(list, "点我", R.id.cbs_discussion_list_item_starcontainer).performClick();
        toast("点赞成功");
        assertTrue(stared(list, "点我"));
        // With a single comment, index 0 is the first count shown on the screen.
        assertEquals("1", texts(list, R.id.cbs_discussion_list_item_starcount).get(0));

        ExampleDiscussion.Comments again = list(subject, "点我");
        // both the hot and the latest part have loaded before the tap
        TestLogin.await(() -> texts(again, R.id.cbs_discussion_list_item_starcount).size() == 2);
        assertTrue(stared(again, "点我"));
        in(again, "点我", R.id.cbs_discussion_list_item_starcontainer).performClick();
        toast("取消赞成功");
        assertEquals("0", texts(again, R.id.cbs_discussion_list_item_starcount).get(0));

        ExampleDiscussion.Comments third = list(subject, "点我");
        assertFalse(stared(third, "点我"));
        assertEquals("0", texts(third, R.id.cbs_discussion_list_item_starcount).get(0));
    }

    /**
     * The back button in the menu only closes the dialog. The reply button starts Detail with this
     * comment's id and showInput set to true.
     */
    @Test
    public void commentMenuGoesBackOrOpensTheReply() {
        TestLogin.newUser();
        int subject = newSubject();
        int comment = comment(subject, "菜单");
        ExampleDiscussion.Comments list = list(subject, "菜单");
        menu(list, in(list, "菜单", R.id.cbs_discussion_list_item_content), R.id.cbs_discussion_31_back);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Nothing has been recorded as started, so back launched no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        menu(list, in(list, "菜单", R.id.cbs_discussion_list_item_content), R.id.cbs_discussion_31_reply);
        Intent detail = started(ExampleDiscussion.Detail.class);
        assertEquals(comment, detail.getIntExtra("commentId", 0));
        assertTrue(detail.getBooleanExtra("showInput", false));
    }

    /**
     * Builds the ReplyAddActivity that the detail screen started, types the content, submits it
     * and waits for "发布成功". It then delivers the finished screen's result back to detail.
     */
    static void post(ExampleDiscussion.Detail detail, String content) {
        ReplyAddActivity add = next(ReplyAddActivity.class);
        type(add, R.id.cbs_discussion_replyadd_content, content);
        add.findViewById(R.id.cbs_discussion_replyadd_submit).performClick();
        toast("发布成功");
        done(detail, add);
    }

    @Test
    public void replyToTheCommentAndToAReply() {
        User user = TestLogin.newUser();
        int subject = newSubject();
        int comment = comment(subject, "求回复");
        ExampleDiscussion.Detail detail = open(ExampleDiscussion.Detail.class, intent(subject).putExtra("commentId", comment)
                .putExtra("showInput", true).putExtra("consigneeId", -1).putExtra("snapshot", "{}"));
        // Runs main-looper tasks scheduled within the next 600 ms, before post looks for the
        // started ReplyAddActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        post(detail, "楼主好");
        TestLogin.await(() -> replies(detail).equals(Arrays.asList(user.getNickName() + ": 楼主好")));

        // The menu of a reply opens from the parent of the reply's text view. Replying to a reply
        // is then shown as "nick回复nick: 谢谢", which names both the author and the one replied to.
        menu(detail, (View) detail.findViewById(R.id.cbs_discussion_list_item_reply_content).getParent(), R.id.cbs_discussion_31_reply);
        post(detail, "谢谢");
        TestLogin.await(() -> replies(detail).equals(Arrays.asList(user.getNickName() + ": 楼主好",
                user.getNickName() + "回复" + user.getNickName() + ": 谢谢")));
    }

    /**
     * Reports are sent from the menu of the comment body and from the menu of its reply, and each
     * one is expected to show "举报成功".
     */
    @Test
    public void reportFromTheMenuOfTheCommentAndOfAReplyIsAccepted() {
        TestLogin.newUser();
        int subject = newSubject();
        int comment = comment(subject, "举报我");
        reply(subject, comment, "也举报我");
        ExampleDiscussion.Detail detail = detail(subject, comment, "举报我");
        menu(detail, detail.findViewById(R.id.cbs_discussion_detail_content), R.id.cbs_discussion_31_report);
        toast("举报成功");
        // The same toast text is expected again, so the latest toast is cleared first. Otherwise
        // the earlier toast would satisfy the second wait at once.
        ShadowToast.reset();
        menu(detail, (View) detail.findViewById(R.id.cbs_discussion_list_item_reply_content).getParent(), R.id.cbs_discussion_31_report);
        toast("举报成功");
    }

    /**
     * Inside the GatewayError block, the detail load is expected to show "加载失败". The reply button
     * then starts nothing, because no comment was loaded, and a reply posted from a directly
     * opened ReplyAddActivity shows "发布失败".
     */
    @Test
    public void replyWithoutALoadedCommentOpensNothingAndAFailedPostIsShown() throws Exception {
        TestLogin.newUser();
        int subject = newSubject();
        int comment = comment(subject, "网关");
        try (GatewayError gateway = new GatewayError()) {
            ExampleDiscussion.Detail detail = open(ExampleDiscussion.Detail.class, intent(subject).putExtra("commentId", comment));
            toast("加载失败");
            menu(detail, detail.findViewById(R.id.cbs_discussion_detail_content), R.id.cbs_discussion_31_reply);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

            ReplyAddActivity add = open(ReplyAddActivity.class, intent(subject).putExtra("forumId", ExampleDiscussion.FORUM_ID)
                    .putExtra("commentId", comment).putExtra("snapshot", "{}"));
            type(add, R.id.cbs_discussion_replyadd_content, "回复");
            add.findViewById(R.id.cbs_discussion_replyadd_submit).performClick();
            toast("发布失败");
        }
    }

    /**
     * The comment with no replies shows the empty text "暂无回复". The one with three replies shows
     * all three in detail, unlike the list, which shows two.
     */
    @Test
    public void detailShowsAllRepliesOrTheEmptyView() {
        TestLogin.newUser();
        int subject = newSubject();
        int lonely = comment(subject, "没人理");
        int busy = comment(subject, "很热闹");
        for (int i = 1; i <= 3; i++) reply(subject, busy, "回复" + i);

        detail(subject, lonely, "暂无回复");
        ExampleDiscussion.Detail detail = detail(subject, busy, "很热闹");
        assertEquals(3, replies(detail).size());
        // Id 0 makes texts collect every shown TextView, so this checks that the empty text is
        // absent anywhere on the screen.
        assertFalse(texts(detail, 0).contains("暂无回复"));
    }

    /**
     * The user's token is replaced before the list opens, so the star request leads to
     * MyLoginActivity. The real token is then restored and an OK login result is delivered. The
     * list is expected to resend the star, which shows the success toast and a count of 1.
     */
    @Test
    public void starWithAnExpiredLoginOpensLoginAndIsResent() {
        User user = TestLogin.newUser();
        int subject = newSubject();
        comment(subject, "过期");
        String token = user.getToken();
        user.setToken("expired");
        ExampleDiscussion.Comments list = list(subject, "过期");
        in(list, "过期", R.id.cbs_discussion_list_item_starcontainer).performClick();
        Intent login = started(MyLoginActivity.class);

        user.setToken(token);
        shadowOf(list).receiveResult(login, Activity.RESULT_OK, null);
        toast("点赞成功");
        assertEquals("1", texts(list, R.id.cbs_discussion_list_item_starcount).get(0));
    }
}

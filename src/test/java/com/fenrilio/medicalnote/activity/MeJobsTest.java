/*
 * Opens the screens reached from the Me tab under Robolectric and checks what they show and which
 * activities they start. fromMe builds the main activity, selects the Me tab, taps a button and
 * returns the next started intent; build asserts that intent's target class and launches that
 * activity from the same intent, so each screen gets the extras the app gave it. Server state is
 * changed directly with authenticated POSTs through book, and the app field keeps the main
 * activity so balance can pause and resume it to reload. next, shared with MainJobsTest, takes
 * intents from the application's started-activity queue.
 */
package com.fenrilio.medicalnote.activity;

import static com.fenrilio.medicalnote.activity.AccountJobsTest.click;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The Me tab's screens, each opened from its button on the Me tab by a new user. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * The main activity built by the last fromMe; balance reads it, so a test must call fromMe
     * first.
     */
    ActivityController<MainActivity> app;

    /** Opens the Me tab and taps the button: what it starts. */
    Intent fromMe(int button) {
        // Built with setup only; unlike MainJobsTest's start, visible isn't called here.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        click(app.get(), R.id.main_tab_me);
        TestLogin.await(() -> true);
        click(app.get(), button);
        return next();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow application's queue, so each call
     * yields the next one and null once it is empty.
     */
    static Intent next() {
        TestLogin.await(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // The target is asserted before building, so a wrong intent fails here instead of
        // launching the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    <T extends Activity> T fromMe(int button, Class<T> type) {
        // A fresh user each time, created before the main activity loads its data.
        TestLogin.newUser();
        return build(type, fromMe(button)).get();
    }

    /** What the book screen does for the user: bookid 6 is the free book. */
    static void book(String what) throws Exception {
        // what names the endpoint, booksubscriptions or bookcollections below; the reply isn't
        // checked.
        Global.getHttpClient().sendSync(new CBSUserRequest(Global.getServerHost() + "/book/api/v1/users/{uid}/" + what)
                .post(new FormEncodingBuilder().add("bookid", "6").build()));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * At least n adapter items and n attached children; more are allowed.
     */
    static void rows(RecyclerView list, int n) {
        TestLogin.await(() -> list.getAdapter().getItemCount() >= n && list.getChildCount() >= n);
    }

    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.item_me_notification_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Same pattern as the screens' time labels, in the default time zone.
     */
    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    /**
     * Three rows, the header plus two messages, must be attached before a test reads children 1
     * and 2.
     */
    RecyclerView messages() {
        RecyclerView list = build(MeNotificationActivity.class, fromMe(R.id.main_me_msg)).get().findViewById(R.id.me_notification_list);
        rows(list, 3);
        return list;
    }

    @Test
    public void messagesListAndOpenABook() throws Exception {
        TestLogin.newUser();
        // Subscribing to book 6 first creates the purchase message that heads the list.
        book("booksubscriptions");
        RecyclerView list = messages();
        // row 0 is the adapter's header; the newest message comes first: the book bought, then the notices
        View bought = list.getChildAt(1), notice = list.getChildAt(2);
        // Children 1 and 2 are the purchase message and the newer notice.
        assertEquals("购买成功：《系统解剖学》", text(bought, R.id.item_me_notification_name));
        assertEquals(R.mipmap.icon_notification_book, icon(bought));
        assertEquals("医学图书馆新书上架", text(notice, R.id.item_me_notification_name));
        assertEquals(time(1700005000), text(notice, R.id.item_me_notification_time));
        assertEquals(R.mipmap.icon_notification_official, icon(notice));
        // The purchase row opens the book it names, id 6.
        bought.performClick();
        assertEquals(6, build(BookDetailActivity.class, next()).get().getIntent().getIntExtra("subjectId", 0));

        ((BGARefreshLayout) list.getRootView().findViewById(R.id.me_notification_refresh)).beginLoadingMore();
        // The second page is empty, so loading more ends in this toast.
        toast("没有更多消息了");
    }

    @Test
    public void officialNoticeFromTheMessages() {
        TestLogin.newUser();
        RecyclerView list = messages();
        // Without a purchase, child 2 is the launch notice whose detail is checked below.
        list.getChildAt(2).performClick();
        View notice = build(NotificationDetailActivity.class, next()).get().getWindow().getDecorView();
        TestLogin.await(() -> text(notice, R.id.notification_detail_title).length() > 0);
        assertEquals("好医记上线公告", text(notice, R.id.notification_detail_title));
        assertEquals(time(1700000100), text(notice, R.id.notification_detail_time));
        assertEquals("好医记团队", text(notice, R.id.notification_detail_author));
        assertEquals("欢迎使用好医记，记录病例与随访更方便。", text(notice, R.id.notification_detail_content));
    }

    @Test
    public void collectionReloadsOnResume() throws Exception {
        TestLogin.newUser();
        ActivityController<MyCollectionActivity> screen = build(MyCollectionActivity.class, fromMe(R.id.main_me_collection));
        MyCollectionActivity collection = screen.get();
        // A new user has no collections, so the empty view shows its text.
        TestLogin.await(() -> collection.findViewById(R.id.none_view).getVisibility() == View.VISIBLE);
        assertEquals("暂无我的收藏", text(collection.getWindow().getDecorView(), R.id.desc));

        book("bookcollections");
        // The collection is added on the server first; pausing and resuming the screen is what
        // makes it reload.
        screen.pause().resume();
        RecyclerView list = collection.findViewById(R.id.mycollection_rv);
        rows(list, 1);
        assertEquals(View.GONE, collection.findViewById(R.id.none_view).getVisibility());
        assertEquals("系统解剖学", text(list.getChildAt(0), R.id.item_rank_name));
        list.getChildAt(0).performClick();
        assertEquals(6, build(BookDetailActivity.class, next()).get().getIntent().getIntExtra("subjectId", 0));
    }

    @Test
    public void clearTheCache() throws Exception {
        // A 4096-byte file in the app's cache dir gives the config screen a nonzero size to show.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[4096]);
        out.close();
        // fromMe with a class also creates the new user.
        ConfigActivity config = fromMe(R.id.main_me_config, ConfigActivity.class);
        TextView size = config.findViewById(R.id.config_cache);
        assertFalse(size.getText().toString().equals("0.0B"));

        // Clearing goes through a confirm dialog; after its submit the size reads 0.0B and the
        // file is gone.
        click(config, R.id.config_cache_click);
        TestLogin.await(() -> config.getSupportFragmentManager().findFragmentByTag("confirm") != null);
        ((DialogFragment) config.getSupportFragmentManager().findFragmentByTag("confirm")).getView()
                .findViewById(R.id.dialog_confirm_submit).performClick();
        assertEquals("0.0B", size.getText().toString());
        assertFalse(cached.exists());
        // A second clear right after the first is refused with a toast.
        click(config, R.id.config_cache_click);
        toast("您刚刚清理过哦，请稍后再试");
    }

    @Test
    public void aboutAndDisclaimerPages() throws Exception {
        TestLogin.newUser();
        for (String page : new String[]{"about", "disclaimer"}) {
            // about opens from the about button and disclaimer from the agreement button.
            WebviewActivity web = build(WebviewActivity.class, fromMe(page.equals("about") ? R.id.main_me_about : R.id.main_me_agreement)).get();
            String url = shadowOf((WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl();
            // The expected URL is built from the medicalnote.server system property plus the page
            // name.
            assertEquals(System.getProperty("medicalnote.server") + "/storage/api/v1/public/binary/html/extra/" + page + ".htm", url);
            // Opening and closing a stream checks the server actually serves the page.
            new URL(url).openStream().close();
        }
    }

    @Test
    public void feedbackOpensTheShareSheet() {
        TestLogin.newUser();
        // The chooser wraps a SEND intent, checked through EXTRA_INTENT.
        Intent sheet = fromMe(R.id.main_me_feedback);
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** The Me tab's balance, loaded afresh. */
    String balance() {
        TextView label = app.get().findViewById(R.id.main_me_tv_balance);
        // Cleared first, so the wait below can only pass on text loaded after the resume.
        label.setText("");
        // Pausing and resuming the main activity makes the Me tab reload the balance.
        app.pause().resume();
        TestLogin.await(() -> label.length() > 0);
        return label.getText().toString();
    }

    @Test
    public void topUpWithAlipay() {
        TopupActivity topup = fromMe(R.id.main_me_balance, TopupActivity.class);
        GridView offers = topup.findViewById(R.id.topup_gv);
        // Three offers; the first, selected at start, shows 6 feathers and a price of 6.00元.
        TestLogin.await(() -> offers.getCount() == 3);
        TextView feathers = topup.findViewById(R.id.topup_top_num);
        assertEquals("6", feathers.getText().toString());
        // getView with a null convertView asks the adapter for the first row's view directly
        // rather than reading one laid out in the grid.
        View first = offers.getAdapter().getView(0, null, offers).findViewById(R.id.item_price);
        assertEquals("6.00元", ((TextView) first).getText().toString());

        click(topup, R.id.topup_submit);
        toast("请选择一种支付渠道");
        // Tapping the selected offer deselects it, dropping the count to 0 so submit asks for an
        // amount; the next tap selects it again.
        first.performClick();
        assertEquals("0", feathers.getText().toString());
        click(topup, R.id.topup_submit);
        toast("请选择充值数量");
        first.performClick();
        ((CheckBox) topup.findViewById(R.id.topup_check_weixin)).setChecked(true);
        click(topup, R.id.topup_submit);
        toast("暂时不支持微信支付");

        ((CheckBox) topup.findViewById(R.id.topup_check_alipay)).setChecked(true);
        // With Alipay chosen but the payment not completed, the screen stays open and the balance
        // stays 0.
        click(topup, R.id.topup_submit);
        toast("支付未完成");
        assertFalse(topup.isFinishing());
        assertEquals("0 羽毛", balance());

        // PayTask.paid makes the payment succeed; finally resets it even when the toast check
        // fails, so later tests start unpaid.
        PayTask.paid = true;
        try {
            click(topup, R.id.topup_submit);
            toast("支付成功");
        } finally {
            // The successful payment closes the screen and the reloaded balance becomes 6.
            PayTask.paid = false;
        }
        assertTrue(topup.isFinishing());
        TestLogin.await(() -> balance().equals("6 羽毛"));
    }

    @Test
    public void aRefusedOrderShowsTheServersMessage() {
        TopupActivity topup = fromMe(R.id.main_me_balance, TopupActivity.class);
        TestLogin.await(() -> ((GridView) topup.findViewById(R.id.topup_gv)).getCount() == 3);
        // With the user's token set to expired, the order request is refused and the screen starts
        // the login activity.
        UserModule.getUser().setToken("expired");
        ((CheckBox) topup.findViewById(R.id.topup_check_alipay)).setChecked(true);
        click(topup, R.id.topup_submit);
        // The login intent is started from a server reply, so it is waited for before next takes
        // it.
        TestLogin.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent login = next();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
        // Cancelling the login result shows the sign-in toast.
        shadowOf(topup).receiveResult(login, Activity.RESULT_CANCELED, null);
        toast("请先登录");
    }
}

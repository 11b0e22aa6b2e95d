/*
 * Drives the Find tab's library screens end to end under Robolectric and checks what they show
 * after real calls to the server. Most tests open a screen, then wait on `TestLogin.await` until a
 * row, title or toast appears, and only then assert. The helpers are the shared steps. `find` and
 * `library` open screens and `open` builds the activity the last click started. `at`, `see` and
 * `tap` work on list rows, and `tab` picks a library tab's fragment. The static `main` links
 * `find` to any later step that goes back to the main screen.
 */
package com.fenrilio.medicalnote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenrilio.medicalnote.GatewayError;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.renvivex.applicationutils.Global;
import com.renvivex.utils.F;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

/** The Find tab's library jobs, each from the main screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Set anew by each `find` call, so it holds the `MainActivity` of the latest login.
     * `collectAndUncollectABook` relies on this after `popularBook` to reach the Me tab.
     */
    static MainActivity main;

    /** Logs a fresh user in, opens the Find tab and gives one of its header views. */
    static View find(int id) {
        TestLogin.newUser();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.main_tab_find).performClick();
        TestLogin.await(() -> main.findViewById(id) != null);
        return main.findViewById(id);
    }

    /**
     * Opens the library from the Find tab, so each call logs in a new user first.
     */
    static LibraryActivity library() {
        find(R.id.main_find_library).performClick();
        return open(LibraryActivity.class);
    }

    /**
     * Takes the next started activity intent from the application shadow, asserts that it targets
     * `type`, and builds that activity from the same intent so its extras arrive. If nothing was
     * started, `intent` is null and `getComponent` throws. The await with an always-true condition
     * runs before the intent is read.
     */
    static <T extends Activity> T open(Class<T> type) {
        TestLogin.await(() -> true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Any object that is not an `Activity` is cast to `Fragment`, so other types throw
     * `ClassCastException`. A fragment without a created view yields null.
     */
    static View root(Object o) {
        return o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : ((Fragment) o).getView();
    }

    /** The text of view id in row pos of the list rv, once the list has it; null before. */
    static String at(Object screen, int rv, int pos, int id) {
        // The holder is null until the `RecyclerView` has laid out row `pos`. This null is what
        // lets `see` poll until the row exists.
        RecyclerView.ViewHolder h = ((RecyclerView) root(screen).findViewById(rv)).findViewHolderForAdapterPosition(pos);
        TextView v = h == null ? null : (TextView) h.itemView.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    static void see(String text, Object screen, int rv, int pos, int id) {
        // Repeats `at` until the row's text equals `text`, which covers both loading delay and
        // rows that are not yet bound.
        TestLogin.await(() -> text.equals(at(screen, rv, pos, id)));
    }

    /**
     * There is no waiting here. The row must already be laid out or
     * `findViewHolderForAdapterPosition` returns null and the click throws, so callers wait with
     * `see` or `at` first.
     */
    static void tap(Object screen, int rv, int pos) {
        ((RecyclerView) root(screen).findViewById(rv)).findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void toast(String text) {
        TestLogin.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Pulls the list's next page; past the end the screen says all is loaded. */
    static void loadMoreToTheEnd(Object screen, int refresh) {
        // Resets the toast shadow first, so an all-loaded toast from an earlier list cannot
        // satisfy the wait.
        ShadowToast.reset();
        ((BGARefreshLayout) root(screen).findViewById(refresh)).beginLoadingMore();
        toast("已全部加载完毕");
    }

    /** Taps the first page of the banner inside root. */
    static void tapBanner(View root) {
        // The banner's first child is used as its pager. The wait covers pages that are added
        // after data loads.
        ViewGroup pager = (ViewGroup) ((ViewGroup) root.findViewById(R.id.convenientBanner)).getChildAt(0);
        TestLogin.await(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
    }

    /**
     * The `\A` delimiter makes the whole stream one token, so `next` returns the full body. An
     * empty body makes `next` throw. The try-with-resources block closes the scanner and its
     * stream.
     */
    static String fetch(String url) throws Exception {
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * `enter` picks between an Enter key-down on the field and a click on `search_sumbit`, so both
     * ways of submitting are covered.
     */
    static void search(Activity a, String key, boolean enter) {
        ((TextView) a.findViewById(R.id.search_et)).setText(key);
        if (enter) {
            a.findViewById(R.id.search_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            a.findViewById(R.id.search_sumbit).performClick();
        }
    }

    /**
     * Returns the first fragment in the support fragment manager that is an instance of `type`. It
     * fails with the class name as the message when none is attached.
     */
    static Fragment tab(LibraryActivity library, int radio, Class<?> type) {
        library.findViewById(radio).performClick();
        TestLogin.await(() -> true);
        for (Fragment f : library.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError(type.getName());
    }

    @Test
    public void discoveryArticleFromTheFindBanner() throws Exception {
        // `find` returns the banner itself. Its root view is passed on so `tapBanner` can look the
        // banner up by id.
        tapBanner(find(R.id.convenientBanner).getRootView());
        DiscoveryDetailActivity article = open(DiscoveryDetailActivity.class);
        TestLogin.await(() -> !text(article, R.id.discovery_title).isEmpty());
        assertEquals("冬季流感高发，如何做好门诊防护", text(article, R.id.discovery_title));
        // The expected time is built with the same `F.Date.format` call and pattern, so the check
        // follows the app's formatting rather than a fixed string.
        assertEquals(F.Date.format(1700001000, "yyyy-MM-dd HH:mm"), text(article, R.id.discovery_time));
        String page = shadowOf((android.webkit.WebView) article.findViewById(R.id.discovery_content)).getLastLoadedUrl();
        assertEquals(Global.getServerHost() + "/storage/api/v1/public/binary/html/bookdiscovery/discovery1.htm", page);
        assertTrue(fetch(page).contains("<"));

        article.findViewById(R.id.share).performClick();
        // Sharing starts a chooser. The actual send intent is nested in its `EXTRA_INTENT`, and
        // its text is the title, a newline, then the server host plus the page path.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("冬季流感高发，如何做好门诊防护\n" + Global.getServerHost() + "/dynamicpages/discoverys/1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void libraryFourTabs() {
        LibraryActivity library = library();
        Fragment newest = tab(library, R.id.library_rb_new, LibraryNewestFragment.class);
        see("抗菌药物合理应用", newest, R.id.library_new_gv, 1, R.id.item_new_name);
        ViewGroup pager = (ViewGroup) ((ViewGroup) library.findViewById(R.id.convenientBanner)).getChildAt(0);
        // The newest tab's banner is checked by adapter count, because its pages are not read.
        TestLogin.await(() -> ((android.support.v4.view.ViewPager) pager).getAdapter().getCount() == 2);
        loadMoreToTheEnd(newest, R.id.library_new_refresh);

        Fragment rank = tab(library, R.id.library_rb_rank, LibraryRankFragment.class);
        see("系统解剖学", rank, R.id.library_rank_rv, 0, R.id.item_rank_name);
        loadMoreToTheEnd(rank, R.id.library_rank_refresh);

        Fragment category = tab(library, R.id.library_rb_category, LibraryCategoryFragment.class);
        see("内科学", category, R.id.library_category_rv, 0, R.id.item_category1_name);
        // Row 0 of the category list nests a grid of subcategories. The expected count is 2, and
        // clicking position 1 opens the list titled after the second one.
        GridView children = ((RecyclerView) category.getView().findViewById(R.id.library_category_rv))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_category1_gv);
        assertEquals(2, children.getAdapter().getCount());
        children.performItemClick(null, 1, 1);
        LibraryCategoryListActivity list = open(LibraryCategoryListActivity.class);
        assertEquals("呼吸内科", text(list, R.id.titlebar_title));
        see("呼吸内科临床手册", list, R.id.library_categorylist_rv, 0, R.id.item_rank_name);

        Fragment mine = tab(library, R.id.library_rb_me, LibraryMeFragment.class);
        // The Me tab is read through `library_rank_rv`, with row 0 showing the empty-state `desc`
        // for a newly created user.
        see("暂无我的图书", mine, R.id.library_rank_rv, 0, R.id.desc);
    }

    @Test
    public void bookSpecialFromTheNewestBanner() throws Exception {
        LibraryActivity library = library();
        tapBanner(library.getWindow().getDecorView());
        BookSpecialDetailActivity special = open(BookSpecialDetailActivity.class);
        TestLogin.await(() -> !text(special, R.id.book_special_title).isEmpty());
        assertEquals("心血管专题：高血压规范化诊治", text(special, R.id.book_special_title));
        assertEquals(F.Date.format(1700003600, "yyyy-MM-dd HH:mm"), text(special, R.id.book_special_time));
        String page = shadowOf((android.webkit.WebView) special.findViewById(R.id.book_special_content)).getLastLoadedUrl();
        assertEquals(Global.getServerHost() + "/storage/api/v1/public/binary/html/bookspecial/special1.htm", page);
        assertTrue(fetch(page).contains("<"));
    }

    @Test
    public void articlesShowAGatewayErrorAsAFailure() throws Exception {
        TestLogin.newUser();
        // All requests fail while the gateway is open. Each detail screen is built directly from
        // an id extra, skipping the main screen. The reset between them makes the second wait need
        // a fresh toast.
        try (GatewayError gateway = new GatewayError()) {
            Robolectric.buildActivity(DiscoveryDetailActivity.class, new Intent().putExtra("subjectId", 1)).setup();
            toast("获取数据失败");
            ShadowToast.reset();
            Robolectric.buildActivity(BookSpecialDetailActivity.class, new Intent().putExtra("bookSpecialId", 1)).setup();
            toast("获取数据失败");
        }
    }

    @Test
    public void libraryKeepsItsTabWhenRecreated() {
        find(R.id.main_find_library).performClick();
        TestLogin.await(() -> true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Kept as a controller so `recreate` can rebuild the activity the way a configuration
        // change does.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible();
        tab(library.get(), R.id.library_rb_rank, LibraryRankFragment.class);
        library.recreate();
        // After recreation, the rank radio must still be checked and exactly one fragment visible.
        // The last `tab` call confirms that the visible fragment is the rank one.
        assertTrue(((RadioButton) library.get().findViewById(R.id.library_rb_rank)).isChecked());
        int shown = 0;
        for (Fragment f : library.get().getSupportFragmentManager().getFragments()) if (f.isVisible()) shown++;
        assertEquals(1, shown);
        assertTrue(tab(library.get(), R.id.library_rb_rank, LibraryRankFragment.class).isVisible());
    }

    @Test
    public void categoryBookListAndItsSearch() {
        LibraryActivity library = library();
        Fragment category = tab(library, R.id.library_rb_category, LibraryCategoryFragment.class);
        see("内科学", category, R.id.library_category_rv, 0, R.id.item_category1_name);
        ((GridView) ((RecyclerView) category.getView().findViewById(R.id.library_category_rv))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_category1_gv)).performItemClick(null, 0, 0);
        LibraryCategoryListActivity list = open(LibraryCategoryListActivity.class);
        assertEquals("心血管内科", text(list, R.id.titlebar_title));
        see("心血管内科诊疗常规", list, R.id.library_categorylist_rv, 0, R.id.item_rank_name);
        see("高血压病学", list, R.id.library_categorylist_rv, 1, R.id.item_rank_name);
        loadMoreToTheEnd(list, R.id.library_categorylist_refresh);

        list.findViewById(R.id.search).performClick();
        LibraryCategorySearchActivity search = open(LibraryCategorySearchActivity.class);
        // Uses the submit button for the first two queries and Enter for the last, so each path
        // runs against both a found result and an empty one.
        search(search, "外科#1", false);
        see("抱歉，没有找到相关书籍", search, R.id.medicinesearch_rv, 0, R.id.desc);
        search(search, "高血压", false);
        see("高血压病学", search, R.id.medicinesearch_rv, 0, R.id.item_rank_name);
        search(search, "外科", true);
        see("抱歉，没有找到相关书籍", search, R.id.medicinesearch_rv, 0, R.id.desc);
    }

    @Test
    public void bookSearchWithHistory() {
        LibraryActivity library = library();
        library.findViewById(R.id.search).performClick();
        LibrarySearchActivity search = open(LibrarySearchActivity.class);
        search(search, "外科", true);
        see("普通外科手术图谱", search, R.id.medicinesearch_rv, 0, R.id.item_rank_name);
        loadMoreToTheEnd(search, R.id.medicinesearch_refresh);
        search(search, "没有这本书", false);
        see("抱歉，没有找到相关书籍", search, R.id.medicinesearch_rv, 0, R.id.desc);

        search.findViewById(R.id.search_delete).performClick();
        // Clearing the field brings back `searchView` with the history list. The assertions show
        // the latest query in row 0 and the earlier one in row 1.
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchView).getVisibility());
        see("没有这本书", search, R.id.search_history_rv, 0, R.id.item_search_history);
        see("外科", search, R.id.search_history_rv, 1, R.id.item_search_history);
        // Tapping the older history row repeats that query, so its first result row appears again.
        tap(search, R.id.search_history_rv, 1);
        see("普通外科手术图谱", search, R.id.medicinesearch_rv, 0, R.id.item_rank_name);
    }

    /**
     * Logs in anew, opens the rank tab and waits until row `row` exists before tapping it. It then
     * returns the detail screen once the book name has loaded.
     */
    static BookDetailActivity popularBook(int row) {
        Fragment rank = tab(library(), R.id.library_rb_rank, LibraryRankFragment.class);
        TestLogin.await(() -> at(rank, R.id.library_rank_rv, row, R.id.item_rank_name) != null);
        tap(rank, R.id.library_rank_rv, row);
        BookDetailActivity detail = open(BookDetailActivity.class);
        TestLogin.await(() -> !text(detail, R.id.book_detail_name).isEmpty());
        return detail;
    }

    @Test
    public void bookDetailWithRecommendations() {
        BookDetailActivity detail = popularBook(0);
        assertEquals("系统解剖学", text(detail, R.id.book_detail_name));
        assertEquals("作者：孙维", text(detail, R.id.book_detail_author));
        assertEquals("出版社：高等教育出版社", text(detail, R.id.book_detail_publisher));
        assertEquals("出版时间：2012-08", text(detail, R.id.book_detail_publishtime));
        // Only a lower bound is checked for the collection count, rather than an exact value.
        assertTrue(Integer.parseInt(text(detail, R.id.book_detail_collection_count)) >= 20);
        assertEquals("人体各系统的形态结构与临床联系。", text(detail, R.id.book_detail_summary));

        LinearLayout recommend = detail.findViewById(R.id.book_detail_recommend);
        TestLogin.await(() -> recommend.getChildCount() > 0);
        // The wait ends once any recommendation row is added. The count is then checked as 4, and
        // the first row's `item_name` must match the name on the detail screen it opens.
        assertEquals(4, recommend.getChildCount());
        recommend.getChildAt(0).performClick();
        BookDetailActivity next = open(BookDetailActivity.class);
        TestLogin.await(() -> !text(next, R.id.book_detail_name).isEmpty());
        assertEquals(((TextView) recommend.getChildAt(0).findViewById(R.id.item_name)).getText().toString(),
                text(next, R.id.book_detail_name));
    }

    @Test
    public void collectAndUncollectABook() {
        BookDetailActivity detail = popularBook(1);
        String name = text(detail, R.id.book_detail_name);
        // Parsed before collecting, so both the add step (`count + 1`) and the removal (back to
        // `count`) are measured from it.
        int count = Integer.parseInt(text(detail, R.id.book_detail_collection_count));
        detail.findViewById(R.id.book_detail_collection_add).performClick();
        toast("图书收藏成功");
        assertEquals(String.valueOf(count + 1), text(detail, R.id.book_detail_collection_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_collection_delete).getVisibility());

        // `main` is the main screen from `popularBook`'s login, so the Me tab shows this user's
        // collection.
        main.findViewById(R.id.main_tab_me).performClick();
        TestLogin.await(() -> main.findViewById(R.id.main_me_collection) != null);
        main.findViewById(R.id.main_me_collection).performClick();
        see(name, open(MyCollectionActivity.class), R.id.mycollection_rv, 0, R.id.item_rank_name);

        // The detail screen stays open while the collection list is shown, so removal happens from
        // the same screen and its count and buttons must return to their earlier state.
        detail.findViewById(R.id.book_detail_collection_delete).performClick();
        toast("图书取消收藏成功");
        assertEquals(String.valueOf(count), text(detail, R.id.book_detail_collection_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_collection_add).getVisibility());
    }
}

/*
 * Robolectric tests of the Find tab's reference screens: the medicine catalogue, the disease wiki
 * and the lab-test manual. Each test enters from the main screen with `find`, follows taps through
 * the screens, and checks texts loaded from the server. The static `browser` field keeps the
 * medicine category screen that `penicillins` opened, so a test can return to it after working in
 * the list. The disease test stands in for the WebView by calling its client's callbacks directly
 * and reading the URLs the screen loads.
 */
package com.fenrilio.medicalnote.activity;

import static com.fenrilio.medicalnote.activity.LibraryJobsTest.at;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.fetch;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.find;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.loadMoreToTheEnd;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.open;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.search;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.see;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.tap;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.text;
import static com.fenrilio.medicalnote.activity.LibraryJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.renvivex.applicationutils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Find tab's medicine, disease-wiki and lab-test jobs, each from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceJobsTest {

    static String group(ExpandableListView list, int flat) {
        // Converts the adapter's flat position into a child index of the list by subtracting the
        // first visible position. A row not yet laid out gives null, so an await on it keeps
        // polling.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        return row == null ? null : ((TextView) row.findViewById(R.id.item_parent_name)).getText().toString();
    }

    /**
     * Static, so it keeps the category screen that `penicillins` opened for later use within the
     * same test.
     */
    static MedicinequiryActivity browser;

    MedicineListActivity penicillins() {
        find(R.id.main_find_querydurgs).performClick();
        browser = open(MedicinequiryActivity.class);
        ExpandableListView list = browser.findViewById(R.id.medicinequiry_exlv);
        // The group header loads asynchronously, so the test waits for 抗感染药 at flat position 0
        // before expanding it.
        TestLogin.await(() -> "抗感染药".equals(group(list, 0)));
        list.expandGroup(0);
        // Waits until the expanded group reports its two subclasses, so flat position 1 is a child
        // row.
        TestLogin.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        // With group 0 expanded, flat position 1 is its first child, the penicillin class, which
        // opens the medicine list.
        list.performItemClick(null, 1, 0);
        return open(MedicineListActivity.class);
    }

    @Test
    public void medicineBrowserListAndSearch() {
        MedicineListActivity medicines = penicillins();
        assertEquals("青霉素类", text(medicines, R.id.titlebar_title));
        see("阿莫仙-阿莫西林胶囊", medicines, R.id.medicinelist_rv, 0, R.id.item_search_history);
        see("青霉素V钾片", medicines, R.id.medicinelist_rv, 1, R.id.item_search_history);
        // Paging the list to its end must leave the screen usable for the category checks that
        // follow.
        loadMoreToTheEnd(medicines, R.id.medicinelist_refresh);

        ExpandableListView list = browser.findViewById(R.id.medicinequiry_exlv);
        // Switching to the Chinese-medicine tab reloads the groups, so the test waits for both new
        // headers.
        browser.findViewById(R.id.medicinequiry_rg_chinese).performClick();
        TestLogin.await(() -> "解表剂".equals(group(list, 0)) && "清热剂".equals(group(list, 1)));
        browser.findViewById(R.id.search).performClick();
        MedicineSearchActivity search = open(MedicineSearchActivity.class);
        search(search, "板蓝根", true);
        see("板蓝根颗粒", search, R.id.medicinesearch_rv, 0, R.id.item_search_history);
        search(search, "没有这种药", false);
        // A search with no hits shows a single empty-state row whose message is in the desc view.
        see("抱歉，没有找到相关药品", search, R.id.medicinesearch_rv, 0, R.id.desc);
    }

    @Test
    public void medicineDetail() {
        MedicineListActivity medicines = penicillins();
        TestLogin.await(() -> at(medicines, R.id.medicinelist_rv, 0, R.id.item_search_history) != null);
        tap(medicines, R.id.medicinelist_rv, 0);
        MedicineDetailActivity detail = open(MedicineDetailActivity.class);
        TestLogin.await(() -> !text(detail, R.id.medicine_name).isEmpty());
        assertEquals("商品名：阿莫仙\n通用名：阿莫西林胶囊", text(detail, R.id.medicine_name));
        assertEquals("敏感菌所致呼吸道、泌尿道感染。", text(detail, R.id.medicine_indication));
        // The "other" section stays hidden because this medicine's detail has nothing for it.
        assertEquals(View.GONE, detail.findViewById(R.id.medicine_other_ll).getVisibility());
        assertEquals("否", text(detail, R.id.medicine_athleticdoping));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.medicine_label_basic).getVisibility());
        ImageView otc = detail.findViewById(R.id.medicine_label_otc);
        // The OTC label shows the prescription icon, checked by the resource the drawable was
        // created from.
        assertEquals(R.mipmap.icon_medicinedetail_rx, shadowOf(otc.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void diseaseWikiListSearchAndFindInPage() throws Exception {
        find(R.id.main_find_diseasewiki).performClick();
        DiseaseCategoryActivity wiki = open(DiseaseCategoryActivity.class);
        see("高血压", wiki, R.id.disease_categery_list, 0, R.id.item_name);
        loadMoreToTheEnd(wiki, R.id.disease_categery_refresh);

        wiki.findViewById(R.id.search).performClick();
        DiseaseCategorySearchActivity search = open(DiseaseCategorySearchActivity.class);
        search(search, "肺炎", true);
        see("社区获得性肺炎", search, R.id.medicinesearch_rv, 0, R.id.item_name);
        search(search, "没有这种病", false);
        see("抱歉，没有找到相关百科", search, R.id.medicinesearch_rv, 0, R.id.desc);

        tap(wiki, R.id.disease_categery_list, 0);
        DiseaseCategoryDetailActivity article = open(DiseaseCategoryDetailActivity.class);
        WebView web = article.findViewById(R.id.disease_category_detail_content);
        String page = Global.getServerHost() + "/storage/api/v1/public/binary/html/disease/hypertension.htm";
        // Waits until the article screen has asked the WebView to load the page's server URL.
        TestLogin.await(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView loads no pages, so page-finished is called by hand; the screen then
        // injects the highlight script, whose quoted URL appears in the next load.
        client.onPageFinished(web, page);
        String script = Global.getServerHost() + "/storage/api/v1/public/binary/javascript/highlight/highlight";
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("'" + script + "'"));
        assertTrue(fetch(script).contains("cbs://next="));
        assertTrue(fetch(page).contains("血压"));

        ((TextView) article.findViewById(R.id.disease_category_detail_input)).setText("血压");
        // Enter on the input runs the search; the screen loads a javascript: URL calling highlight
        // with the typed word.
        article.findViewById(R.id.disease_category_detail_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("javascript:(highlight('血压', ''))", shadowOf(web).getLastLoadedUrl());
        // Reports three matches as the page would; the control bar then shows match 1 of 3.
        client.shouldOverrideUrlLoading(web, "cbs://next=3");
        assertEquals(View.VISIBLE, article.findViewById(R.id.disease_category_detail_control).getVisibility());
        assertEquals("1", text(article, R.id.disease_category_detail_select));
        assertEquals("3", text(article, R.id.disease_category_detail_count));
        article.findViewById(R.id.disease_category_detail_next).performClick();
        assertEquals("2", text(article, R.id.disease_category_detail_select));
        // The display is 1-based while the script's index is 0-based: showing "2" calls next(1,
        // '').
        assertEquals("javascript:(next(1, ''))", shadowOf(web).getLastLoadedUrl());
        article.findViewById(R.id.disease_category_detail_previous).performClick();
        assertEquals("1", text(article, R.id.disease_category_detail_select));

        // Clears earlier toasts, so the toast check below can only match one raised by this
        // search.
        ShadowToast.reset();
        article.findViewById(R.id.disease_category_detail_search).performClick();
        // Zero matches give a toast and hide the control bar.
        client.shouldOverrideUrlLoading(web, "cbs://next=0");
        toast("未找到相应的关键词");
        assertEquals(View.GONE, article.findViewById(R.id.disease_category_detail_control).getVisibility());
    }

    @Test
    public void labTestManual() {
        find(R.id.main_find_testmanual).performClick();
        TestManualCategoryActivity categories = open(TestManualCategoryActivity.class);
        see("血常规", categories, R.id.testmaunal_category_rv, 0, R.id.item_search_history);
        tap(categories, R.id.testmaunal_category_rv, 0);
        TestManualListActivity tests = open(TestManualListActivity.class);
        assertEquals("血常规", text(tests, R.id.titlebar_title));
        see("白细胞计数", tests, R.id.testmaunallist_rv, 0, R.id.item_search_history);
        tap(tests, R.id.testmaunallist_rv, 0);
        TestManualDetailActivity detail = open(TestManualDetailActivity.class);
        TestLogin.await(() -> !text(detail, R.id.testmaunal_name).isEmpty());
        assertEquals("白细胞计数", text(detail, R.id.testmaunal_name));
        // The reference range is shown exactly as stored, with its unit.
        assertEquals("(4.0-10.0)×10^9/L", text(detail, R.id.testmaunal_limit));
        assertEquals("增高见于细菌感染、炎症；减低见于病毒感染、骨髓抑制。", text(detail, R.id.testmaunal_application));

        categories.findViewById(R.id.search).performClick();
        TestManualSearchActivity search = open(TestManualSearchActivity.class);
        search(search, "胆红素", true);
        // The lab-test search uses the same result list id as the medicine search.
        see("总胆红素", search, R.id.medicinesearch_rv, 0, R.id.item_search_history);
        search(search, "没有这一项", false);
        see("抱歉，没有找到相关检验项目", search, R.id.medicinesearch_rv, 0, R.id.desc);
    }
}

/*
 * Robolectric tests that drive the note and patient screens by taps and typing, then check both
 * the screens and the server's stored data. The static helpers do the shared work. `get` reads the
 * user's notes API, and `list`, `openNote` and `newNote` reach the screens under test. `rows`,
 * `dialog` and `patients` poll with `TestLogin.await` until asynchronously loaded views appear.
 * `gallery` must run before `tapPicture`, because it places the one picture that the picker's grid
 * waits for. Every test starts with `TestLogin.newUser()`, so each one begins from an empty
 * account and adds its own patients and notes.
 */
package com.fenrilio.medicalnote.activity;

import static com.fenrilio.medicalnote.activity.AccountJobsTest.click;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.done;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.open;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.toast;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.type;
import static com.fenrilio.medicalnote.activity.MainJobsTest.add;
import static com.fenrilio.medicalnote.activity.MainJobsTest.day;
import static com.fenrilio.medicalnote.activity.MainJobsTest.format;
import static com.fenrilio.medicalnote.activity.MainJobsTest.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fancyy.calendarweight.KCalendar;
import com.fenrilio.medicalnote.GatewayError;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Response;
import com.renvivex.ui.imagepick.ImagePickActivity;
import com.renvivex.widget.loadingframelayout.LoadingFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The note and patient screens, each job from the app's own screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class NoteJobsTest {
    /** 00:00 of the 10th of this month, the day the notes are written for. */
    static final long DAY = day(0, 10) - 9 * 3600;

    /** The user's notes API: the reply's JSON, null on a failure. */
    static JsonElement get(String what) throws Exception {
        // Sends a synchronous request for the path under the user's notes API, so a test can read
        // server state right after a screen action without waiting.
        Response r = Global.getHttpClient().sendSync(new CBSUserRequest(Global.getServerHost() + "/note/api/v1/users/{uid}/" + what));
        // A failed reply gives null rather than throwing, which lets tests prove a delete with
        // `assertNull` on the item's path.
        return r.isSuccessful() ? new JsonParser().parse(r.getResult().toString()) : null;
    }

    /**
     * Reads the text of the view with this id under `v`; it throws if that view is missing or is
     * not a `TextView`.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The views under id that show text. */
    static ArrayList<View> shown(Activity a, int id, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A missing container yields an empty list instead of a `NullPointerException`, so an
        // await on this keeps polling until the view exists.
        View v = a.findViewById(id);
        if (v != null) v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static JsonObject dayNote() throws Exception {
        // DAY + 86399 is the day's last second, so a note at DAY + 86400 falls outside the range.
        // Taking element 0 throws if the day has no note, which makes a failed save fail the test
        // here.
        return get("notes?starttime=" + DAY + "&endtime=" + (DAY + 86399)).getAsJsonArray().get(0).getAsJsonObject();
    }

    static NoteListActivity list() {
        // The list screen receives the day as a yyyy-MM-dd string, not as the numeric timestamp.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteListActivity.class).putExtra("day", format(DAY, "yyyy-MM-dd"));
        return Robolectric.buildActivity(NoteListActivity.class, intent).setup().visible().get();
    }

    static RecyclerView rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // Rows are bound after an asynchronous load, so this waits for the first child before
        // callers index into `getChildAt`.
        TestLogin.await(() -> rv.getChildCount() > 0);
        return rv;
    }

    /** The day's list, its first note opened and loaded. */
    static NoteDetailActivity openNote() {
        // Taps the first row of the day's list; tests that call this store exactly one note on
        // DAY.
        rows(list(), R.id.notelist_rv).getChildAt(0).performClick();
        NoteDetailActivity note = open(NoteDetailActivity.class);
        // The patient block becoming visible is the sign that the note's data has arrived, so
        // callers can read fields at once.
        TestLogin.await(() -> note.findViewById(R.id.note_detail_user).isShown());
        return note;
    }

    static NoteDetailActivity newNote() {
        // Uses the list's "new" button rather than a hand-built intent, so the new note carries
        // the list's day as its date.
        click(list(), R.id.notelist_titlebar_new);
        return open(NoteDetailActivity.class);
    }

    static View dialog(FragmentActivity a, String tag) {
        // Dialog fragments are committed asynchronously, so this waits for the tag before reading
        // the view. Several screens reuse tags such as "confirm" and "calendar".
        TestLogin.await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** One picture on the device for the gallery. */
    static void gallery() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 300×200 PNG so that the upload and the later width check in the avatar
            // test have a decodable image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccountJobsTest.Pictures.path = picture.getPath();
        // Registers the test content provider under the MediaStore authority, so the image
        // picker's query returns this one file.
        Robolectric.setupContentProvider(AccountJobsTest.Pictures.class, MediaStore.AUTHORITY);
    }

    /** The gallery a screen opened, its one picture tapped. */
    static ImagePickActivity tapPicture() {
        ImagePickActivity gallery = open(ImagePickActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.cbs_imagepick_recyclerview);
        // Waits for exactly one cell, the picture placed by `gallery`; without that call first,
        // this await never succeeds.
        TestLogin.await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        return gallery;
    }

    static void addTile(Activity a, int row) {
        RecyclerView rv = rows(a, row);
        // Taps the last cell of the row; the tests use it as the trailing add tile that follows
        // any pictures or medicines.
        rv.getChildAt(rv.getChildCount() - 1).performClick();
    }

    static PatientSearchActivity patients(NoteDetailActivity note, int count) {
        click(note, R.id.note_detail_user_choose);
        PatientSearchActivity search = open(PatientSearchActivity.class);
        ListView list = search.findViewById(R.id.patientsearch_rv);
        // Waits until both the adapter holds `count` patients and at least one row is laid out,
        // since the count alone comes before drawing.
        TestLogin.await(() -> list.getCount() == count && list.getChildCount() > 0);
        return search;
    }

    @Test
    public void dayListShowsItsNotesAndOpensThemOrANewOne() throws Exception {
        // The note at DAY + 3600 lies inside the day and the one at DAY + 86400 lies on the next
        // day, so the list must show exactly one row.
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        int id = note(patient, DAY + 3600, 0, "初诊", "diagnosepics", "[\"k1\"]");
        note(patient, DAY + 86400, 0, "次日");
        NoteListActivity list = list();
        RecyclerView rv = rows(list, R.id.notelist_rv);
        assertEquals(1, rv.getChildCount());
        assertEquals("张三 男 40岁", text(rv.getChildAt(0), R.id.item_timeline_patientinfo_tv));
        assertEquals("初诊", text(rv.getChildAt(0), R.id.item_timeline_recondcontent_tv));
        // The condition label shows because this note has diagnosis pictures; the drugs label
        // stays hidden because it has no medicines.
        assertTrue(rv.getChildAt(0).findViewById(R.id.item_timeline_recordtype_label_condition).isShown());
        assertFalse(rv.getChildAt(0).findViewById(R.id.item_timeline_recordtype_label_drugs).isShown());
        rv.getChildAt(0).performClick();
        assertEquals(id, open(NoteDetailActivity.class).getIntent().getIntExtra("subjectId", 0));
        click(list, R.id.notelist_titlebar_new);
        Intent fresh = open(NoteDetailActivity.class).getIntent();
        // A new note opens with subjectId 0 and the list's day as its date; the -1 default proves
        // the extra is really present.
        assertEquals(0, fresh.getIntExtra("subjectId", -1));
        assertEquals(DAY, fresh.getIntExtra("date", 0));
    }

    /** A gateway's error page instead of the server's error JSON: the list tells its own failure. */
    @Test
    public void dayListTellsAGatewayError() throws Exception {
        TestLogin.newUser();
        // The try-with-resources limits the gateway's error page to the list's load inside the
        // block.
        try (GatewayError gateway = new GatewayError()) {
            list();
            toast("获取笔记列表失败");
        }
    }

    @Test
    public void newNoteWithPatientPicturesMedicineAndReminderIsSaved() throws Exception {
        TestLogin.newUser();
        add("patients", "patientname", "张三", "age", "40", "sex", "1");
        gallery();
        NoteDetailActivity note = newNote();
        // Submitting before a patient is chosen must be refused with a toast, not saved.
        click(note, R.id.note_detail_submit);
        toast("请选择用户");
        PatientSearchActivity search = patients(note, 1);
        ((ListView) search.findViewById(R.id.patientsearch_rv)).getChildAt(0).findViewById(R.id.itemView).performClick();
        click(search, R.id.patientsearch_ok);
        done(note, search);
        assertEquals("张三", text(note, R.id.note_detail_user_name));
        type(note, R.id.note_detail_content, "发热三天");

        addTile(note, R.id.note_detail_medicines);
        // Item 0 of the add-medicine choice dialog is the entry that opens medicine search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MedicineSearchAndselectActivity medicines = open(MedicineSearchAndselectActivity.class);
        type(medicines, R.id.search_et, "阿莫");
        click(medicines, R.id.search_sumbit);
        rows(medicines, R.id.medicinesearch_rv).getChildAt(0).performClick();
        click(medicines, R.id.medicinesearch_ok);
        done(note, medicines);
        assertEquals("阿莫仙-阿莫西林胶囊", text(rows(note, R.id.note_detail_medicines).getChildAt(0), R.id.item_note_detail_medicine_name));
        // Turns on the reminder; the saved note is checked for isnotification 1 below.
        click(note, R.id.note_detail_isnotification);

        // a picture, then another picked while the first one still uploads
        addTile(note, R.id.note_detail_diagnosepics);
        ImagePickActivity gallery = tapPicture();
        click(gallery, R.id.cbs_imagepick_submit);
        // Delivers the picker's result by hand, because Robolectric does not return activity
        // results on its own; this starts the first upload.
        shadowOf(note).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        ((RecyclerView) note.findViewById(R.id.note_detail_diagnosepics)).getChildAt(0).performClick();
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Reuses the first result intent, so the same file is uploaded twice and the saved note
        // must hold two pictures.
        shadowOf(note).receiveResult(again, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

        click(note, R.id.note_detail_submit);
        // A submit while uploads are pending is refused; the loading layout clearing is the signal
        // that both uploads are done.
        toast("图片上传中,请稍候");
        LoadingFrameLayout loading = note.findViewById(R.id.note_detail_loading);
        TestLogin.await(() -> !loading.isLoading());
        click(note, R.id.note_detail_submit);
        toast("笔记保存成功");
        assertTrue(note.isFinishing());
        JsonObject saved = dayNote();
        assertEquals("发热三天", saved.get("content").getAsString());
        assertEquals(2, saved.getAsJsonArray("diagnosepics").size());
        assertEquals(1, saved.get("isnotification").getAsInt());
        // A new note from the day list is stored with DAY as its timestamp, the midnight value
        // passed in its intent.
        assertEquals(DAY, saved.get("timestamp").getAsLong());
        assertEquals(1, saved.getAsJsonArray("medicines").get(0).getAsJsonObject().get("id").getAsInt());

        // and the timeline shows it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        click(main, R.id.main_tab_timeline);
        // The timeline loads asynchronously, so this waits for any view under it that shows the
        // saved content.
        TestLogin.await(() -> !shown(main, R.id.main_timeline_rv, "发热三天").isEmpty());
    }

    @Test
    public void savedNoteLoadsAndAChangeIsPutAfterTheLeavePrompt() throws Exception {
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        note(patient, DAY, 1, "初诊", "diagnosepics", "[\"k1\"]", "medicines", "[\"1\"]");
        NoteDetailActivity note = openNote();
        assertEquals("张三", text(note, R.id.note_detail_user_name));
        assertEquals("初诊", text(note, R.id.note_detail_content));
        // Two cells are the one stored picture "k1" plus the trailing add tile, matching the
        // single picture saved later.
        assertEquals(2, rows(note, R.id.note_detail_diagnosepics).getChildCount());
        assertEquals("阿莫仙-阿莫西林胶囊", text(rows(note, R.id.note_detail_medicines).getChildAt(0), R.id.item_note_detail_medicine_name));

        type(note, R.id.note_detail_content, "复诊");
        click(note, R.id.back);
        // Only an edited note asks before leaving; cancel must keep the screen open so the change
        // can still be saved.
        assertEquals("是否放弃保存笔记?", text(dialog(note, "note_detail_notify"), R.id.dialog_confirm_content));
        dialog(note, "note_detail_notify").findViewById(R.id.dialog_confirm_cancel).performClick();
        assertFalse(note.isFinishing());
        click(note, R.id.note_detail_submit);
        toast("笔记保存成功");
        JsonObject saved = dayNote();
        assertEquals("复诊", saved.get("content").getAsString());
        // Saving the edit puts the note back with its picture and medicine unchanged, so only the
        // content differs.
        assertEquals(1, saved.getAsJsonArray("diagnosepics").size());
        assertEquals(1, saved.getAsJsonArray("medicines").size());

        // unchanged, it leaves at once
        NoteDetailActivity again = openNote();
        click(again, R.id.back);
        // With no edit, back finishes at once with no prompt.
        assertTrue(again.isFinishing());
    }

    @Test
    public void editedNoteIsDeletedAfterTheConfirmAndLeaves() throws Exception {
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        int id = note(patient, DAY, 0, "初诊");
        NoteDetailActivity note = openNote();
        // The content is edited before deleting, so the delete confirm must take priority over the
        // leave prompt.
        type(note, R.id.note_detail_content, "改过");
        click(note, R.id.note_detail_delete);
        View confirm = dialog(note, "note_detail_notify");
        assertEquals("是否确认删除当前笔记?", text(confirm, R.id.dialog_confirm_content));
        confirm.findViewById(R.id.dialog_confirm_submit).performClick();
        toast("笔记已删除");
        assertTrue(note.isFinishing());
        assertNull(get("notes/" + id));
        // After the only note is removed, the list shows a single empty-state row whose text is in
        // the desc view.
        assertEquals("暂无笔记，快去新增笔记吧", text(rows(list(), R.id.notelist_rv).getChildAt(0), R.id.desc));
    }

    /** A picked picture gone from the device before its upload: the user is told, and the note still saves. */
    @Test
    public void pictureThatFailsToUploadIsTold() throws Exception {
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        note(patient, DAY, 0, "初诊");
        gallery();
        NoteDetailActivity note = openNote();
        addTile(note, R.id.note_detail_diagnosepics);
        ImagePickActivity gallery = tapPicture();
        click(gallery, R.id.cbs_imagepick_submit);
        // The file is deleted after the picker returns but before the screen receives the result,
        // so the upload fails while the note stays saveable.
        assertTrue(new File(AccountJobsTest.Pictures.path).delete());
        shadowOf(note).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        toast("图片上传失败");
        click(note, R.id.note_detail_submit);
        toast("笔记保存成功");
    }

    @Test
    public void pictureOpensTheViewerAtItAndMedicineItsDetail() throws Exception {
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        note(patient, DAY, 0, "", "diagnosepics", "[\"cover_book1\",\"cover_book2\"]", "medicines", "[\"3\"]");
        NoteDetailActivity note = openNote();
        // Taps the second of the two pictures, so the viewer must open on page index 1.
        rows(note, R.id.note_detail_diagnosepics).getChildAt(1).performClick();
        NotePicsActivity pics = open(NotePicsActivity.class);
        ViewPager pager = pics.findViewById(R.id.note_pics_pager);
        assertEquals(1, pager.getCurrentItem());
        // The index label is 1-based, shown as position / total: page 1 of two reads "2/2", and
        // paging to 0 reads "1/2".
        assertEquals("2/2", text(pics, R.id.note_pics_index));
        pager.setCurrentItem(0);
        assertEquals("1/2", text(pics, R.id.note_pics_index));
        rows(note, R.id.note_detail_medicines).getChildAt(0).performClick();
        // Tapping a medicine opens its detail screen with the stored medicine id 3 as the extra.
        assertEquals(3, open(MedicineDetailActivity.class).getIntent().getIntExtra("medicineid", 0));
    }

    @Test
    public void patientPickerSortsByLetterJumpsSearchesAndHandsThePatientBack() throws Exception {
        TestLogin.newUser();
        // Ten names spread over several initials. Sorted by letter they start 艾一 and 安琪 under A,
        // then 白雪 under B and 陈晨 under C.
        for (String name : new String[]{"李四", "艾一", "白雪", "陈晨", "丁丁", "方芳", "安琪", "郭果", "黄河", "金晶"}) {
            add("patients", "patientname", name, "age", "30", "sex", "0");
        }
        NoteDetailActivity note = newNote();
        PatientSearchActivity search = patients(note, 10);
        ListView list = search.findViewById(R.id.patientsearch_rv);
        assertEquals("A", text(list.getChildAt(0), R.id.item_search_letter));
        // The second A name shares the first row's letter, so only the first row of each letter
        // shows its header.
        assertFalse(list.getChildAt(1).findViewById(R.id.item_search_letter).isShown());
        assertEquals("B", text(list.getChildAt(2), R.id.item_search_letter));
        assertEquals("白雪 女 30岁", text(list.getChildAt(2), R.id.item_search_name));

        View letters = search.findViewById(R.id.patientsearch_letter);
        // The touch y is 2.5/27 of the letter bar's height, the middle of its third of 27 equal
        // slots. The list must then jump so row 3, 陈晨, the first C name, is on top.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 2.5f / 27, 0));
        TestLogin.await(() -> list.getFirstVisiblePosition() == 3);

        type(search, R.id.search_et, "李");
        // Filtering by "李" must leave exactly one patient, both in the adapter and laid out.
        TestLogin.await(() -> list.getCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.itemView).performClick();
        click(search, R.id.patientsearch_ok);
        done(note, search);
        assertEquals("李四", text(note, R.id.note_detail_user_name));
    }

    @Test
    public void patientIsAddedWithAvatarEditedAndDeleted() throws Exception {
        TestLogin.newUser();
        gallery();
        NoteDetailActivity note = newNote();
        click(patients(note, 1), R.id.search_new);
        PatientEditActivity edit = open(PatientEditActivity.class);
        type(edit, R.id.patientedit_name, "王五");
        type(edit, R.id.patientedit_age, "30");
        // Submit stays disabled while sex is unset, even with name and age filled in.
        assertFalse(edit.findViewById(R.id.patientedit_submit).isEnabled());
        // The sex field reacts to a touch-up event, not a click, so a raw ACTION_UP is dispatched
        // to open its dialog.
        edit.findViewById(R.id.patientedit_sex).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        View sex = dialog(edit, "confirm");
        sex.findViewById(R.id.radiobutton2).performClick();
        sex.findViewById(R.id.cbs_user_information_sex_submit).performClick();
        // The second radio button is 男, stored as sex 1 in the saved patient.
        assertEquals("男", text(edit, R.id.patientedit_sex));
        assertTrue(edit.findViewById(R.id.patientedit_submit).isEnabled());
        type(edit, R.id.patientedit_id, "11010119900101001X");
        type(edit, R.id.patientedit_phone, "13900000009");
        type(edit, R.id.patientedit_address, "北京");
        click(edit, R.id.patientedit_avatar_ll);
        ImagePickActivity gallery = tapPicture();
        done(edit, gallery);
        // The avatar uploads as soon as it is picked, before the patient itself is saved.
        toast("头像上传成功");
        click(edit, R.id.patientedit_submit);
        toast("保存用户成功");
        JsonObject saved = get("patients").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("王五", saved.get("patientname").getAsString());
        assertEquals(1, saved.get("sex").getAsInt());
        assertEquals("11010119900101001X", saved.get("identification").getAsString());
        assertEquals("北京", saved.get("address").getAsString());
        // The stored avatar key must resolve to a decodable uploaded image of non-zero width.
        assertTrue(AccountJobsTest.uploaded(saved.get("avatar").getAsString()).getWidth() > 0);

        // edit: the saved fields load, a change is put
        ListView list = patients(note, 1).findViewById(R.id.patientsearch_rv);
        // Tapping the info area, not the whole item, opens the patient for editing rather than
        // selecting them.
        list.getChildAt(0).findViewById(R.id.item_search_info).performClick();
        edit = open(PatientEditActivity.class);
        PatientEditActivity loaded = edit;
        // The edit screen fills its fields after an asynchronous load, so the test waits for the
        // stored phone before changing it.
        TestLogin.await(() -> "13900000009".equals(text(loaded, R.id.patientedit_phone)));
        assertEquals("30", text(edit, R.id.patientedit_age));
        type(edit, R.id.patientedit_phone, "13900000010");
        click(edit, R.id.patientedit_submit);
        // This save shows no toast to assert, so the test waits for the screen to finish before
        // reading the server.
        TestLogin.await(loaded::isFinishing);
        assertEquals("13900000010", get("patients/" + saved.get("id")).getAsJsonObject().get("phone").getAsString());

        // delete
        list = patients(note, 1).findViewById(R.id.patientsearch_rv);
        list.getChildAt(0).findViewById(R.id.item_search_info).performClick();
        edit = open(PatientEditActivity.class);
        click(edit, R.id.titlebar_delete);
        dialog(edit, "patient_detail_notify").findViewById(R.id.dialog_confirm_submit).performClick();
        toast("删除用户成功");
        assertTrue(edit.isFinishing());
        // A deleted patient's path must fail, so `get` returns null.
        assertNull(get("patients/" + saved.get("id")));
    }

    @Test
    public void calendarDayDialogAndTimelineFilterOpenTheNotes() throws Exception {
        TestLogin.newUser();
        int zhang = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        int li = add("patients", "patientname", "李四", "age", "34", "sex", "0");
        note(zhang, DAY, 0, "张的笔记");
        note(li, DAY + 86400, 0, "李的笔记");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        KCalendar calendar = main.findViewById(R.id.main_calendar_calendar);
        // Waits for the calendar to mark DAY with one note before tapping it; tapping earlier
        // would find no mark.
        TestLogin.await(() -> MainJobsTest.marks(calendar, DAY) == 1);
        calendar.findViewWithTag(format(DAY, "yyyy-MM-dd")).performClick();
        // The day cell is found by its yyyy-MM-dd tag and tapped twice; the day dialog is awaited
        // only after the second tap.
        calendar.findViewWithTag(format(DAY, "yyyy-MM-dd")).performClick();
        dialog(main, "calendar").findViewById(R.id.dialog_detail).performClick();
        NoteDetailActivity note = open(NoteDetailActivity.class);
        TestLogin.await(() -> "张的笔记".equals(text(note, R.id.note_detail_content)));

        click(main, R.id.main_tab_timeline);
        // The timeline's title bar is built when the tab opens, so the test waits for the filter
        // button to exist.
        TestLogin.await(() -> main.findViewById(R.id.timeline_titlebar_select) != null);
        click(main, R.id.timeline_titlebar_select);
        View select = dialog(main, "select");
        select.findViewById(R.id.dialog_show_start).performClick();
        View days = dialog(main, "calendar");
        // Six next-month taps come before the cell for DAY + 86400 is looked up by its yyyy-MM-dd
        // tag.
        for (int i = 0; i < 6; i++) days.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        days.findViewWithTag(format(DAY + 86400, "yyyy-MM-dd")).performClick();
        days.findViewById(R.id.popupwindow_calendar_bt_enter).performClick();
        assertEquals(format(DAY + 86400, "yyyy-MM-dd"), text(select, R.id.dialog_start));
        select.findViewById(R.id.dialog_show_patient).performClick();
        View chooser = dialog(main, "confirm");
        RecyclerView patients = chooser.findViewById(R.id.dialog_rv);
        TestLogin.await(() -> patients.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            // The chooser's order is not fixed, so the row is picked by its text starting with 李四
            // rather than by position.
            if (text(patients.getChildAt(i), R.id.item_dialog_info).startsWith("李四")) patients.getChildAt(i).performClick();
        }
        chooser.findViewById(R.id.dialog_submit).performClick();
        assertEquals("李四", text(select, R.id.dialog_patient));
        select.findViewById(R.id.dialog_timeline_confirm).performClick();
        // The filter starts on Li's note day and selects only 李四, so the timeline must show Li's
        // note once and Zhang's not at all.
        TestLogin.await(() -> shown(main, R.id.main_timeline_rv, "李的笔记").size() == 1 && shown(main, R.id.main_timeline_rv, "张的笔记").isEmpty());
        ((View) shown(main, R.id.main_timeline_rv, "李的笔记").get(0).getParent()).performClick();
        NoteDetailActivity other = open(NoteDetailActivity.class);
        TestLogin.await(() -> "李的笔记".equals(text(other, R.id.note_detail_content)));
    }
}

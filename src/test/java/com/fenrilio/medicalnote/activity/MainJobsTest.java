/*
 * Drives the main activity under Robolectric after seeding a new user's patients and notes over
 * HTTP, then checks what each of the four tabs shows and which screens or dialogs its taps open.
 * Static helpers post to the user's notes API, turn month or day offsets into epoch seconds at
 * 09:00, and read text, tagged calendar cells and drawable resource ids. The instance helpers all
 * go through the main field, so start must run before tab, text or dialog. Most tests create their
 * user with TestLogin.newUser before start, so the seeded data is on the server when the screen
 * first loads. AccountJobsTest and MeJobsTest supply the click, toast and next helpers.
 */
package com.fenrilio.medicalnote.activity;

import static com.fenrilio.medicalnote.activity.AccountJobsTest.click;
import static com.fenrilio.medicalnote.activity.AccountJobsTest.toast;
import static com.fenrilio.medicalnote.activity.MeJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.fancyy.calendarweight.KCalendar;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.TestLogin;
import com.fenrilio.medicalnote.TestServer;
import com.fenrilio.medicalnote.Weather.CaiyunRealService;
import com.fenrilio.medicalnote.dialog.PatientChooseDialogFragment;
import com.google.gson.JsonParser;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.weatherservice.Forecast;
import com.renvivex.weatherservice.Weather;
import com.renvivex.weatherservice.WeatherListener;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's four tabs, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainJobsTest {
    /**
     * The activity under test, set by start; it stays null until then, so every view helper fails
     * if called first.
     */
    MainActivity main;

    void start() {
        // setup drives the activity through create to resume, and visible makes its window visible
        // so isShown can report true for the chosen tab's content.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The condition passed to await is already true, the same call tab and next make after
        // each action.
        TestLogin.await(() -> true);
    }

    /** Adds to the user's notes API (patients, notes); returns the new id. */
    static int add(String what, String... form) throws Exception {
        // Fields come in name, value pairs: element i is a name and element i + 1 its value, so an
        // odd count throws ArrayIndexOutOfBoundsException; the patient call below passes three
        // pairs.
        FormEncodingBuilder body = new FormEncodingBuilder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        // The path keeps {uid} exactly as written when it is handed to CBSUserRequest; the reply's
        // result is turned into text and parsed as JSON.
        Object reply = Global.getHttpClient().sendSync(new CBSUserRequest(Global.getServerHost()
                + "/note/api/v1/users/{uid}/" + what).post(body.build())).getResult();
        // Reads the integer id field of the reply object; a reply without id makes get return null
        // and getAsInt throw NullPointerException.
        return new JsonParser().parse(reply.toString()).getAsJsonObject().get("id").getAsInt();
    }

    /** Adds a note; more: further form fields (pictures, medicines). */
    static int note(int patient, long time, int remind, String content, String... more) throws Exception {
        // The four fixed fields come first; timestamp is in epoch seconds and isnotification is 1
        // or 0 in these tests.
        String[] form = {"patientid", "" + patient, "timestamp", "" + time, "isnotification", "" + remind, "content", content};
        // copyOf pads the array with nulls up to the full length, and arraycopy then fills that
        // tail with more, which must itself hold name, value pairs for add.
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return add("notes", all);
    }

    /** Seconds of the given day of this month (or the next, month 1) at 09:00. */
    static long day(int month, int dayOfMonth) {
        // month is an offset from the current month, so day(1, 15) is the 15th of next month at
        // 09:00:00 and day(7, 1) the 1st seven months ahead; add rolls the year over past
        // December.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, month);
        // set keeps the rolled year and month and replaces day, hour, minute and second, but not
        // milliseconds, which the division by 1000 drops; Calendar is lenient by default, so a day
        // past the month's end rolls into the next month.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), dayOfMonth, 9, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Formats in the default time zone and locale; seconds * 1000 is computed as a long, so large
     * second counts don't overflow.
     */
    static String format(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    /**
     * Every tab switch is followed by the same await, so the new tab's content has had its chance
     * to load before the caller checks it.
     */
    void tab(int id) {
        click(main, id);
        TestLogin.await(() -> true);
    }

    /**
     * Throws NullPointerException when the id isn't in the current layout and ClassCastException
     * when the view isn't a TextView.
     */
    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The tagged fragment is checked for through await before it is fetched; the cast requires it
     * to be a support DialogFragment, and the root view it returns is where callers look up the
     * dialog's buttons.
     */
    View dialog(String tag) {
        TestLogin.await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Finds the day cell by its yyyy-MM-dd tag and counts the children of the cell's second child;
     * a day not on the calendar's current month page gives a null cell and a NullPointerException.
     */
    static int marks(KCalendar calendar, long seconds) {
        View cell = calendar.findViewWithTag(format(seconds, "yyyy-MM-dd"));
        return ((ViewGroup) ((ViewGroup) cell).getChildAt(1)).getChildCount();
    }

    /**
     * Sends down, move and up at y 200 over 60 ms through the midpoint: from 40 to 320 moves right
     * by 280 px via 180, which the calendar test uses to return one month.
     */
    static void swipe(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 200, 0));
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the ImageView's drawable was created
     * from, so tests can compare icons with R.mipmap ids.
     */
    static int res(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsSwitchContentAndHighlightTheChosenOne() {
        TestLogin.newUser();
        start();
        int[] tabs = {R.id.main_tab_calendar, R.id.main_tab_timeline, R.id.main_tab_find, R.id.main_tab_me};
        int[] texts = {R.id.main_tab_calendar_text, R.id.main_tab_timeline_text, R.id.main_tab_find_text, R.id.main_tab_me_text};
        int[] content = {R.id.main_calendar_calendar, R.id.main_timeline_rv, R.id.main_find_rv, R.id.main_me_user};
        int purple = main.getResources().getColor(R.color.font_purple_6c41ac), dark = main.getResources().getColor(R.color.font_dark_645d6e);
        // The order starts away from the calendar tab, revisits each tab and ends on Me, which the
        // icon checks after the loop depend on.
        for (int i : new int[]{3, 1, 2, 0, 3}) {
            tab(tabs[i]);
            for (int j = 0; j < 4; j++) {
                View shown = main.findViewById(content[j]);
                // Exactly the chosen tab's content is shown; a content view not found in the
                // layout counts as hidden, hence the null check.
                assertEquals(i == j, shown != null && shown.isShown());
                // The chosen tab's label turns purple and each of the other three stays dark.
                assertEquals(i == j ? purple : dark, ((TextView) main.findViewById(texts[j])).getCurrentTextColor());
            }
        }
        assertEquals(R.mipmap.button_main_tab_me_checked, res(main.findViewById(R.id.main_tab_me_image)));
        assertEquals(R.mipmap.button_main_tab_find, res(main.findViewById(R.id.main_tab_find_image)));
    }

    @Test
    public void calendarMarksNoteDaysListsRemindersAndOpensADay() throws Exception {
        TestLogin.newUser();
        int patient = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Four distinct days: now is today, other is the 1st (the 2nd when today is the 1st),
        // empty is the 2nd (the 3rd when today is the 1st or 2nd), later the 15th of next month;
        // on the 1st this gives 1, 2 and 3, so no two collide.
        long now = day(0, today), other = day(0, today == 1 ? 2 : 1), empty = day(0, today <= 2 ? 3 : 2), later = day(1, 15);
        // Only today's note carries the reminder flag, and it is the one the reminder tip shows.
        note(patient, now, 1, "复诊");
        note(patient, other, 0, "初诊");
        // A second note with empty content on the same day; other ends up with two notes and now
        // with one, yet both cells show two marks below while empty shows none.
        note(patient, other, 0, "");
        note(patient, later, 0, "随访");
        start();
        KCalendar calendar = main.findViewById(R.id.main_calendar_calendar);
        TestLogin.await(() -> marks(calendar, now) == 2);
        assertEquals(2, marks(calendar, other));
        assertEquals(0, marks(calendar, empty));
        // The tip joins the patient name and note content with a comma and a space, and may not be
        // in the layout until reminders load, hence the null check in the wait.
        TestLogin.await(() -> main.findViewById(R.id.tip_content) != null && "张三, 复诊".equals(text(R.id.tip_content)));
        assertEquals(format(now, "yyyy年MM月dd日"), text(R.id.tip_time));
        assertEquals(View.GONE, main.findViewById(R.id.main_calendar_none_tip).getVisibility());

        // the arrows, a swipe and the month picker turn the month and load its notes
        click(main, R.id.main_calendar_next);
        // The next arrow switches the header to next month, where the only seeded note is later's.
        assertEquals(format(later, "yyyy年MM月"), text(R.id.main_calendar_month));
        TestLogin.await(() -> marks(calendar, later) == 1);
        // A rightward swipe returns to the current month.
        swipe(calendar, 40, 320);
        assertEquals(format(now, "yyyy年MM月"), text(R.id.main_calendar_month));
        TestLogin.await(() -> marks(calendar, now) == 2);
        click(main, R.id.main_calendar_month);
        // The month picker is a DatePicker whose months are zero-based, hence MM minus 1 when
        // updating it; the day passed is 1.
        View picker = dialog("monPicker");
        ((DatePicker) picker.findViewById(R.id.cbs_user_information_birthday_date)).updateDate(
                Integer.parseInt(format(later, "yyyy")), Integer.parseInt(format(later, "MM")) - 1, 1);
        picker.findViewById(R.id.dialog_submit).performClick();
        assertEquals(format(later, "yyyy年MM月"), text(R.id.main_calendar_month));
        TestLogin.await(() -> marks(calendar, later) == 1);
        // The previous arrow returns from later's month to the current one.
        click(main, R.id.main_calendar_pre);
        TestLogin.await(() -> marks(calendar, now) == 2);

        // a day tapped twice: empty opens a new note for it, with notes the choice, then its list
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // After 500 ms of idle main-looper time, the same cell is clicked twice in a row, the tap
        // the screen answers on a day.
        calendar.findViewWithTag(format(empty, "yyyy-MM-dd")).performClick();
        calendar.findViewWithTag(format(empty, "yyyy-MM-dd")).performClick();
        Intent intent = next();
        assertEquals(NoteDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The date extra is an int of epoch seconds; only its day is compared, so the hour the
        // screen stores doesn't matter.
        assertEquals(format(empty, "yyyy-MM-dd"), format(intent.getIntExtra("date", 0), "yyyy-MM-dd"));
        // subjectId 0 is what the note screen receives for the empty day.
        assertEquals(0, intent.getIntExtra("subjectId", -1));
        calendar.findViewWithTag(format(other, "yyyy-MM-dd")).performClick();
        calendar.findViewWithTag(format(other, "yyyy-MM-dd")).performClick();
        // A day with notes opens the calendar dialog first; its detail button starts the list for
        // that day.
        dialog("calendar").findViewById(R.id.dialog_detail).performClick();
        intent = next();
        assertEquals(NoteListActivity.class.getName(), intent.getComponent().getClassName());
        // The list gets the day as a yyyy-MM-dd string, unlike the note screen's int seconds.
        assertEquals(format(other, "yyyy-MM-dd"), intent.getStringExtra("day"));
    }

    /** In a month-day-year locale the month picker still hides the day and shows the year. */
    @Test
    @Config(qualifiers = "en-rUS-w360dp-h640dp")
    public void monthPickerHidesTheDayWhateverTheDateOrder() {
        TestLogin.newUser();
        start();
        click(main, R.id.main_calendar_month);
        View picker = dialog("monPicker").findViewById(R.id.cbs_user_information_birthday_date);
        Resources system = Resources.getSystem();
        // The DatePicker's inner spinners are found by the platform's own android ids, looked up
        // at run time through system resources; in en-US the day must be gone while year and month
        // stay visible.
        assertEquals(View.GONE, picker.findViewById(system.getIdentifier("day", "id", "android")).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(system.getIdentifier("year", "id", "android")).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(system.getIdentifier("month", "id", "android")).getVisibility());
    }

    /** Starts the app at a location fix; gives the calendar tab's min-max and current temperatures. */
    String weatherAt(double latitude, double longitude) {
        TestLogin.newUser();
        // Permission is granted before start, since the activity is created inside start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The fix is built and simulated inside the condition, so each evaluation sends one with
        // current time stamps; the condition holds once both temperature labels have text.
        TestLogin.await(() -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            return !text(R.id.weather_temperature_now).isEmpty() && !text(R.id.weather_temperature_min_max).isEmpty();
        });
        // Min-max label, a space, then the current label, as in "3-12℃ 9℃".
        return text(R.id.weather_temperature_min_max) + " " + text(R.id.weather_temperature_now);
    }

    @Test
    public void weatherShowsTheForecastAtTheLocationFix() {
        // The expected labels and icon come from the forecast the server returns for this fix.
        assertEquals("3-12℃ 9℃", weatherAt(31.2, 121.5));
        assertEquals(R.mipmap.weather_partly_cloudy, res(main.findViewById(R.id.weather_icon)));
        // no coming reminders: the "none" text
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_calendar_none_tip).getVisibility());
    }

    /** The location SDK gives a client its cached fix, so the second position is a test of its own. */
    @Test
    public void weatherFollowsAFixFarAway() {
        // A southern fix gives different temperatures, which shows the screen used the new
        // position rather than the earlier one.
        assertEquals("14-30℃ 26℃", weatherAt(-33.4, -70.6));
    }

    /** One realtime service asked for two places at once: each answer keeps its own place and temperature. */
    @Test
    public void realtimeWeatherAnswersEachRequestWithItsPlaceAndTemperature() {
        // Without newUser or start, nothing else here starts the server, so it is started
        // directly.
        TestServer.ensureStarted();
        List<Forecast> answers = new ArrayList<>();
        // Collects every forecast in arrival order; onError throws AssertionError on whichever
        // thread calls it.
        WeatherListener listener = new WeatherListener() {
            @Override
            public void onForecast(Forecast forecast) {
                answers.add(forecast);
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
        // One service instance receives both requests.
        CaiyunRealService service = new CaiyunRealService("key");
        // Both requests are made before either answer is awaited, so they are outstanding
        // together.
        service.getForecast(31.2, 121.5, listener);
        service.getForecast(-33.4, -70.6, listener);
        TestLogin.await(() -> answers.size() == 2);
        for (Forecast forecast : answers) {
            assertEquals(1, forecast.getWeathers().size());
            Weather now = forecast.getWeathers().get(0);
            // Answers may arrive in either order, so the expected maximum is chosen by each
            // answer's own latitude: 9 for the northern place, 26 for the southern, matching the
            // current temperatures of the two weather tests.
            assertEquals(forecast.getLatitude() > 0 ? 9 : 26, now.getTemperatureMax(), 0);
            assertEquals(0, now.getPrecipitation(), 0);
        }
        // Different latitudes prove each answer kept its own place rather than both reporting the
        // last request.
        assertTrue(answers.get(0).getLatitude() != answers.get(1).getLatitude());
    }

    /** Seconds of 09:00, days from today. */
    static long at(int days) {
        // Unlike day, counts whole days from today and crosses month and year ends: at(1) on the
        // last day of a month is the 1st of the next.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Milliseconds are left as they were and dropped by the division.
        return c.getTimeInMillis() / 1000;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position not laid out, which is why
     * callers wait for the holder before reading a row.
     */
    static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Sets a date field of the timeline filter through its calendar dialog. */
    void pick(View filter, int field, long seconds) {
        filter.findViewById(field).performClick();
        KCalendar calendar = dialog("calendar").findViewById(R.id.popupwindow_calendar);
        // The dialog calendar is moved to the target's year and month first, so the day cell
        // tagged yyyy-MM-dd exists to be clicked.
        calendar.showCalendar(Integer.parseInt(format(seconds, "yyyy")), Integer.parseInt(format(seconds, "MM")));
        calendar.findViewWithTag(format(seconds, "yyyy-MM-dd")).performClick();
        // Waiting until the calendar fragment is gone keeps a following pick from finding the old
        // dialog under the same tag.
        TestLogin.await(() -> main.getSupportFragmentManager().findFragmentByTag("calendar") == null);
    }

    @Test
    public void timelineListsTheRangeScrollsToTodayAndFilters() throws Exception {
        TestLogin.newUser();
        int zhang = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        int li = add("patients", "patientname", "李四", "age", "30", "sex", "0");
        // Six empty notes for Zhang, 40 down to 35 days ago.
        for (int i = 40; i > 34; i--) note(zhang, at(-i), 0, "");
        // Li's note three days ago carries a diagnosepics field with one picture key.
        note(li, at(-3), 0, "咳嗽", "diagnosepics", "[\"k1\"]");
        note(zhang, at(0), 0, "复诊");
        start();
        tab(R.id.main_tab_timeline);
        RecyclerView list = main.findViewById(R.id.main_timeline_rv);
        // Eight notes listed oldest first, so today's is at position 7; the wait also needs its
        // holder laid out.
        TestLogin.await(() -> list.getAdapter().getItemCount() == 8 && list.findViewHolderForAdapterPosition(7) != null);
        assertEquals("张三 男 40岁", row(list, 7, R.id.item_timeline_patientinfo_tv));
        assertEquals("复诊", row(list, 7, R.id.item_timeline_recondcontent_tv));
        assertEquals(format(at(0), "dd"), row(list, 7, R.id.item_timeline_day_tv));
        // Today's row shows 3天, the three days since Li's note before it.
        assertEquals("3天", row(list, 7, R.id.item_timeline_spacedays_tv));
        View cough = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("李四 女 30岁", row(list, 6, R.id.item_timeline_patientinfo_tv));
        // The note with pictures shows the condition label and not the check label.
        assertEquals(View.VISIBLE, cough.findViewById(R.id.item_timeline_recordtype_label_condition).getVisibility());
        assertEquals(View.GONE, cough.findViewById(R.id.item_timeline_recordtype_label_check).getVisibility());
        // shown again, the list reloads and scrolls back to today's note
        list.scrollToPosition(0);
        // Scrolled to the top, position 7 leaves the layout; leaving the tab and coming back must
        // bring today's note into view again.
        TestLogin.await(() -> list.findViewHolderForAdapterPosition(7) == null);
        tab(R.id.main_tab_calendar);
        tab(R.id.main_tab_timeline);
        TestLogin.await(() -> list.findViewHolderForAdapterPosition(7) != null);

        click(main, R.id.timeline_titlebar_select);
        View filter = dialog("select");
        filter.findViewById(R.id.dialog_show_patient).performClick();
        View choose = dialog("confirm");
        RecyclerView patients = choose.findViewById(R.id.dialog_rv);
        // Both patients must be listed before one is chosen.
        TestLogin.await(() -> patients.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            TextView p = (TextView) patients.getChildAt(i);
            // The row is matched by its text, so the order of the two patients doesn't matter.
            if (p.getText().toString().startsWith("李四")) p.performClick();
        }
        choose.findViewById(R.id.dialog_submit).performClick();
        filter.findViewById(R.id.dialog_timeline_confirm).performClick();
        // Filtered to Li, only the one note of three days ago remains.
        TestLogin.await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("李四 女 30岁", row(list, 0, R.id.item_timeline_patientinfo_tv));

        // a start after the end is refused; a range without notes shows the placeholder
        click(main, R.id.timeline_titlebar_select);
        View filter2 = dialog("select");
        // day(7, 1) lies months ahead, after the end date the filter holds, so confirming shows
        // the start-after-end toast.
        pick(filter2, R.id.dialog_show_start, day(7, 1));
        filter2.findViewById(R.id.dialog_timeline_confirm).performClick();
        toast("开始日期不能晚于结束日期");
        // A start of tomorrow is allowed but every seeded note is today or earlier, so the list
        // shows its placeholder row.
        pick(filter2, R.id.dialog_show_start, at(1));
        filter2.findViewById(R.id.dialog_timeline_confirm).performClick();
        TestLogin.await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.desc) != null);
        assertEquals("暂无笔记，请更换筛选条件或者新增笔记吧", row(list, 0, R.id.desc));
    }

    @Test
    public void timelineFilterKeepsTheNotesOfItsEndDay() throws Exception {
        TestLogin.newUser();
        int zhang = add("patients", "patientname", "张三", "age", "40", "sex", "1");
        // Three notes, 10 and 5 days ago and today.
        for (int days : new int[]{-10, -5, 0}) note(zhang, at(days), 0, "");
        start();
        tab(R.id.main_tab_timeline);
        RecyclerView list = main.findViewById(R.id.main_timeline_rv);
        TestLogin.await(() -> list.getAdapter().getItemCount() == 3);
        click(main, R.id.timeline_titlebar_select);
        View filter = dialog("select");
        pick(filter, R.id.dialog_show_start, at(-10));
        // The range runs from 10 to 5 days ago; the count of 2 requires the 09:00 note on the end
        // day to be kept.
        pick(filter, R.id.dialog_show_end, at(-5));
        filter.findViewById(R.id.dialog_timeline_confirm).performClick();
        TestLogin.await(() -> list.getAdapter().getItemCount() == 2);
    }

    /** The timeline's patient chooser shown through a transaction, its first time. */
    @Test
    public void patientChooserShowsThroughATransaction() {
        TestLogin.newUser();
        start();
        // Shown with show(FragmentTransaction, tag) under the same confirm tag the timeline uses,
        // on a fresh activity.
        new PatientChooseDialogFragment().show(main.getSupportFragmentManager().beginTransaction(), "confirm");
        assertTrue(dialog("confirm").findViewById(R.id.dialog_submit).isEnabled());
    }

    @Test
    public void findShowsTheBannerAndAnnouncementsAndOpensItsScreens() {
        TestLogin.newUser();
        start();
        tab(R.id.main_tab_find);
        RecyclerView list = main.findViewById(R.id.main_find_rv);
        // The banner's first child is taken as its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
        // Three list rows, with the announcements at positions 1 and 2, and the pager populated.
        TestLogin.await(() -> list.getChildCount() == 3 && pager.getChildCount() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup dots = main.findViewById(R.id.headview_points);
        assertEquals(5, dots.getChildCount());
        assertEquals("医学图书馆新书上架", row(list, 1, R.id.item_notification_title));
        assertEquals("好医记上线公告", row(list, 2, R.id.item_notification_title));
        // the banner turns by itself and its dots follow
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // Five seconds of main-looper time turn the banner once, to item 1, where dot child 2 is
        // checked and child 0 unchecked.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.mipmap.icon_top_checked, res((ImageView) dots.getChildAt(2)));
        assertEquals(R.mipmap.icon_top_unchecked, res((ImageView) dots.getChildAt(0)));
        // paging: the next page is empty
        ((BGARefreshLayout) main.findViewById(R.id.main_find_refresh)).beginLoadingMore();
        // Loading more from the server's empty next page ends in the all-loaded toast.
        toast("已全部加载完毕");

        // Banner page 1 opens discovery with subjectId 2; announcement row 2 opens its notice with
        // subjectId 1.
        pager.getChildAt(1).performClick();
        Intent discovery = next();
        assertEquals(DiscoveryDetailActivity.class.getName(), discovery.getComponent().getClassName());
        assertEquals(2, discovery.getIntExtra("subjectId", 0));
        list.getChildAt(2).performClick();
        Intent notice = next();
        assertEquals(NotificationDetailActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(1, notice.getIntExtra("subjectId", 0));
        // Parallel arrays: each shortcut id pairs with the screen class at the same index.
        int[] shortcuts = {R.id.main_find_library, R.id.main_find_querydurgs, R.id.main_find_diseasewiki, R.id.main_find_testmanual, R.id.main_find_more};
        Class<?>[] screens = {LibraryActivity.class, MedicinequiryActivity.class, DiseaseCategoryActivity.class, TestManualCategoryActivity.class, FindMoreActivity.class};
        for (int i = 0; i < shortcuts.length; i++) {
            click(main, shortcuts[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void meShowsTheProfileAndBalanceAndOpensItsScreens() {
        // This test logs in a fixed account instead of creating a user, so nickname and balance
        // come from that account's data on the server.
        TestServer.ensureStarted();
        UserModule.login("13800000000", "123456");
        TestLogin.await(() -> UserModule.getUser() != null);
        start();
        tab(R.id.main_tab_me);
        // The balance text and the avatar load separately, so the wait needs both.
        TestLogin.await(() -> "30 羽毛".equals(text(R.id.main_me_tv_balance))
                && ((ImageView) main.findViewById(R.id.main_me_avatar)).getDrawable() != null);
        assertEquals("演示医生", text(R.id.main_me_nickname));
        assertEquals("当前版本: 1.0", text(R.id.main_me_version));
        // Parallel arrays as in the find test; about and agreement both open WebviewActivity.
        int[] buttons = {R.id.main_me_user, R.id.main_me_balance, R.id.main_me_msg, R.id.main_me_collection, R.id.main_me_config,
                R.id.main_me_about, R.id.main_me_agreement};
        Class<?>[] screens = {MyInformationActivity.class, TopupActivity.class, MeNotificationActivity.class, MyCollectionActivity.class,
                ConfigActivity.class, WebviewActivity.class, WebviewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        click(main, R.id.main_me_feedback);
        // Feedback starts a chooser rather than an app screen.
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
    }
}
